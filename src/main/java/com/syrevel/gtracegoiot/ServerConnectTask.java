/*
 * Opens a TCP connection to the host and port stored on ActivitySettingsMain to see whether the
 * server answers, then routes the user on the UI thread. A failed probe shows an error and
 * re-enables OK. A successful probe with regValidation already at 3 goes straight to
 * ActivityMessenger. Otherwise the stored registration fields are loaded onto the activity, the
 * validation state 3 is saved, and RegistrationTask is started to send the data. The socket and
 * the serverAnswered flag are fields shared on the activity.
 */
package com.syrevel.gtracegoiot;

import android.content.Intent;
import android.os.AsyncTask;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;

class ServerConnectTask extends AsyncTask<Void, Void, Void> {
    final ActivitySettingsMain activity;

    ServerConnectTask(ActivitySettingsMain activity) {
        this.activity = activity;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    @Override
    protected Void doInBackground(Void... params) {
        return checkServerSocket(params);
    }

    protected Void checkServerSocket(Void... params) {
        try {
            // The host is resolved here, and port must already be set by SaveSettingsClickListener
            // before execute.
            SocketAddress socketAddress = new InetSocketAddress(InetAddress.getByName(this.activity.host), this.activity.port.intValue());
            this.activity.socket = new Socket();
            if (this.activity.socket != null) {
                this.activity.socket.setSoTimeout(30000);
                // The connect waits up to 15 seconds. A failure throws and is swallowed, leaving
                // serverAnswered unchanged.
                this.activity.socket.connect(socketAddress, 15000);
                if (this.activity.socket.isConnected()) {
                    this.activity.serverAnswered = true;
                }
            }
            if (this.activity.socket != null) {
                // The socket only proves the server can be reached. It is closed without sending
                // anything.
                this.activity.socket.close();
            }
        } catch (Exception e) {
        }
        return null;
    }

    @Override
    protected void onPostExecute(Void result) {
        if (!this.activity.serverAnswered) {
            this.activity.showDialog("Erro", "Não foi possível conectar no servidor!");
            this.activity.okButton.setEnabled(true);
        } else if (this.activity.regValidation.intValue() == 3) {
            Intent it = new Intent(this.activity.getApplicationContext(), ActivityMessenger.class);
            it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            this.activity.startActivity(it);
            this.activity.finish();
        } else {
            if (this.activity.prefs != null) {
                // A missing key falls back to an empty string, which RegistrationTask then sends
                // as an empty value.
                this.activity.regName = this.activity.prefs.getString("reg_name", "");
                this.activity.regEmail = this.activity.prefs.getString("reg_email", "");
                this.activity.regEmailDetected = this.activity.prefs.getString("reg_email_detected", "");
                this.activity.regBirthDate = this.activity.prefs.getString("reg_dtnasc", "");
                this.activity.regCpf = this.activity.prefs.getString("reg_cpf", "");
                this.activity.regCellphone1 = this.activity.prefs.getString("reg_cellphone1", "");
                this.activity.regCellphone2 = this.activity.prefs.getString("reg_cellphone2", "");
            }
            // prefsEditor is whichever editor the activity last obtained, such as the one from
            // SaveSettingsClickListener. Without one, the validation state is not saved and a
            // later run registers again.
            if (this.activity.prefsEditor != null) {
                this.activity.prefsEditor.putString("imei", this.activity.imei);
                this.activity.prefsEditor.putInt("reg_validation", 3);
                this.activity.prefsEditor.putInt("config_version", 17);
                this.activity.prefsEditor.putBoolean("first_run", false);
                this.activity.prefsEditor.commit();
            }
            // Registration starts only after the save. RegistrationTask then reaches
            // ActivityMessenger whatever the server replies.
            new RegistrationTask(this.activity).execute(new Void[0]);
        }
    }
}
