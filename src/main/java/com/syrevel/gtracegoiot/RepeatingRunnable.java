/*
 * Runs a task and then reposts itself on the given handler, making the task repeat at a fixed
 * interval.
 */
package com.syrevel.gtracegoiot;

import android.os.Handler;

class RepeatingRunnable implements Runnable
{
    final Handler handler;
    private final long interval;
    private final Runnable task;
    
    RepeatingRunnable(Handler handler, final Runnable task, final long interval) {
        this.handler = handler;
        this.task = task;
        this.interval = interval;
    }
    
    @Override
    public void run() {
        // Runs the task and schedules itself again
        this.task.run();
        // Posting after the task means the interval counts from the end of each run. If the task
        // throws, no further post is made.
        this.handler.postDelayed(this, this.interval);
    }
}
