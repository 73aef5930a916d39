/*
 * Checks that a login and a password were entered, then checks connectivity, and only then starts
 * a logon in the background.
 */
package com.syrevel.gtracegoiot;

import android.content.Context;
import android.net.ConnectivityManager;
import android.text.TextUtils;
import android.view.View;

class RegisterClickListener implements View.OnClickListener
{
    final ActivityRegisterProfile activity;
    
    RegisterClickListener(ActivityRegisterProfile activity) {
        this.activity = activity;
    }
    
    @Override
    public void onClick(View v) {
        // Both fields are checked before returning, so both errors can show at once. The password
        // field asks for focus last, so it keeps the focus when both are empty.
        boolean passwordGiven = true;
        if (this.activity.loginField != null) {
            this.activity.savedLogin = this.activity.loginField.getText().toString();
            this.activity.savedLogin = this.activity.savedLogin.trim();
        }
        boolean loginGiven;
        if (TextUtils.isEmpty(this.activity.savedLogin)) {
            this.activity.loginField.setError("Você esqueceu de informar seu usuário!");
            this.activity.loginField.requestFocus();
            loginGiven = false;
        }
        else {
            loginGiven = true;
        }
        if (this.activity.passwordField != null) {
            // The password is not trimmed, so spaces count as part of it.
            this.activity.savedPasswd = this.activity.passwordField.getText().toString();
        }
        if (TextUtils.isEmpty(this.activity.savedPasswd)) {
            this.activity.passwordField.setError("Você esqueceu de informar sua senha!");
            this.activity.passwordField.requestFocus();
            passwordGiven = false;
        }
        if (passwordGiven && loginGiven) {
            final ConnectivityManager connectivityManager = (ConnectivityManager)this.activity.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
            if (connectivityManager != null) {
                // The detected connection type is stored in a shared static field on
                // TrackerApplication.
                TrackerApplication.connectionType = HexCodec.getConnectionType(connectivityManager);
            }
            // If connectivityManager is null, the previous connectionType is reused. A value of 0
            // or below means no connection.
            if (TrackerApplication.connectionType <= 0) {
                this.activity.showDialog("Erro", "Falha de conexão com internet!");
                return;
            }
            // The button is disabled before the task starts, so further taps cannot launch another
            // logon while it stays disabled.
            this.activity.okButton.setEnabled(false);
            new LogonTask(this.activity).execute(new Void[0]);
        }
    }
}
