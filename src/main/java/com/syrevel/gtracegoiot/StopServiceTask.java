/*
 * On Android O and later it takes the service out of the foreground and removes its notification;
 * on older versions it stops the service.
 */
package com.syrevel.gtracegoiot;

import android.os.Build;

class StopServiceTask implements Runnable {
    final MyService service;

    StopServiceTask(MyService myservice) {
        service = myservice;
    }
    @Override
    public void run() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            service.stopForeground(true);
        }
        else {
            service.stopSelf();
        }
    }
}
