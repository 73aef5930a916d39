/*
 * Wraps ActivityStatus.refreshStatus as a Runnable so that it can be posted or scheduled on a
 * Handler.
 */
package com.syrevel.gtracegoiot;

class StatusRefreshRunnable implements Runnable {
    final ActivityStatus activity;

    StatusRefreshRunnable(ActivityStatus activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        this.activity.refreshStatus();
    }
}
