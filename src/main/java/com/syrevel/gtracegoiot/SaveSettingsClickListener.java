/*
 * Checks the host and port typed on the settings screen and saves them to preferences. It also
 * records the current connection type. If a network is available, it disables OK and starts
 * ServerConnectTask to probe the host. A validation error marks the field at fault and stops
 * before anything is saved.
 */
package com.syrevel.gtracegoiot;

import android.content.Context;
import android.net.ConnectivityManager;
import android.text.TextUtils;
import android.view.View;

class SaveSettingsClickListener implements View.OnClickListener {
    final ActivitySettingsMain activity;

    SaveSettingsClickListener(ActivitySettingsMain activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        this.activity.host = this.activity.hostField.getText().toString();
        this.activity.portText = this.activity.portField.getText().toString();
        // At least two characters are required. For example, "a" fails and "ab" passes, even
        // though it is no real host.
        if (TextUtils.isEmpty(this.activity.host) || this.activity.host.length() < 2) {
            this.activity.hostField.setError("Host/IP muito pequeno ou inválido!");
            this.activity.hostField.requestFocus();
            return;
        } else if (TextUtils.isEmpty(this.activity.portText) || this.activity.portText.length() < 2) {
            this.activity.portField.setError("Número de porta muito pequeno ou inválido!");
            this.activity.portField.requestFocus();
            return;
        } else {
            // parseInt reads the text as a decimal number, so "8080" gives a port of 8080.
            this.activity.port = Integer.valueOf(Integer.parseInt(this.activity.portText));
            ConnectivityManager cm = (ConnectivityManager) this.activity.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
            if (cm != null) {
                // The type is stored globally. When no ConnectivityManager is returned, the
                // previous value stays.
                TrackerApplication.connectionType = HexCodec.getConnectionType(cm);
            }
            // Host and port are saved before the network check, so they are kept even when the
            // dialog below reports no internet.
            this.activity.prefsEditor = this.activity.prefs.edit();
            if (this.activity.prefsEditor != null) {
                this.activity.prefsEditor.putString("server_host", this.activity.host);
                this.activity.prefsEditor.putInt("server_port", this.activity.port.intValue());
                this.activity.prefsEditor.commit();
            }
            // Zero or a negative value means there is no usable connection.
            if (TrackerApplication.connectionType <= 0) {
                this.activity.showDialog("Erro", "Falha de conexão com internet!");
                return;
            }
            // OK stays disabled until ServerConnectTask re-enables it after a failed probe or
            // leaves the screen.
            this.activity.okButton.setEnabled(false);
            new ServerConnectTask(this.activity).execute(new Void[0]);
            return;
        }
    }
}
