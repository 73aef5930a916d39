/*
 * Runs after a successful logon to test whether the gateway host from the logon reply accepts a
 * TCP connection on port 2808. The background step only sets the activity's gatewayReachable flag.
 * onPostExecute then runs on the UI thread: it either saves the credentials, host and registration
 * state to preferences and moves on, or it shows an error and re-enables the OK button. The socket
 * and the flag are fields on ActivityRegisterProfile that the task shares.
 */
package com.syrevel.gtracegoiot;

import android.content.Intent;
import android.os.AsyncTask;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;

class GatewayCheckTask extends AsyncTask<Void, Void, Void> {
    final ActivityRegisterProfile activity;

    GatewayCheckTask(ActivityRegisterProfile activity) {
        this.activity = activity;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    @Override
    protected Void doInBackground(Void... params) {
        return pingGateway(params);
    }

    protected Void pingGateway(Void... params) {
        try {
            // The host name is resolved here, so an unknown host throws before any socket is made
            // and leaves gatewayReachable unchanged.
            SocketAddress socketAddress = new InetSocketAddress(InetAddress.getByName(this.activity.gatewayHost), 2808);
            this.activity.socket = new Socket();
            if (this.activity.socket != null) {
                this.activity.socket.setSoTimeout(30000);
                // The connect waits up to 15 seconds. A refused or timed-out connect throws, and
                // the catch below swallows it.
                this.activity.socket.connect(socketAddress, 15000);
                if (this.activity.socket.isConnected()) {
                    this.activity.gatewayReachable = true;
                }
            }
            if (this.activity.socket != null) {
                // The socket only proves the host can be reached. It is closed at once and no data
                // is exchanged.
                this.activity.socket.close();
            }
        } catch (Exception e) {
        }
        return null;
    }

    @Override
    protected void onPostExecute(Void result) {
        if (this.activity.gatewayReachable) {
            // The in-memory copies on TrackerApplication are set first, and the same values are
            // then persisted.
            TrackerApplication.serverUser = this.activity.savedLogin;
            TrackerApplication.serverPassword = this.activity.savedPasswd;
            TrackerApplication.serverHost = this.activity.gatewayHost;

            this.activity.prefsEditor = this.activity.prefs.edit();

            this.activity.prefsEditor.putString("gtrace_user_login", TrackerApplication.serverUser);
            this.activity.prefsEditor.putString("gtrace_user_passwd", TrackerApplication.serverPassword);
            this.activity.prefsEditor.putString("gtrace_server_host", TrackerApplication.serverHost);
            this.activity.prefsEditor.putString("reg_email_detected", this.activity.accountEmail);
            this.activity.prefsEditor.putString("imei", this.activity.imei);
            this.activity.prefsEditor.putBoolean("first_run", false);
            this.activity.prefsEditor.putInt("reg_validation", 8);
            this.activity.prefsEditor.putInt("config_version", 17);
            this.activity.prefsEditor.putString("sms_pwd", "123456");
            // commit writes synchronously on the UI thread, so the values are stored before the
            // next activity starts.
            this.activity.prefsEditor.commit();

            // firstRun and regValidation hold the state read before this commit. For example, a
            // stored validation of 3 still opens ActivityMessenger even though 8 was just saved.
            if (this.activity.firstRun || this.activity.regValidation.intValue() < 8) {
                Intent it = new Intent(this.activity.getApplicationContext(), ActivityMessenger.class);
                // These flags start ActivityMessenger in a fresh task and discard the existing
                // back stack.
                it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                this.activity.startActivity(it);
            }
            // The profile screen closes on success whether or not ActivityMessenger was launched.
            this.activity.finish();
            return;
        }
        this.activity.showDialog("Erro", "Não foi possível conectar ao servidor Tracker Gateway!");
        this.activity.okButton.setEnabled(true);
    }
}
