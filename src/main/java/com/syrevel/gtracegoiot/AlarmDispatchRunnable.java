/*
 * Defers one call to the receiver's logInfo with the action and sequence number captured when the
 * runnable was built, so the call can run later or on another thread.
 */
package com.syrevel.gtracegoiot;

class AlarmDispatchRunnable implements Runnable {
    final AlarmReceiver receiver;
    private final String action;
    private final int currentSeq;

    AlarmDispatchRunnable(AlarmReceiver receiver, String action, int currentSeq) {
        this.receiver = receiver;
        this.action = action;
        this.currentSeq = currentSeq;
    }

    @Override
    public void run() {
        this.receiver.logInfo(this.action, this.currentSeq);
    }
}
