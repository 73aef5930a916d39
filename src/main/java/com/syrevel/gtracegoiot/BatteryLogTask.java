/*
 * Runnable that holds a message and a level and, when run, passes both to its BatteryReceiver's
 * logInfo on the running thread.
 */
package com.syrevel.gtracegoiot;

class BatteryLogTask implements Runnable {
    final BatteryReceiver owner;
    private final int level;
    private final String message;

    BatteryLogTask(BatteryReceiver owner, String message, int level) {
        this.owner = owner;
        this.message = message;
        this.level = level;
    }

    public void run() {
        owner.logInfo(this.message, this.level);
    }
}
