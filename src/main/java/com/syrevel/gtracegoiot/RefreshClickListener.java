/*
 * Marks the three trouble-code lists as loading and reloads them after a short wait. Nothing
 * happens unless the vehicle link is connected.
 */
package com.syrevel.gtracegoiot;

import android.view.View;
import android.widget.Toast;

class RefreshClickListener implements View.OnClickListener
{
    final ActivityOBDDTCs activity;
    
    RefreshClickListener(ActivityOBDDTCs activity) {
        this.activity = activity;
    }
    
    @Override
    public void onClick(View v) {
        if (!VehicleState.connected) {
            Toast.makeText(this.activity, "*ATENÇÃO* OBD Não conectado!", Toast.LENGTH_SHORT).show();
            return;
        }
        // The labels are static on the activity class, so they are updated directly rather than
        // through the activity instance.
        ActivityOBDDTCs.currentLabel.setText("Consultando informações...");
        ActivityOBDDTCs.pendingLabel.setText("Consultando informações...");
        ActivityOBDDTCs.permanentLabel.setText("Consultando informações...");
        Toast.makeText(this.activity, "Atualizando informações...", Toast.LENGTH_SHORT).show();
        final RefreshDelayRunnable refreshDelayRunnable = new RefreshDelayRunnable(this);
        // The lists are reloaded once, 4 s later, on the activity's handler. Each tap posts a
        // separate reload.
        this.activity.handler.postDelayed(refreshDelayRunnable, 4000L);
    }
}
