/*
 * Queues a request to clear stored trouble codes, but only while the vehicle link is marked
 * connected.
 */
package com.syrevel.gtracegoiot;

import android.view.View;
import android.widget.Toast;

class ClearDtcClickListener implements View.OnClickListener
{
    final ActivityOBDDTCs activity;
    
    ClearDtcClickListener(ActivityOBDDTCs activity) {
        this.activity = activity;
    }
    
    @Override
    public void onClick(View v) {
        if (!VehicleState.connected) {
            Toast.makeText(this.activity, "*ATENÇÃO* OBD Não conectado!", Toast.LENGTH_SHORT).show();
            return;
        }
        // This only raises a shared flag in VehicleState; nothing is sent from this listener
        // itself.
        VehicleState.clearDtcPending = true;
        Toast.makeText(this.activity, "Comando programado para envio...", Toast.LENGTH_SHORT).show();
    }
}
