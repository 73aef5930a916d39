/*
 * Refreshes the output toggle states each time it is run.
 */
package com.syrevel.gtracegoiot;

class PollTask implements Runnable
{
    final ActivityOutputsControl activity;
    
    PollTask(ActivityOutputsControl activity) {
        this.activity = activity;
    }
    
    @Override
    public void run() {
        this.activity.refreshToggleStates();
    }
}
