/*
 * Second registration step: sends a random eight-digit verification code by SMS to the phone
 * numbers saved in preferences, and waits for the user to type it in. onResume creates the code
 * only when reg_tmp is empty and stores it there, so later resumes resend the same code. Each
 * resume with reg_validation below 1 sends the SMS again on background threads. Once
 * reg_validation is 1 or more, the screen opens ActivitySettingsMain in a fresh task instead.
 * onCreate shows the numbers from the intent extras and attaches CodeOkListener.
 */
package com.syrevel.gtracegoiot;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.telephony.SmsManager;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import java.security.SecureRandom;
import java.util.Random;

public class ActivityRegister2Validation extends Activity {
	SharedPreferences prefs = null;

	Button okButton = null;
	EditText codeField = null;
	/**
	 * Replaced in onResume whenever a new code is generated.
	 */
	int validationCode = 49382716;
	/**
	 * Inclusive upper and lower bounds of the code range.
	 */
	int maxCode = 98765432;
	int minCode = 12345678;
	TextView cellLabel1 = null;
	TextView cellLabel2 = null;
	Random random = new SecureRandom();
	String cellphone1 = "";
	String cellphone2 = "";
	String smsMessage = "";
	String validationCodeText = "";
	String accountEmail = "";
	SmsManager smsManager = null;
	/**
	 * Read from reg_validation, and -1 when that key is unset.
	 */
	Integer validationState = 0;

	/**
	 * Returns the first Google account name, or null when there is none or the lookup throws.
	 */
	public String getAccountName() {
		String accountName = null;
		try {
			AccountManager manager = AccountManager.get(getBaseContext());
			Account[] accounts = manager.getAccountsByType("com.google");
			Account account = null; 
			account = accounts.length > 0 ? accounts[0] : null;
			if (account != null) {
			    accountName = account.name;	
			}   
		}
		catch (Exception e) {
		}
		return accountName;
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}
	    
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_register_2_validation);
	    
		smsManager = SmsManager.getDefault();
	    
		Bundle dataSet = getIntent().getExtras();
		// These locals only feed the labels; the SMS targets come from preferences in onResume.
		String cellphone1 = dataSet.getString("cellphone1");
		String cellphone2 = dataSet.getString("cellphone2");
		cellLabel1 = (TextView) findViewById(R.id.m_lblCell);
		if (cellLabel1 != null) {
			cellLabel1.setText(cellphone1);
		}
		else {
			cellLabel1.setText("");
		}
		cellLabel2 = (TextView) findViewById(R.id.m_lblCel2);
		if (cellLabel2 != null) {
			cellLabel2.setText(cellphone2);
		}
		else {
			cellLabel2.setText("");
		}
		
		accountEmail = getAccountName();

		codeField = (EditText) findViewById(R.id.m_edtCode);
		okButton = (Button) findViewById(R.id.m_btnOk);
		if (okButton != null) {
			okButton.setOnClickListener(new CodeOkListener(this));
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if ((Build.VERSION.SDK_INT < Build.VERSION_CODES.ECLAIR) && (keyCode == KeyEvent.KEYCODE_BACK) && (event.getRepeatCount() == 0)) {
			// Take care of calling this method on earlier versions of the platform where it doesn't exist.
			onBackPressed();
			return true;
		}

		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onResume() {
		super.onResume();
		
		prefs = getSharedPreferences("com.syrevel.gtracegoiot.prefs", Context.MODE_PRIVATE);
		if (prefs != null) {
			cellphone1 = prefs.getString("reg_cellphone1", "");
			cellphone2 = prefs.getString("reg_cellphone2", "");
			
			validationState = prefs.getInt("reg_validation", -1);
			validationCodeText = prefs.getString("reg_tmp", "");
			if (TextUtils.isEmpty(validationCodeText)) {
				// nextInt(maxCode - minCode + 1) yields 0 to 86419754, and adding minCode gives
				// 12345678 to 98765432 inclusive.
				validationCode = random.nextInt(maxCode - minCode + 1) + minCode;
				validationCodeText = validationCode + "";
				
				SharedPreferences.Editor editor = prefs.edit();
				editor.putString("reg_tmp", validationCodeText);
				// The account name found in onCreate and a default sms_pwd are saved in the same
				// commit as the code.
				editor.putString("reg_email_detected", accountEmail);
				editor.putString("sms_pwd", "123456");
				editor.commit();
			}

			smsMessage = "O seu código de verificação é: " + validationCodeText + " (GtraceGoIoTApp)";

		}
		
		// Every resume below state 1 sends the SMS again, and empty numbers are skipped.
		if (validationState < 1) {
			if ((smsMessage.length() > 0) && (smsManager != null)) {
				if (cellphone1.length() > 0) {
					new Thread(new SendCodeSms1(this)).start();
				}

				if (cellphone2.length() > 0) {
					new Thread(new SendCodeSms2(this)).start();
				}
			}
		}
		else {
			Intent startActivityIntent = new Intent(getApplicationContext(), ActivitySettingsMain.class);
			// CLEAR_TASK removes this registration screen and everything beneath it from the
			// stack.
			startActivityIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
		    startActivity(startActivityIntent);
		    finish();
		}
	}

}
