/*
 * Starts free-form speech recognition with a prompt. If recognition cannot be started, a toast
 * says the feature is unsupported.
 */
package com.syrevel.gtracegoiot;

import android.content.Intent;
import android.speech.RecognizerIntent;
import android.view.View;
import android.widget.Toast;

class SpeakClickListener implements View.OnClickListener
{
    final ActivityOutputsControl activity;
    
    SpeakClickListener(ActivityOutputsControl activity) {
        this.activity = activity;
    }
    
    @Override
    public void onClick(View v) {
        boolean b = false;
        final Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
        if (intent != null) {
            // The free-form model asks the recognizer for general speech rather than web-search
            // phrasing.
            intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
            intent.putExtra(RecognizerIntent.EXTRA_PROMPT, "Fale agora");
            try {
                // The result returns to the activity tagged with REQUEST_CODE_SPEECH. When no
                // recognizer is installed this throws, so b stays false.
                this.activity.startActivityForResult(intent, ActivityOutputsControl.REQUEST_CODE_SPEECH);
                b = true;
            }
            catch (Exception ex) {}
        }
        if (!b) {
            // The base context is used so the toast does not depend on the activity's window.
            Toast.makeText(this.activity.getBaseContext(), "Recurso não suportado!", Toast.LENGTH_LONG).show();
        }
    }
}
