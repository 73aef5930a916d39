/*
 * Switches the third output on or off from its toggle and sends the matching command.
 */
package com.syrevel.gtracegoiot;

import android.view.View;

class OutputToggleListener3 implements View.OnClickListener
{
    final ActivityOutputsControl activity;
    
    OutputToggleListener3(ActivityOutputsControl activity) {
        this.activity = activity;
    }
    
    @Override
    public void onClick(View v) {
        // The checked state here is already the state after the tap, because the button toggles
        // before calling listeners.
        if (this.activity.outputToggle3.isChecked()) {
            this.activity.setToggleState(this.activity.outputToggle3, true);
            this.activity.sendCommand("2212");
            return;
        }
        this.activity.setToggleState(this.activity.outputToggle3, false);
        // The on and off commands for this toggle differ only in their third character.
        this.activity.sendCommand("2202");
    }
}
