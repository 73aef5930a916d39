/*
 * A Handler that runs polling tasks repeatedly through RepeatingRunnable wrappers. Each wrapper is
 * kept in a map keyed by its task so that it can be cancelled.
 */
package com.syrevel.gtracegoiot;

import android.os.Handler;
import android.support.v4.util.ArrayMap;

class PollHandler extends Handler
{
    final ActivityOBDDashboard activity;
    private ArrayMap pending;
    
    PollHandler(ActivityOBDDashboard activity) {
        this.pending = new ArrayMap();
        this.activity = activity;
    }
    
    public void cancel(final Runnable runnable) {
        // Removing the map entry and the queued wrapper stops further runs. A runnable that is not
        // in the map does nothing.
        final Runnable runnable2 = (Runnable)this.pending.remove(runnable);
        if (runnable2 != null) {
            this.removeCallbacks(runnable2);
        }
    }
    
    public void schedule(final Runnable runnable, final long n) {
        final RepeatingRunnable repeatingRunnable = new RepeatingRunnable(this, runnable, n);
        this.pending.put(runnable, repeatingRunnable);
        // The first run happens immediately on the caller's thread.
        repeatingRunnable.run();
    }
}
