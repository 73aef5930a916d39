package com.syrevel.gtracegoiot;

import android.os.Handler;

/**
 * The task runs at once, then every n ms. Calling removeCallbacks with the given runnable cannot
 * stop it, because only the wrapper is posted.
 */
public class DelayedPoster extends Handler
{
    final ActivityOBDMode12Infos activity;
    private android.support.a.c.a pending;
    
    public DelayedPoster(ActivityOBDMode12Infos activity) {
        this.pending = new android.support.a.c.a();
        this.activity = activity;
    }
    
    public void schedule(final Runnable runnable, final long n) {
        final DelayedPosterRunnable delayedPosterRunnable = new DelayedPosterRunnable(this, runnable, n);
        this.pending.put(runnable, delayedPosterRunnable);
        delayedPosterRunnable.run();
    }
}
