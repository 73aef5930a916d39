/*
 * On a click, passes the messenger field's text, with leading and trailing whitespace trimmed, to
 * ActivityMessenger.sendMessage.
 */
package com.syrevel.gtracegoiot;

import android.view.View;

class SendClickListener implements View.OnClickListener {
	final ActivityMessenger activity;

	SendClickListener(ActivityMessenger activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(View v) {
		activity.sendMessage(activity.messageField.getText().toString().trim());
	}
}
