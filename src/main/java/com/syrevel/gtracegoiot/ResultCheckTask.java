/*
 * Turns the output toggles and the polling back on when it runs.
 */
package com.syrevel.gtracegoiot;

class ResultCheckTask implements Runnable
{
    final ActivityOutputsControl activity;
    
    ResultCheckTask(ActivityOutputsControl activity) {
        this.activity = activity;
    }
    
    @Override
    public void run() {
        this.activity.setTogglesEnabled(true);
        this.activity.setPollingEnabled(true);
    }
}
