/*
 * Runnable that sets its HeadsetReceiver's pressCount back to zero when the reset timer fires.
 */
package com.syrevel.gtracegoiot;

class ResetCounterTask implements Runnable {
    final HeadsetReceiver owner;

    ResetCounterTask(HeadsetReceiver owner) {
        this.owner = owner;
    }

    public void run() {
        this.owner.pressCount = 0;
    }
}
