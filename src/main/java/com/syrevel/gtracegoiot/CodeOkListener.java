package com.syrevel.gtracegoiot;

import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;

/**
 * Compares the typed code with the one texted ("reg_tmp"). The right code marks the phone as
 * validated and moves to the profile step.
 */
class CodeOkListener implements View.OnClickListener
{
    final ActivityRegister2Validation activity;

    CodeOkListener(ActivityRegister2Validation activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        String typedCode = this.activity.codeField.getText().toString().trim();
        // validationCodeText holds "reg_tmp", loaded (or made) in onResume
        if (!typedCode.equals(this.activity.validationCodeText)) {
            this.activity.codeField.setError("Código de verificação inválido!");
            this.activity.codeField.requestFocus();
            return;
        }
        final SharedPreferences.Editor edit = this.activity.prefs.edit();
        edit.putInt("reg_validation", 1);
        edit.commit();
        final Intent intent = new Intent(this.activity.getApplicationContext(), ActivityRegister3Profile.class);
        this.activity.startActivity(intent);
        this.activity.finish();
    }
}
