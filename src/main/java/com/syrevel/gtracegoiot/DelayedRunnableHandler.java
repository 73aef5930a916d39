/*
 * An Android Handler that lets ActivityStatus start and stop a task wrapped in RepeatingRunnable.
 * Wrappers are keyed by the original task, so the caller cancels with the same object it posted.
 */
package com.syrevel.gtracegoiot;

import android.os.Handler;
import android.support.v4.util.ArrayMap;

public class DelayedRunnableHandler extends Handler {
    final ActivityStatus activity;
    // Maps each task to its repeating wrapper so that it can be cancelled later
    private ArrayMap pendingRunnables = new ArrayMap();

    public DelayedRunnableHandler(ActivityStatus activity) {
        this.activity = activity;
    }

    public void cancelRepeating(Runnable r) {
        // The entry is removed from the map first, so a second cancel of the same task does
        // nothing.
        Runnable runnable = (Runnable) this.pendingRunnables.remove(r);
        if (runnable != null) {
            removeCallbacks(runnable);
        }
    }

    public void postRepeating(Runnable r, long delayMillis) {
        Runnable repeater = new RepeatingRunnable(this, r, delayMillis);
        // Posting the same task again replaces its map entry, so only the newest wrapper can be
        // cancelled through it.
        this.pendingRunnables.put(r, repeater);
        // The wrapper's first run happens at once on the calling thread, not after delayMillis.
        repeater.run();
    }
}
