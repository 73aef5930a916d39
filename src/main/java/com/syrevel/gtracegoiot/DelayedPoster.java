/*
 * A Handler that runs a task at once and then again on a fixed interval. It records each wrapper
 * in a map keyed by the task it wraps.
 */
package com.syrevel.gtracegoiot;

import android.os.Handler;
import android.support.v4.util.ArrayMap;

public class DelayedPoster extends Handler
{
    final ActivityOBDMode12Infos activity;
    private ArrayMap pending;
    
    public DelayedPoster(ActivityOBDMode12Infos activity) {
        this.pending = new ArrayMap();
        this.activity = activity;
    }
    
    public void schedule(final Runnable runnable, final long n) {
        final DelayedPosterRunnable delayedPosterRunnable = new DelayedPosterRunnable(this, runnable, n);
        this.pending.put(runnable, delayedPosterRunnable);
        // The first run happens synchronously on the calling thread; later runs are posted every n
        // milliseconds.
        delayedPosterRunnable.run();
    }
}
