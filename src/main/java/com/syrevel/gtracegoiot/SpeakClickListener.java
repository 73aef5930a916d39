package com.syrevel.gtracegoiot;

import android.content.Intent;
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
        // Starts speech input. The result comes back through onActivityResult with request code
        // 7651.
        final Intent intent = new Intent("android.speech.action.RECOGNIZE_SPEECH");
        if (intent != null) {
            intent.putExtra("android.speech.extra.LANGUAGE_MODEL", "free_form");
            intent.putExtra("android.speech.extra.PROMPT", "Fale agora");
            try {
                this.activity.startActivityForResult(intent, 7651);
                b = true;
            }
            catch (Exception ex) {}
        }
        if (!b) {
            Toast.makeText(this.activity.getBaseContext(), "Recurso não suportado!", 1).show();
        }
    }
}
