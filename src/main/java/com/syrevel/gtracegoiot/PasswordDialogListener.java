/*
 * Handles the password dialog. A typed password equal to TrackerApplication.outputsPassword opens
 * the outputs control activity, passing the speech text as TEXT_SPEECH and clearing any activities
 * above it in the task.
 */
package com.syrevel.gtracegoiot;

import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;
import android.widget.Toast;

class PasswordDialogListener implements DialogInterface.OnClickListener {
	final ActivityMessenger activity;
	private final String speechText;
	private final EditText passwordField;

	PasswordDialogListener(ActivityMessenger ma, EditText pv, String st) {
		activity = ma;
		passwordField = pv;
		speechText = st;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		if (TrackerApplication.outputsPassword.equals(passwordField.getText().toString())) {
			Intent intent = new Intent(activity, ActivityOutputsControl.class);
			intent.putExtra("TEXT_SPEECH", speechText);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			activity.startActivity(intent);
		} else if (TrackerApplication.running) {
			Toast.makeText(
					activity,
					"*ERRO* Senha inválida!",
					Toast.LENGTH_SHORT).show();
		}
	}
}
