/*
 * Shows MyService's link events as toasts on the OBD dashboard. MyService.handleLinkMessage
 * re-posts codes 1002, 1003, 1005 and 1007 here, carrying the device name or the text as obj. A
 * toast appears only while TrackerApplication.running is set.
 */
package com.syrevel.gtracegoiot;

import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Built with no Looper argument, so it binds to the looper of the thread that creates it, which
 * must have one; messages are handled on that thread.
 */
class LinkEventHandler extends Handler
{
    final ActivityOBDDashboard activity;
    
    LinkEventHandler(ActivityOBDDashboard activity) {
        this.activity = activity;
    }
    
    /**
     * Shows a connection status toast for codes 1002, 1003 and 1005, but only while
     * TrackerApplication.running is set. Message obj must be a String, or the cast throws. Other
     * codes are ignored.
     */
    public void handleMessage(Message message) {
        // Returning inside a case ends the call the same way breaking out of it does, since
        // nothing follows the switch.
        switch (message.what) {
            case 1003: {
                final String deviceName = (String)message.obj;
                if (TrackerApplication.running) {
                    Toast.makeText(this.activity, "*ERRO* conexão com dispositivo \"" + deviceName + "\"", Toast.LENGTH_SHORT).show();
                    return;
                }
                break;
            }
            case 1002: {
                final String deviceName = (String)message.obj;
                if (TrackerApplication.running) {
                    Toast.makeText(this.activity, "Sucesso conexão com dispositivo \"" + deviceName + "\"", Toast.LENGTH_SHORT).show();
                    return;
                }
                break;
            }
            case 1005: {
                final String deviceName = (String)message.obj;
                if (TrackerApplication.running) {
                    Toast.makeText(this.activity, "Dispositivo não pareado \"" + deviceName + "\"", Toast.LENGTH_SHORT).show();
                    return;
                }
                break;
            }
            case 1007: {
                final String text = (String)message.obj;
                SimpleDateFormat format = new SimpleDateFormat("dd/MM/yyyy (HH:mm:ss) ");
                // The timestamped text is built but not used
                new StringBuilder(String.valueOf(format.format(new Date()))).append("\n").append(text).toString();
                return;
            }
        }
    }
}
