/*
 * Reacts to connectivity broadcasts by reading the network type and description through HexCodec
 * and logging them on every broadcast. Only when the type differs from the one seen last does it
 * copy the type into the shared TrackerApplication fields, call updateIgnitionStatus, and start
 * MyService with OPTION set to NETWORK_CONNECTED or NETWORK_DISCONNECTED. The static lastState is
 * shared by every instance of the receiver, so repeated broadcasts of the same type are logged but
 * otherwise dropped.
 */
package com.syrevel.gtracegoiot;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Handler;
import android.text.TextUtils;

public class ConnReceiver extends BroadcastReceiver {

	private final boolean connected = false;
	private final boolean wasConnected = false;
	private boolean enabled = true;
	private Context context;
	
	private static int lastState = -1;  // cached state to discard bulk notification of same state
	
    private Handler handler = null;
    
	private void reportError(String aMessage) {
		postLog(handler, aMessage, 0);
	}
	
	final void logEvent(String aMessage, int level) {
	}

	public void postLog(Handler handler, String msg, int level) {
		if (handler != null) {
			handler.post(new ReceiverTask(this, msg, level));
		}
	}	
	
	@Override
	@SuppressLint("NewApi")
	public void onReceive(Context mcontext, Intent intent) {

		handler = new Handler();

		context = mcontext;

		try {

   	     	String action = "";

        	ConnectivityManager connMgr = (ConnectivityManager) this.context.getSystemService(Context.CONNECTIVITY_SERVICE);
   	     	
   	     	if(intent !=null) {
   	     		action = intent.getAction();
   	     	}

   	     	// A type above zero counts as connected, and zero or below counts as no network at
   	     	// all.
   	     	Integer currentType = HexCodec.getConnectionType(connMgr);
  	     	String state = HexCodec.getConnectionDescription(connMgr);
   	     	String connStatus = "NETWORK_DISCONNECTED";

            if (currentType > 0) {
                connStatus = "NETWORK_CONNECTED";
            }
            
            reportError("ConnReceiver: " + action + " - " + connStatus + " - " + "Connection Status: " + state);

			HexCodec.getBatteryInfo(this.context);

			// Act only if the network type has changed
			if(currentType != lastState) {

				TrackerApplication.connectionType = currentType;

				// Connected
				if (currentType > 0) {

					// A positive type other than TYPE_WIFI or TYPE_MOBILE updates connectionType
					// but leaves both flags as they were.
					if (currentType == HexCodec.TYPE_WIFI) {
						// WiFi
						TrackerApplication.wifiConnected = true;
						TrackerApplication.mobileConnected = false;
					} else {
						if(currentType == HexCodec.TYPE_MOBILE) {
							// Mobile
							TrackerApplication.wifiConnected = false;
							TrackerApplication.mobileConnected = true;
						}
					}

				}

				//NO CONNECTION AT ALL
				if (currentType <= 0) {
					// NO CONNECTION
					TrackerApplication.wifiConnected = false;
					TrackerApplication.mobileConnected = false;
				}

				// Runs after the flags are set, so updateIgnitionStatus sees the new connection
				// state.
				TrackerApplication.updateIgnitionStatus(this.context, "ConnReceiver");

				Intent myIntent = new Intent(this.context.getApplicationContext(), MyService.class);

				if (!TextUtils.isEmpty(connStatus) && myIntent != null) {

					myIntent.putExtra("OPTION", connStatus);

					if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
						//start your service as Foreground service
						this.context.startForegroundService(myIntent);
					} else {
						//start your service as simple service
						this.context.startService(myIntent);
					}

				}
			}
			
			// Updated only after the service start, so if anything above throws, lastState keeps
			// its old value and the next broadcast of the same type is processed again.
			if (currentType != lastState) lastState = currentType;
            
		} catch(Exception ex) {
		reportError("ConnReceiver: FAULT!!! " + ex.getMessage());
		}

	}

}
