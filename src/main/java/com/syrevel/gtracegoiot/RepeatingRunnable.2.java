package com.syrevel.gtracegoiot;

class RepeatingRunnable implements Runnable {
    final DelayedRunnableHandler handler;
    private final long delayMillis;
    private final Runnable r;

    RepeatingRunnable(DelayedRunnableHandler handler, Runnable r, long delayMillis) {
        this.handler = handler;
        this.r = r;
        this.delayMillis = delayMillis;
    }

    @Override
    public void run() {
        this.r.run();
        this.handler.postDelayed(this, this.delayMillis);
    }
}
