package com.syrevel.gtracegoiot;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.widget.Button;
import android.widget.EditText;

import java.net.Socket;

/**
 * Logon to an existing account. OK checks the fields (RegisterClickListener), asks the logon server
 * (LogonTask), checks the gateway it names (GatewayCheckTask), then opens the messenger.
 */
public class ActivityRegisterProfile extends Activity {
	SharedPreferences prefs = null;
	SharedPreferences.Editor prefsEditor = null;

	Button okButton = null;
	EditText loginField = null;
	EditText passwordField = null;

	String savedLogin = "";
	String savedPasswd = "";
	// The logon server's reply: "response" and "host" (the gateway)
	String logonResponse = "";
	String gatewayHost = "";
	Socket socket = null;
	boolean gatewayReachable = false;

	String accountEmail = "";
	// IMEI
	String imei = "";
	boolean firstRun = true;
	Integer regValidation = -1;

	/**
	 * Returns the first Google account name. It returns null when there is none or when the lookup
	 * throws.
	 */
	public String getAccountName() {
		try {
			Account[] accounts = AccountManager.get(getBaseContext()).getAccountsByType("com.google");
			return accounts.length > 0 ? accounts[0].name : null;
		}
		catch (Exception e) {
			return null;
		}
	}

	void showDialog(String title, String message) {
		new AlertDialog.Builder(this).setTitle(title).setMessage(message).setPositiveButton("OK", null).show();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_register_profile);

		prefs = getSharedPreferences("com.syrevel.gtracegoiot.prefs", Context.MODE_PRIVATE);
		firstRun = prefs.getBoolean("first_run", true);
		regValidation = prefs.getInt("reg_validation", -1);

		try {
			String id = ((TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE)).getImei();
			imei = id != null ? id : "";
		}
		catch (Exception e) {
			// Without READ_PHONE_STATE (or a privileged app) the IMEI stays empty
		}
		accountEmail = getAccountName();

		loginField = (EditText) findViewById(R.id.m_edtLogin);
		passwordField = (EditText) findViewById(R.id.m_edtPasswd);

		okButton = (Button) findViewById(R.id.m_btnOk);
		okButton.setOnClickListener(new RegisterClickListener(this));
	}
}
