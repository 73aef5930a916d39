/*
 * Integer filter that splices the incoming source into the current text. It accepts the edit by
 * returning null only when the result parses as an int within the bounds, in either order.
 * Otherwise it returns an empty string, which drops the edit.
 */
package com.syrevel.gtracegoiot;

import android.text.InputFilter;
import android.text.Spanned;

public class IntegerRangeFilter implements InputFilter {
	final ActivityForms activity;

	public IntegerRangeFilter(ActivityForms activity, String start, String end) {
		this.activity = activity;
		rangeStart = Integer.parseInt(start);
		rangeEnd = Integer.parseInt(end);
	}

	private int rangeStart, rangeEnd;

	private boolean isInRange(int a, int b, int c) {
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

			int input = -1;
			// A lone "-" is taken as -1, so it passes only when -1 is in the range. Any other text
			// that cannot be parsed, including an empty result, throws and is rejected through the
			// catch.
			if (!(sub.length() == 1 && sub.charAt(0) == '-'))
				input = Integer.parseInt(sub);

			if (isInRange(rangeStart, rangeEnd, input)) {
				result = null;
			}
		} catch (NumberFormatException nfe) {
		}
		return result;
	}
}
