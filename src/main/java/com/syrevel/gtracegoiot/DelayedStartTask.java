/*
 * Refreshes the activity's view unless an update is already in progress.
 */
package com.syrevel.gtracegoiot;

class DelayedStartTask implements Runnable
{
    final ActivityOBDMode12Infos activity;
    
    DelayedStartTask(ActivityOBDMode12Infos activity) {
        this.activity = activity;
    }
    
    @Override
    public void run() {
        if (!this.activity.updating) {
            this.activity.updateView();
        }
    }
}
