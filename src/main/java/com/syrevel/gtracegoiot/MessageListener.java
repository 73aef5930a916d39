/*
 * Callback with one method that receives a message as a String.
 */
package com.syrevel.gtracegoiot;

public interface MessageListener {
    void onMessage(String message);
}
