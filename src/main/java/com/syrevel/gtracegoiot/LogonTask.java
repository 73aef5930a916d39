/*
 * Posts the saved login and password as a form-encoded body and reads a JSON reply. The reply's
 * response and host fields are copied onto ActivityRegisterProfile. Network and parse failures in
 * the background step are swallowed, so onPostExecute decides from logonResponse alone. An empty
 * value means a communication error. Text containing "success" starts GatewayCheckTask against the
 * returned host. Anything else is shown to the user as the error message, and both error paths
 * re-enable the OK button.
 */
package com.syrevel.gtracegoiot;

import android.annotation.SuppressLint;
import android.net.Uri;
import android.os.AsyncTask;
import android.text.TextUtils;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

class LogonTask extends AsyncTask<Void, Void, Void> {
    final ActivityRegisterProfile activity;
    /**
     * The raw body of a 200 reply, stored as one string with its line breaks removed.
     */
    String responseBody;

    LogonTask(ActivityRegisterProfile activity) {
        this.responseBody = "";
        this.activity = activity;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    @Override
    protected Void doInBackground(Void... params) {
        return requestLogon(params);
    }

    @SuppressLint({"NewApi"})
    protected Void requestLogon(Void... params) {
        HttpURLConnection urlConnection = null;
        try {
            urlConnection = (HttpURLConnection) new URL("https://tracking.example/sys/logon.pl").openConnection();
            // Redirects are not followed, so a 3xx reply fails the 200 check and leaves
            // logonResponse unchanged.
            urlConnection.setInstanceFollowRedirects(false);
            urlConnection.setReadTimeout(60000);
            urlConnection.setConnectTimeout(60000);
            urlConnection.setRequestMethod("POST");
            urlConnection.setDoInput(true);
            urlConnection.setDoOutput(true);
            urlConnection.setUseCaches(false);

            // Uri.Builder percent-encodes each value. For example, a password a&b becomes a%26b,
            // so special characters cannot split the form fields.
            String queryString = new Uri.Builder().appendQueryParameter("opcao", "LOGON").appendQueryParameter("login", this.activity.savedLogin).appendQueryParameter("passwd", this.activity.savedPasswd).build().getEncodedQuery();

            final OutputStream output = urlConnection.getOutputStream();
            BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(output, "UTF-8"));

            writer.write(queryString);
            writer.flush();
            writer.close();
            output.close();

            // getOutputStream has already opened the connection, so this call has no further
            // effect.
            urlConnection.connect();

            // getResponseCode waits for the status line. Only a status of exactly 200 is read and
            // parsed.
            if (urlConnection.getResponseCode() == 200) {
                StringBuilder sb = new StringBuilder();
                InputStream in = urlConnection.getInputStream();

                BufferedReader bReader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
                try {
                    while (true) {
                        String line = bReader.readLine();
                        if (line == null) {
                            break;
                        }
                        // readLine strips line endings, so the lines are joined with nothing
                        // between them before JSON parsing.
                        sb.append(line);
                    }
                } catch (Exception e) {
                } finally {
                    // Whatever was read is kept and parsed, even after a read failure
                    try {
                        bReader.close();
                    } catch (Exception e) {
                    }
                    this.responseBody = sb.toString();

                    try {
                        // getString throws when a key is missing. If response is present but host
                        // is not, logonResponse is set and gatewayHost keeps its previous value.
                        JSONObject obj = new JSONObject(this.responseBody);
                        this.activity.logonResponse = obj.getString("response");
                        this.activity.gatewayHost = obj.getString("host");
                    } catch (Exception e) {
                    }
                }
            }

            if (urlConnection != null) {
                try {
                    urlConnection.disconnect();
                } catch (Exception e2) {
                }
            }
        } catch (Exception e3) {
            // On a connection or I/O failure the connection is dropped and logonResponse stays as
            // it was, which leads to the communication-error dialog when it is empty.
            if (urlConnection != null) {
                try {
                    urlConnection.disconnect();
                } catch (Exception e4) {
                }
            }
        } catch (Throwable th) {
            if (urlConnection != null) {
                try {
                    urlConnection.disconnect();
                } catch (Exception e5) {
                }
            }
            // Errors that are not Exceptions are rethrown after the disconnect.
            throw th;
        }
        return null;
    }

    @Override
    protected void onPostExecute(Void result) {
        if (TextUtils.isEmpty(this.activity.logonResponse)) {
            this.activity.showDialog("Erro", "Falha na comunicação com servidor!");
            this.activity.okButton.setEnabled(true);
        } else if (this.activity.logonResponse.contains("success")) {
            new GatewayCheckTask(this.activity).execute(new Void[0]);
        } else {
            this.activity.showDialog("Erro", this.activity.logonResponse);
            this.activity.okButton.setEnabled(true);
        }
    }
}
