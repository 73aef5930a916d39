/*
 * Adds no behaviour to PidListAdapter and hands it the activity and list unchanged, so DTC lists
 * render as PID lists do.
 */
package com.syrevel.gtracegoiot;

import android.app.Activity;

import java.util.List;

/**
 * The DTC lists use the PID list's rows.
 */
public class DtcListAdapter extends PidListAdapter {

	public DtcListAdapter(Activity activity, List items) {
		super(activity, items);
	}
}
