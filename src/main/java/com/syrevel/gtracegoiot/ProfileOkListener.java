/*
 * Reads the name, e-mail, CPF and birth date from the profile screen. The fields are checked in
 * that order, and the first one that fails gets an error and the focus. Once all pass, the profile
 * is saved to the app preferences, but only if registration has not yet reached stage 2. The
 * settings screen then opens as a fresh task.
 */
package com.syrevel.gtracegoiot;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Patterns;
import android.view.View;

import java.text.SimpleDateFormat;
import java.util.Date;

class ProfileOkListener implements View.OnClickListener
{
    final ActivityRegister3Profile activity;
    
    ProfileOkListener(ActivityRegister3Profile activity) {
        this.activity = activity;
    }
    
    @SuppressLint("NewApi")
    @Override
    public void onClick(View v) {
        // The name is trimmed only at the ends, while the e-mail and CPF lose every whitespace
        // character, including spaces inside them.
        this.activity.nameValue = this.activity.nameField.getText().toString();
        this.activity.nameValue = this.activity.nameValue.trim();
        this.activity.emailValue = this.activity.emailField.getText().toString();
        this.activity.emailValue = this.activity.emailValue.replaceAll("\\s", "");
        this.activity.cpfValue = this.activity.cpfField.getText().toString();
        this.activity.cpfValue = this.activity.cpfValue.replaceAll("\\s", "");
        // The picker month is zero-based, like the month in the Date constructor, and the year is
        // offset by 1900. Day 15, month 0, year 1990 gives new Date(90, 0, 15), formatted as
        // "15/01/1990".
        final int day = this.activity.birthDatePicker.getDayOfMonth();
        final int month = this.activity.birthDatePicker.getMonth();
        final int n = this.activity.birthDatePicker.getYear() - 1900;
        this.activity.birthDateValue = new SimpleDateFormat("dd/MM/yyyy").format(new Date(n, month, day));
        // A name needs at least 4 characters after trimming.
        if (!TextUtils.isEmpty(this.activity.nameValue) && this.activity.nameValue.length() >= 4) {
            // The e-mail needs at least 4 characters and must match the platform e-mail pattern.
            if (!TextUtils.isEmpty(this.activity.emailValue) && this.activity.emailValue.length() >= 4 && Patterns.EMAIL_ADDRESS.matcher(this.activity.emailValue).matches()) {
                // The CPF needs at least 11 characters after removing whitespace and must also
                // pass HexCodec.isValidCpf.
                if (!TextUtils.isEmpty(this.activity.cpfValue) && this.activity.cpfValue.length() >= 11 && HexCodec.isValidCpf(this.activity.cpfValue)) {
                    this.activity.prefs = this.activity.getSharedPreferences("com.syrevel.gtracegoiot.prefs", Context.MODE_PRIVATE);
                    // If the preferences cannot be obtained, nothing is saved and the screen stays
                    // open.
                    if (this.activity.prefs != null) {
                        this.activity.regValidation = this.activity.prefs.getInt("reg_validation", -1);
                        this.activity.cellphone1 = this.activity.prefs.getString("reg_cellphone1", "");
                        this.activity.cellphone2 = this.activity.prefs.getString("reg_cellphone2", "");
                        // A stage of -1 (missing) or below 2 is written forward to 2. At 2 or
                        // above, the stored profile is left unchanged, but navigation still
                        // happens.
                        if (this.activity.regValidation < 2) {
                            final SharedPreferences.Editor edit = this.activity.prefs.edit();
                            edit.putString("reg_name", this.activity.nameValue);
                            edit.putString("reg_email", this.activity.emailValue);
                            edit.putString("reg_email_detected", this.activity.accountEmail);
                            edit.putString("reg_dtnasc", this.activity.birthDateValue);
                            edit.putString("reg_cpf", this.activity.cpfValue);
                            edit.putInt("reg_validation", 2);
                            // Stores a fixed default value under sms_pwd together with the
                            // profile.
                            edit.putString("sms_pwd", "123456");
                            edit.commit();
                        }
                        final Intent intent = new Intent(this.activity.getApplicationContext(), ActivitySettingsMain.class);
                        // These flags clear the existing task, so the registration screens cannot
                        // be reached with Back.
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        this.activity.startActivity(intent);
                        this.activity.finish();
                    }
                }
                else {
                    this.activity.cpfField.setError("CPF muito pequeno ou inválido!");
                    this.activity.cpfField.requestFocus();
                }
            }
            else {
                this.activity.emailField.setError("E-mail inválido ou erro no preenchimento automático!");
                this.activity.emailField.requestFocus();
            }
        }
        else {
            this.activity.nameField.setError("Nome muito pequeno ou inválido!");
            this.activity.nameField.requestFocus();
        }
    }
}
