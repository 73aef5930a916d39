/*
 * Runnable that carries a message and a level so that postLog can hand them to
 * HeadsetReceiver.logEvent on the handler's thread.
 */
package com.syrevel.gtracegoiot;

class LogPostTask implements Runnable {
    final HeadsetReceiver owner;
    private final int level;
    private final String message;

    LogPostTask(HeadsetReceiver owner, String message, int level) {
        this.owner = owner;
        this.message = message;
        this.level = level;
    }

    public void run() {
        owner.logEvent(this.message, this.level);
    }
}
