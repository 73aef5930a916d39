/*
 * Reloads the trouble-code lists when run after the refresh delay.
 */
package com.syrevel.gtracegoiot;

class RefreshDelayRunnable implements Runnable
{
    final RefreshClickListener listener;
    
    RefreshDelayRunnable(RefreshClickListener refreshClickListener) {
        this.listener = refreshClickListener;
    }
    
    @Override
    public void run() {
        ActivityOBDDTCs.refreshLists();
    }
}
