package com.syrevel.gtracegoiot;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import java.net.Socket;

/**
 * Server host and port. OK saves them, checks that the server answers (ServerConnectTask) and
 * sends the registration (RegistrationTask), then opens the messenger.
 */
public class ActivitySettingsMain extends Activity {
	SharedPreferences prefs = null;
	SharedPreferences.Editor prefsEditor = null;

	Button okButton = null;
	EditText hostField = null;
	EditText portField = null;
	View serverPanel = null;
	View devicePanel = null;

	String host = "";
	String portText = "";
	Integer port = 0;
	Socket socket = null;
	boolean serverAnswered = false;
	Integer regValidation = -1;

	// Profile read back from prefs: name, email, email_detected, dtnasc, cpf, cell1, cell2
	String regName = "";
	String regEmail = "";
	String regEmailDetected = "";
	String regBirthDate = "";
	String regCpf = "";
	String regCellphone1 = "";
	String regCellphone2 = "";

	// Device ids sent with the registration
	String imei = "";
	String phoneType = "";
	String networkType = "";
	String manufacturer = Build.MANUFACTURER;
	String brand = Build.BRAND;
	String model = Build.MODEL;
	String release = Build.VERSION.RELEASE;
	String product = Build.PRODUCT;
	String device = Build.DEVICE;

	void showDialog(String title, String message) {
		new AlertDialog.Builder(this).setTitle(title).setMessage(message).setPositiveButton("OK", null).show();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_settings_main);

		prefs = getSharedPreferences("com.syrevel.gtracegoiot.prefs", Context.MODE_PRIVATE);
		regValidation = prefs.getInt("reg_validation", -1);

		try {
			TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
			phoneType = String.valueOf(telephonyManager.getPhoneType());
			networkType = String.valueOf(telephonyManager.getNetworkType());
			String id = telephonyManager.getImei();
			imei = id != null ? id : "";
		}
		catch (Exception e) {
			// Without READ_PHONE_STATE (or a privileged app for the IMEI) these stay as they are
		}

		hostField = (EditText) findViewById(R.id.m_edtHost);
		hostField.setText(prefs.getString("server_host", ""));
		portField = (EditText) findViewById(R.id.m_edtPort);
		portField.setText(String.valueOf(prefs.getInt("server_port", TrackerApplication.serverPort)));

		serverPanel = findViewById(R.id.m_lnrServer);
		findViewById(R.id.m_lblServer).setOnClickListener(new FirstPanelToggleListener(this));
		devicePanel = findViewById(R.id.m_lnrDevice);
		findViewById(R.id.m_lblDevice).setOnClickListener(new SecondPanelToggleListener(this));
		((TextView) findViewById(R.id.m_lblDeviceInfo)).setText(manufacturer + " " + model + "\nAndroid " + release + "\nIMEI: " + imei);

		okButton = (Button) findViewById(R.id.m_btnOk);
		okButton.setOnClickListener(new SaveSettingsClickListener(this));
	}
}
