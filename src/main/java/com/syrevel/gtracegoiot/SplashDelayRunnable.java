/*
 * Blocks its thread in 100 ms sleeps until ActivitySplash.timeoutMs has passed, then calls
 * openNextActivity on that same thread. For example, 250 ms rounds up to 3 sleeps, or 300 ms. An
 * interrupt ends the wait early.
 */
package com.syrevel.gtracegoiot;

class SplashDelayRunnable implements Runnable {
    final ActivitySplash activity;

    SplashDelayRunnable(ActivitySplash activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        int elapsedTime = 0;
        try {
            while (elapsedTime < ActivitySplash.timeoutMs) {
                Thread.sleep(100);
                elapsedTime += 100;
            }
        } catch (Exception e) {
        }
        this.activity.openNextActivity();
    }
}
