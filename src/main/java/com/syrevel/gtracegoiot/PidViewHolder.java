/*
 * Holds a row's parent layout and its code and value text views so getView does not look them up
 * again.
 */
package com.syrevel.gtracegoiot;

import android.widget.LinearLayout;
import android.widget.TextView;

public class PidViewHolder {
	LinearLayout layoutParent;
	TextView codeView;
	TextView valueView;
	final PidListAdapter adapter;
	
	public PidViewHolder(PidListAdapter adapter) {
		this.adapter = adapter;
	}

}
