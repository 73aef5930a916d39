/*
 * Turns each Description into a simple_list_item_1 row. Every call sets the text, colour, typeface
 * and size, so a recycled row never keeps the previous item's look.
 */
package com.syrevel.gtracegoiot;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * Shows the descriptions (fast messages and folders) by caption, in each one's colour, style and
 * size. A folder is marked with " >".
 */
public class FastMessageAdapter extends ArrayAdapter {

	public FastMessageAdapter(Activity activity, ArrayList items) {
		super(activity, android.R.layout.simple_list_item_1, items);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// The cast holds because simple_list_item_1 is a single TextView.
		TextView view = (TextView) super.getView(position, convertView, parent);
		Description item = (Description) getItem(position);
		view.setText(item.category == 1 ? item.caption + " >" : item.caption);
		int color = Color.BLACK;
		// Any failure to parse, including a null or malformed colour, leaves the text black.
		try { color = Color.parseColor(item.textColor); } catch (Exception e) {}
		view.setTextColor(color);
		// String.valueOf turns a null style into "null", which matches neither word and reads as
		// normal; "bold italic" ORs BOLD and ITALIC into bold italic.
		String style = String.valueOf(item.textStyle).toUpperCase();
		view.setTypeface(null, (style.contains("BOLD") ? Typeface.BOLD : Typeface.NORMAL)
				| (style.contains("ITALIC") ? Typeface.ITALIC : Typeface.NORMAL));
		// A size of 0 or less falls back to 18 sp.
		view.setTextSize(TypedValue.COMPLEX_UNIT_SP, item.textSize > 0 ? item.textSize : 18);
		return view;
	}
}
