/*
 * Refreshes the dashboard's info boxes each time the poller fires.
 */
package com.syrevel.gtracegoiot;

class PollRunnable implements Runnable
{
    final ActivityOBDDashboard activity;
    
    PollRunnable(ActivityOBDDashboard activity) {
        this.activity = activity;
    }
    
    @Override
    public void run() {
        this.activity.refreshInfoBoxes();
    }
}
