/*
 * Builds each two-line row from a MessageRecord. Every call resets the text, style and gravity, so
 * a recycled row never keeps another message's look.
 */
package com.syrevel.gtracegoiot;

import android.app.Activity;
import android.graphics.Typeface;
import android.text.Html;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * Shows the message history: the text (stored with <br> line breaks, so read as HTML) over its
 * sender and date. Sent messages (direction 1) are aligned right, unread ones are bold.
 */
public class MessageAdapter extends ArrayAdapter {

	public MessageAdapter(Activity activity, ArrayList items) {
		// text1 is the field ArrayAdapter fills with the item's toString; getView overwrites it
		// straight after.
		super(activity, android.R.layout.simple_list_item_2, android.R.id.text1, items);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View row = super.getView(position, convertView, parent);
		MessageRecord item = (MessageRecord) getItem(position);
		TextView text = (TextView) row.findViewById(android.R.id.text1);
		TextView info = (TextView) row.findViewById(android.R.id.text2);
		text.setText(Html.fromHtml(item.message));
		text.setTypeface(null, item.viewStatus == 0 ? Typeface.BOLD : Typeface.NORMAL);
		// Sent messages show only the date; received ones lead with the sender, as "sender -
		// date".
		info.setText(item.direction == 1 ? item.messageDate : item.sender + " - " + item.messageDate);
		int gravity = item.direction == 1 ? Gravity.RIGHT : Gravity.LEFT;
		text.setGravity(gravity);
		info.setGravity(gravity);
		return row;
	}
}
