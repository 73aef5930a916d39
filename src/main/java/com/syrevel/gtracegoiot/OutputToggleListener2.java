/*
 * Switches the second output on or off from its toggle and sends the matching command.
 */
package com.syrevel.gtracegoiot;

import android.view.View;

class OutputToggleListener2 implements View.OnClickListener
{
    final ActivityOutputsControl activity;
    
    OutputToggleListener2(ActivityOutputsControl activity) {
        this.activity = activity;
    }
    
    @Override
    public void onClick(View v) {
        // The checked state here is already the state after the tap, because the button toggles
        // before calling listeners.
        if (this.activity.outputToggle2.isChecked()) {
            this.activity.setToggleState(this.activity.outputToggle2, true);
            this.activity.sendCommand("2122");
            return;
        }
        this.activity.setToggleState(this.activity.outputToggle2, false);
        // The on and off commands for this toggle differ only in their second character.
        this.activity.sendCommand("2022");
    }
}
