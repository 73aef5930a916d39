/*
 * Registration step that asks for two phone numbers. onCreate finds both phone fields and gives
 * the OK button a CellOkListener. Back does not leave at once: it first asks for confirmation in a
 * Sim/Não dialog.
 */
package com.syrevel.gtracegoiot;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.text.InputFilter;
import android.view.KeyEvent;
import android.widget.Button;
import android.widget.EditText;

@SuppressLint("NewApi")
public class ActivityRegister1Validation extends Activity {
	SharedPreferences prefs = null;

	Button okButton = null;

	/**
	 * Typed and accepted values for each phone number, both starting empty.
	 */
	String typedCellphone1 = "";
	String cellphone1 = "";
	String typedCellphone2 = "";
	String cellphone2 = "";



	EditText cellField1 = null;

	EditText cellField2 = null;

	InputFilter phoneInputFilter = new PhoneInputFilter(this);

	@Override
	public void onBackPressed() {
		// "Sim" runs ExitDialogClickListener; "Não" only dismisses the dialog.
		new AlertDialog.Builder(this).setIcon(android.R.drawable.ic_dialog_alert).setTitle("Sair").setMessage("Você tem certeza que deseja sair?").setPositiveButton("Sim", new ExitDialogClickListener(this)).setNegativeButton("Não", null).show();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_register_1_validation);

		prefs = getSharedPreferences("com.syrevel.gtracegoiot.prefs", Context.MODE_PRIVATE);

		cellField1 =(EditText) findViewById(R.id.m_edtCell);

		cellField2 =(EditText) findViewById(R.id.m_edtCel2);

		okButton = (Button) findViewById(R.id.m_btnOk);
		// OK is wired only when the layout has the button.
		if (okButton != null) {
			okButton.setOnClickListener(new CellOkListener(this));
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Below API level 5 the first back press is routed to onBackPressed by hand, so the exit
		// dialog shows there too.
		if ((Build.VERSION.SDK_INT < Build.VERSION_CODES.ECLAIR) && (keyCode == KeyEvent.KEYCODE_BACK) && (event.getRepeatCount() == 0)) {
			// Take care of calling this method on earlier versions of the platform where it doesn't exist.
			onBackPressed();
			return true;
		}

		return super.onKeyDown(keyCode, event);
	}

}
