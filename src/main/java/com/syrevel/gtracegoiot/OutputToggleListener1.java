/*
 * Switches the first output on or off from its toggle and sends the matching command.
 */
package com.syrevel.gtracegoiot;

import android.view.View;

class OutputToggleListener1 implements View.OnClickListener
{
    final ActivityOutputsControl activity;
    
    OutputToggleListener1(ActivityOutputsControl activity) {
        this.activity = activity;
    }
    
    @Override
    public void onClick(View v) {
        // A CompoundButton has already flipped its checked state when the click listener runs, so
        // this reads the new state.
        if (this.activity.outputToggle1.isChecked()) {
            this.activity.setToggleState(this.activity.outputToggle1, true);
            this.activity.sendCommand("1222");
            return;
        }
        this.activity.setToggleState(this.activity.outputToggle1, false);
        // The on and off commands for this toggle differ only in their first character.
        this.activity.sendCommand("0222");
    }
}
