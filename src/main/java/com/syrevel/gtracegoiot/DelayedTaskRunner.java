/*
 * A Handler that repeats tasks on an interval and can cancel them. The pending map links each
 * caller's task to the wrapper actually posted.
 */
package com.syrevel.gtracegoiot;

import android.os.Handler;
import android.support.v4.util.ArrayMap;

public class DelayedTaskRunner extends Handler
{
    final ActivityOutputsControl activity;
    private ArrayMap pending;
    
    public DelayedTaskRunner(ActivityOutputsControl activity) {
        this.pending = new ArrayMap();
        this.activity = activity;
    }
    
    /**
     * Looks up the posted wrapper by the caller's runnable. A runnable that was never scheduled is
     * ignored.
     */
    public void cancel(final Runnable runnable) {
        final Runnable delayedTaskRunnable = (Runnable)this.pending.remove(runnable);
        if (delayedTaskRunnable != null) {
            // The wrapper is what sits in the queue, so it is the one that must be removed, not
            // the caller's runnable.
            this.removeCallbacks(delayedTaskRunnable);
        }
    }
    
    public void schedule(final Runnable runnable, final long n) {
        // A runnable scheduled again replaces its earlier schedule.
        cancel(runnable);
        final DelayedTaskRunnable delayedTaskRunnable = new DelayedTaskRunnable(this, runnable, n);
        this.pending.put(runnable, delayedTaskRunnable);
        // The first run is immediate and synchronous; repeats follow every n milliseconds.
        delayedTaskRunnable.run();
    }
}
