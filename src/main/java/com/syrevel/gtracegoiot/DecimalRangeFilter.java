/*
 * Input filter that rebuilds the would-be text by splicing the incoming source into the current
 * text. It returns null to keep the edit when the result parses as a double between the two
 * bounds, which may be given in either order. Otherwise it returns an empty string, which drops
 * the edit.
 */
package com.syrevel.gtracegoiot;

import android.text.InputFilter;
import android.text.Spanned;

public class DecimalRangeFilter implements InputFilter {
	final ActivityForms activity;

	public DecimalRangeFilter(ActivityForms activity, String start, String end) {
		this.activity = activity;
		rangeStart = Double.parseDouble(start);
		rangeEnd = Double.parseDouble(end);
	}

	private Double rangeStart, rangeEnd;

	private boolean isInRange(Double a, Double b, Double c) {
		return b > a ? c >= a && c <= b : c >= b && c <= a;
	}

	@Override
	public CharSequence filter(CharSequence source, int start, int end,
			Spanned dest, int dstart, int dend) {
		String result = "";
		try {
			String sub = dest.toString().substring(0, dstart)
					+ dest.toString().substring(dend,
							dest.toString().length());
			sub = sub.substring(0, dstart) + source.toString()
					+ sub.substring(dstart, sub.length());

			// Text that cannot be parsed, such as "-" or an empty result, stays -1.0. Such an edit
			// is accepted only when -1 lies in the range.
			Double input = -1.0;
			try {
				input = Double.parseDouble(sub);
			} catch (Exception e) {
			}
			if (isInRange(rangeStart, rangeEnd, input)) {
				result = null;
			}
		} catch (NumberFormatException nfe) {
		}
		return result;
	}
}
