/*
 * Lets a client bound in the same process get the MyService instance directly through getService.
 */
package com.syrevel.gtracegoiot;

import android.os.Binder;

/**
 * Returned by MyService.onBind; the service runs in the same process.
 */
public class ServiceBinder extends Binder {
    private final MyService service;

    public ServiceBinder(MyService service) {
        this.service = service;
    }

    public MyService getService() {
        return service;
    }
}
