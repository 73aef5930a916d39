/*
 * Runnable whose every run only calls LogBuffer.flush.
 */
package com.syrevel.gtracegoiot;

class LogFlushTask implements Runnable {

    @Override
    public void run() {
        LogBuffer.flush();
    }
}
