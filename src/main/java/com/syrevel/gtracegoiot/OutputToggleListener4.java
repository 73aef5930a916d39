/*
 * Switches the fourth output on or off from its toggle and sends the matching command.
 */
package com.syrevel.gtracegoiot;

import android.view.View;

class OutputToggleListener4 implements View.OnClickListener
{
    final ActivityOutputsControl activity;
    
    OutputToggleListener4(ActivityOutputsControl activity) {
        this.activity = activity;
    }
    
    @Override
    public void onClick(View v) {
        // The checked state here is already the state after the tap, because the button toggles
        // before calling listeners.
        if (this.activity.outputToggle4.isChecked()) {
            this.activity.setToggleState(this.activity.outputToggle4, true);
            this.activity.sendCommand("2221");
            return;
        }
        this.activity.setToggleState(this.activity.outputToggle4, false);
        // The on and off commands for this toggle differ only in their fourth character.
        this.activity.sendCommand("2220");
    }
}
