package com.syrevel.gtracegoiot;

/**
 * Every field starts as an empty string or false, never null.
 */
public class StatusInfo {

    public String phone;
    public String email;
    public String plate;
    public boolean enabled;

    public StatusInfo() {
        this.phone = "";
        this.email = "";
        this.plate = "";
        this.enabled = false;
    }

}
