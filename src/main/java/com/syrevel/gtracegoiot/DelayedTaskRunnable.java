/*
 * Wraps a task so that each run posts itself back onto the DelayedTaskRunner, making it repeat.
 */
package com.syrevel.gtracegoiot;

class DelayedTaskRunnable implements Runnable
{
    final DelayedTaskRunner runner;
    private final long delay;
    private final Runnable task;
    
    DelayedTaskRunnable(DelayedTaskRunner runner, final Runnable task, final long delay) {
        this.runner = runner;
        this.task = task;
        this.delay = delay;
    }
    
    @Override
    public void run() {
        // Runs the task and schedules itself again
        this.task.run();
        // The interval is measured from the end of the task. An exception from the task prevents
        // the next post.
        this.runner.postDelayed(this, this.delay);
    }
}
