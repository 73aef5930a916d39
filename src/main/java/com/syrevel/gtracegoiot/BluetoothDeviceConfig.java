package com.syrevel.gtracegoiot;

/**
 * Every field starts as an empty string or false, never null.
 */
public class BluetoothDeviceConfig {

    public String name;
    public String pin;
    public String protocol;
    public boolean enabled;

    public BluetoothDeviceConfig() {
        this.name = "";
        this.pin = "";
        this.protocol = "";
        this.enabled = false;
    }

}
