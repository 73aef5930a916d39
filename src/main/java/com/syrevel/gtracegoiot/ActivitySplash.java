package com.syrevel.gtracegoiot;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

/**
 * The launcher. It shows the splash for timeoutMs, then opens the step that the stored
 * "reg_validation" calls for and finishes.
 */
public class ActivitySplash extends Activity {
	static int timeoutMs = 3000;

	SharedPreferences prefs = null;

	@Override
	public void onBackPressed() {
		// "Sim" runs ExitDialogClickListener; "Não" only dismisses the dialog.
		new AlertDialog.Builder(this).setIcon(android.R.drawable.ic_dialog_alert).setTitle("Sair").setMessage("Você tem certeza que deseja sair?").setPositiveButton("Sim", new ExitDialogClickListener(this)).setNegativeButton("Não", null).show();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_splash);

		Thread.setDefaultUncaughtExceptionHandler(new CrashReportHandler(this, Thread.getDefaultUncaughtExceptionHandler()));

		prefs = getSharedPreferences("com.syrevel.gtracegoiot.prefs", Context.MODE_PRIVATE);

		new Thread(new SplashDelayRunnable(this)).start();
	}

	/**
	 * Called by SplashDelayRunnable on its own thread, so the work runs on the UI thread.
	 */
	void openNextActivity() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (isFinishing()) {
					return;
				}
				// Below 1: phone numbers, 1: profile, 2: server settings, 3 and above: registered.
				int regValidation = prefs.getInt("reg_validation", -1);
				Class<?> next = ActivityMessenger.class;
				if (regValidation < 1) {
					next = ActivityRegister1Validation.class;
				}
				else if (regValidation == 1) {
					next = ActivityRegister3Profile.class;
				}
				else if (regValidation == 2) {
					next = ActivitySettingsMain.class;
				}
				Intent startActivityIntent = new Intent(getApplicationContext(), next);
				startActivityIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
				startActivity(startActivityIntent);
				finish();
			}
		});
	}
}
