/*
 * Profile registration step with inputs for name, e-mail, CPF and birth date. Reading and saving
 * those inputs is left to the ProfileOkListener on the OK button. onCreate finds the views,
 * records the device's first Google account name, and sets the date picker's starting date.
 */
package com.syrevel.gtracegoiot;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TextView;

import java.util.regex.Pattern;

public class ActivityRegister3Profile extends Activity {
	public static final Pattern EMAIL_PATTERN = Pattern.compile("^[\\w\\.-]+@([\\w\\-]+\\.)+[a-zA-Z0-9]{2,4}$");
    
	SharedPreferences prefs = null;

	Button okButton = null;
	TextView unusedLabel = null;
	EditText unusedInput = null;
	EditText nameField = null;
	EditText emailField = null;
	EditText cpfField = null;
	DatePicker birthDatePicker = null;
	String nameValue = "";
	String emailValue = "";
	String accountEmail = "";
	String birthDateValue = "";
	String cpfValue = "";
	String cellphone1 = "";
	String cellphone2 = "";
	Integer regValidation = 0;

	/**
	 * First Google account name, or null when there is none or the lookup throws.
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
		setContentView(R.layout.activity_register_3_profile);

		okButton = (Button) findViewById(R.id.m_btnOk);
		if (okButton != null) {
			okButton.setOnClickListener(new ProfileOkListener(this));
		}
		
		nameField = (EditText) findViewById(R.id.m_edtName);

		emailField = (EditText) findViewById(R.id.m_edtEmail);
		if (emailField != null) {
			// The account name goes to accountEmail only. The field's text is not set here.
			accountEmail = getAccountName();
		}

		cpfField = (EditText) findViewById(R.id.m_edtCPF);

		birthDatePicker = (DatePicker) findViewById(R.id.m_edtDtNasc);
		if (birthDatePicker != null) {
			// DatePicker months are zero-based, so month 0 is January.
			birthDatePicker.updateDate(1980, 0, 1);
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Below API level 5 the first back press is routed to onBackPressed by hand.
		if ((Build.VERSION.SDK_INT < Build.VERSION_CODES.ECLAIR) && (keyCode == KeyEvent.KEYCODE_BACK) && (event.getRepeatCount() == 0)) {
			// Take care of calling this method on earlier versions of the platform where it doesn't exist.
			onBackPressed();
			return true;
		}

		return super.onKeyDown(keyCode, event);
	}

}
