/*
 * Posts the registration details held on ActivitySettingsMain as a form-encoded body: personal
 * fields, phone and network types, device fields, and the configured host and port. The reply body
 * is discarded and no result is kept. Every failure is swallowed, so onPostExecute always opens
 * ActivityMessenger and closes the settings screen, whatever happened on the network.
 */
package com.syrevel.gtracegoiot;

import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;

class RegistrationTask extends AsyncTask<Void, Void, Void> {
    final ActivitySettingsMain activity;
    String responseBody;

    RegistrationTask(ActivitySettingsMain activity) {
        this.responseBody = "";
        this.activity = activity;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    @Override
    protected Void doInBackground(Void... params) {
        return sendRegistration(params);
    }

    protected Void sendRegistration(Void... params) {
        HttpURLConnection urlConnection = null;
        try {
            urlConnection = (HttpURLConnection) new URL("https://www.registration.example/register.pl").openConnection();
            // Connecting and reading may each take up to 60 seconds before the request fails.
            urlConnection.setReadTimeout(60000);
            urlConnection.setConnectTimeout(60000);
            urlConnection.setRequestMethod("POST");
            urlConnection.setDoInput(true);
            urlConnection.setDoOutput(true);
            // The keys are the server's field names. For example, regCpf is sent as doc and
            // portText as server. Uri.Builder percent-encodes every value.
            String queryString = new Uri.Builder().appendQueryParameter("name", this.activity.regName).appendQueryParameter("email1", this.activity.regEmail).appendQueryParameter("email2", this.activity.regEmailDetected).appendQueryParameter("birth", this.activity.regBirthDate).appendQueryParameter("doc", this.activity.regCpf).appendQueryParameter("cell1", this.activity.regCellphone1).appendQueryParameter("cell2", this.activity.regCellphone2).appendQueryParameter("mobphonetype", this.activity.phoneType).appendQueryParameter("mobnetworktype", this.activity.networkType).appendQueryParameter("imei", this.activity.imei).appendQueryParameter("devmanu", this.activity.manufacturer).appendQueryParameter("devbrand", this.activity.brand).appendQueryParameter("devname", this.activity.model).appendQueryParameter("sover", this.activity.release).appendQueryParameter("devprod", this.activity.product).appendQueryParameter("dev", this.activity.device).appendQueryParameter("host", this.activity.host).appendQueryParameter("server", this.activity.portText).build().getEncodedQuery();
            OutputStream output = urlConnection.getOutputStream();
            BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(output, "UTF-8"));
            writer.write(queryString);
            writer.flush();
            writer.close();
            output.close();
            // getOutputStream has already opened the connection, so this call has no further
            // effect.
            urlConnection.connect();
            // Only a status of 200 opens the input stream. Any other status goes straight to
            // disconnect.
            if (urlConnection.getResponseCode() == 200) {
                InputStream in = urlConnection.getInputStream();
                // The reader is closed without being read, so the reply body is discarded.
                BufferedReader reader = new BufferedReader(new InputStreamReader(in));
                if (reader != null) {
                    try {
                        reader.close();
                    } catch (Exception e) {
                    }
                }
            }
            if (urlConnection != null) {
                try {
                    urlConnection.disconnect();
                } catch (Exception e) {
                }
            }
        } catch (Exception e2) {
            // A network failure ends the request here. onPostExecute still runs and moves on to
            // ActivityMessenger.
            if (urlConnection != null) {
                try {
                    urlConnection.disconnect();
                } catch (Exception e3) {
                }
            }
        } catch (Throwable th) {
            if (urlConnection != null) {
                try {
                    urlConnection.disconnect();
                } catch (Exception e4) {
                }
            }
            // Errors that are not Exceptions are rethrown after the disconnect.
            throw th;
        }
        return null;
    }

    @Override
    protected void onPostExecute(Void result) {
        Intent it = new Intent(this.activity.getApplicationContext(), ActivityMessenger.class);
        // setFlags replaces all flags. ActivityMessenger starts with NEW_TASK and CLEAR_TOP, but
        // the task is not cleared as it is for the other launches of this screen.
        it.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        this.activity.startActivity(it);
        this.activity.finish();
    }
}
