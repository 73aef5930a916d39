/*
 * Wraps a task so that each run posts itself back onto the DelayedPoster.
 */
package com.syrevel.gtracegoiot;

class DelayedPosterRunnable implements Runnable
{
    final DelayedPoster poster;
    private final long delay;
    private final Runnable task;
    
    DelayedPosterRunnable(DelayedPoster poster, final Runnable task, final long delay) {
        this.poster = poster;
        this.task = task;
        this.delay = delay;
    }
    
    @Override
    public void run() {
        // Runs the task and schedules itself again
        this.task.run();
        // The delay counts from the end of each run. If the task throws, this line is skipped and
        // the repetition stops.
        this.poster.postDelayed(this, this.delay);
    }
}
