/*
 * Validates the one or two cellphone numbers typed on the first registration screen. Each number
 * is normalised to digits, then checked. When the check passes, the numbers and a SIM identifier
 * are saved to the activity's preferences. The raw typed text is then handed to the second
 * validation screen, and this one closes.
 */
package com.syrevel.gtracegoiot;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Patterns;
import android.view.View;

class CellOkListener implements View.OnClickListener
{
    final ActivityRegister1Validation activity;
    
    CellOkListener(ActivityRegister1Validation activity) {
        this.activity = activity;
    }
    
    @Override
    public void onClick(View v) {
        // Ends true only when the first number passes and the second is either empty or passes
        // too.
        boolean valid = true;
        if (this.activity.cellField1 != null) {
            this.activity.typedCellphone1 = this.activity.cellField1.getText().toString();
        }
        if (this.activity.cellField2 != null) {
            this.activity.typedCellphone2 = this.activity.cellField2.getText().toString();
        }
        boolean firstValid = true;
        if (!TextUtils.isEmpty(this.activity.typedCellphone1)) {
            // Keeps only digits, then drops leading zeros. For example, "(011) 98765-4321" becomes
            // "011987654321" and then "11987654321", which is 11 digits.
            this.activity.cellphone1 = this.activity.typedCellphone1.replaceAll("[^\\d]", "");
            this.activity.cellphone1 = this.activity.cellphone1.replaceAll("^0*", "");
            // A number needs at least 10 digits after normalising and must also match the platform
            // phone pattern. Shorter input, such as "98765432", is rejected here.
            if (this.activity.cellphone1.length() < 10 || !Patterns.PHONE.matcher(this.activity.cellphone1).matches()) {
                this.activity.cellField1.setError("Número do celular muito pequeno ou inválido!");
                firstValid = false;
            }
        }
        else {
            this.activity.cellField1.setError("Você esqueceu de informar seu número de celular!");
            firstValid = false;
        }
        // The second number is optional, but must be valid when given
        if (firstValid && !TextUtils.isEmpty(this.activity.typedCellphone2)) {
            // Same normalisation as the first number. It is reached only when the first number
            // passed.
            this.activity.cellphone2 = this.activity.typedCellphone2.replaceAll("[^\\d]", "");
            this.activity.cellphone2 = this.activity.cellphone2.replaceAll("^0*", "");
            if (this.activity.cellphone2.length() < 10 || !Patterns.PHONE.matcher(this.activity.cellphone2).matches()) {
                this.activity.cellField2.setError("Número do celular muito pequeno ou inválido!");
                valid = false;
            }
        }
        else {
            // If the first number failed, firstValid is false and this blocks saving. If the second
            // field is empty, the first result alone decides and no second number is kept.
            this.activity.cellphone2 = "";
            valid = firstValid;
        }
        if (valid) {
            final TelephonyManager telephonyManager = (TelephonyManager)this.activity.getSystemService(Context.TELEPHONY_SERVICE);
            // commit() writes synchronously, so the values are stored before the next screen
            // starts.
            final SharedPreferences.Editor edit = this.activity.prefs.edit();
            edit.putString("reg_cellphone1", this.activity.cellphone1);
            edit.putString("reg_cellphone2", this.activity.cellphone2);
            edit.putString("reg_simid", HexCodec.getSimSerial(telephonyManager));
            edit.commit();
            // The next screen gets the raw typed strings, while the preferences hold the
            // digit-only forms.
            final Intent intent = new Intent(this.activity.getApplicationContext(), ActivityRegister2Validation.class);
            intent.putExtra("cellphone1", this.activity.typedCellphone1);
            intent.putExtra("cellphone2", this.activity.typedCellphone2);
            this.activity.startActivity(intent);
            // Finishing removes this screen from the back stack once the data is saved.
            this.activity.finish();
        }
    }
}
