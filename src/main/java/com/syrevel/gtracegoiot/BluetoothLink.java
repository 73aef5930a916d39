/*
 * Manages Bluetooth links to configured vehicle devices through one shared instance. The
 * constructor loads alert limits and up to seven device configs from shared preferences, then
 * takes the default adapter. Bonded devices are cached in a list, and each config is matched
 * against them by case-insensitive name containment. tryToConnectConfiguredDevices walks that list
 * with pairedIndex as a cursor and starts at most one BluetoothConnectionThread per call through
 * startCommunication; write sends bytes over an open thread or starts a new one from the matching
 * config. start() should run first, so that run() has built the internal handler passed to each
 * connection thread; until then that handler is null.
 */
package com.syrevel.gtracegoiot;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Set;
import java.util.Timer;

/**
 * Implements Runnable so that start() can hand this instance to the looper thread, where run()
 * builds the internal handler.
 */
public class BluetoothLink implements Runnable {
	// indicates debuglog status
	static boolean debugLog = false;
	private boolean started = false;
	/**
	 * Static and replaced by getInstance whenever a non-null handler is passed, so the most recent
	 * caller receives the 1005 and 1007 messages. It may be null, and every send checks for that.
	 */
	public static Handler callerHandler = null;
	/**
	 * Made once by start(); its looper is copied into the looper field.
	 */
	LooperThread thread = null;
	/**
	 * Built in run() and passed to each new BluetoothConnectionThread, so it is passed as null if
	 * run() has not executed yet.
	 */
	public Handler handler = null;
	public Looper looper = null;
	/**
	 * Null on hardware without Bluetooth, which is why nearly every method checks for null first.
	 */
	private BluetoothAdapter adapter = null;
	Context context = null;
	private SharedPreferences prefs = null;
	private static BluetoothLink instance = null;
	/**
	 * True while a connection sweep is in progress. initiateConnectionAttempts sets it, and
	 * tryToConnectConfiguredDevices clears it when the sweep ends, as does disableAdapter. While
	 * it is set, initiateConnectionAttempts refuses to start another sweep.
	 */
	boolean running = false;
	private boolean enableAllowed = true;
	boolean busy = false;
	/**
	 * Cursor into pairedDevices for the sweep. Each tryToConnectConfiguredDevices call resumes
	 * here, and it returns to 0 when the sweep ends or the adapter is disabled.
	 */
	private int pairedIndex = 0;
	private Timer timer = null;
	public int retries = 2;
	public boolean adapterReady = false;
	/**
	 * configCount and pairedCount mirror list sizes after loading. verifiedCount is set by
	 * verifyConfiguredAndPairedDevices, and connectionCount is updated when connections are
	 * started or stopped.
	 */
	public int configCount = 0;
	public int pairedCount = 0;
	public int verifiedCount = 0;
	public int connectionCount = 0;
	/**
	 * Created with a reference back to this instance; nothing in this class registers it.
	 */
	public BroadcastReceiver receiver = new BluetoothBroadcastReceiver(this);
	/**
	 * BluetoothDeviceConfig entries in bt_devN slot order, with empty slots skipped; loadConfig
	 * rebuilds the list.
	 */
	private ArrayList configs;
	ArrayList deviceList;
	/**
	 * Snapshot of bonded devices taken by loadPairedDevices. getPairedDeviceByName reloads it when
	 * it is empty, and unpairDevices clears it.
	 */
	private ArrayList pairedDevices;
	/**
	 * Every started BluetoothConnectionThread. Being private, it loses entries only through
	 * stopCommunication, so threads that ended stay listed until that runs.
	 */
	private ArrayList connectionThreads;

	/**
	 * Private, so instances come only from getInstance. The lists are created before loadConfig,
	 * which clears and fills configs. A non-numeric alert setting in preferences makes
	 * Double.parseDouble throw here, which fails construction.
	 */
	private BluetoothLink(Context context1, Handler handler1, String s) {
		context = context1;
		callerHandler = handler1;
		if (debugLog) {
			FileLogger.writeLog('d', "BluetoothMan",
					(new StringBuilder("BluetoothMan::Creating:: Caller By: ")).append(s).toString());
			if (context == null)
				FileLogger.writeLog('d', "BluetoothMan",
						"BluetoothMan::Creating: [ATTENTION] Context IS NULL!!!");
			if (callerHandler == null)
				FileLogger.writeLog('d', "BluetoothMan",
						"BluetoothMan::Creating: [ATTENTION] CallerHandler IS NULL!!!");
		}
		configs = new ArrayList();
		deviceList = new ArrayList();
		pairedDevices = new ArrayList();
		connectionThreads = new ArrayList();
		loadConfig();
		// adapter is still null here, so the default adapter is always fetched; adapterReady then
		// records whether the device has Bluetooth at all.
		if (adapter == null)
			adapter = BluetoothAdapter.getDefaultAdapter();
		if (adapter != null)
			adapterReady = true;
	}

	/**
	 * Builds the instance on the first call only. Later calls ignore the context and the caller
	 * tag, and only swap in a non-null handler as callerHandler.
	 */
	public static BluetoothLink getInstance(Context context1, Handler handler, String s) {
		if (instance == null)
			instance = new BluetoothLink(context1, handler, s);
        else {
        	if (handler != null)
        		callerHandler = handler;
		        if (debugLog)
		            FileLogger.writeLog('d', "BluetoothMan", "BluetoothMan::getInstance: BluetoothManRun ALREADY CREATED!!!");
        }
	    return instance;
	}
	
	/**
	 * Returns the first cached bonded device whose name contains s, ignoring case; for example,
	 * query "obd" matches "OBDII". An empty cache is reloaded from the adapter first, and devices
	 * with an empty name are skipped. When none matches, callerHandler gets message 1005 with the
	 * query and null is returned.
	 */
	private BluetoothDevice getPairedDeviceByName(String s) {
		boolean b = false;
		BluetoothDevice retDevice = null;
		if (pairedDevices != null) {
			if (pairedDevices.isEmpty())
				loadPairedDevices();
			for (Iterator it = pairedDevices.iterator(); it.hasNext();) {
				retDevice = (BluetoothDevice) it.next();
				String s1 = retDevice.getName();
				if (!TextUtils.isEmpty(s1) && s1.toUpperCase().contains(s.toUpperCase())) {
					if (debugLog) {
						FileLogger.writeLog('d', "BluetoothMan", new StringBuilder("BluetoothMan::getPairedBTDeviceByName:paired: ").append(s1).append("/").append(s).toString());
					}
					b = true;
					break;
				}
			}			
		}
		// After a full scan without a match, the loop leaves the last device examined in
		// retDevice, so it must be nulled here.
		if (!b) {
			retDevice = null;
			if (callerHandler != null)
				callerHandler.obtainMessage(1005, s).sendToTarget();
			if (debugLog)
				FileLogger.writeLog('d', "BluetoothMan", (new StringBuilder("BluetoothMan::getPairedBTDeviceByName: NOT PAIRED: ")).append(s).toString());
		}
		return retDevice;
	}

	/**
	 * Either argument may be empty: an empty name lets only the protocol test match, and the
	 * reverse. Example: a config named "OBD" with protocol "ELM" matches findConfig("OBDII-01",
	 * "") by name and findConfig("", "ELM327") by protocol.
	 */
	final BluetoothDeviceConfig findConfig(String s, String s1) {
		boolean b = false;
		BluetoothDeviceConfig ret = null;
		if (configs != null) {
			// Scans from the last slot back, so when several configs match, the highest-numbered
			// bt_devN slot wins. A config matches when the given name contains its stored name, or
			// the given protocol contains its stored, non-empty protocol, ignoring case. This is
			// the reverse of getPairedDeviceByName, where the device name must contain the query.
			for (int i = configs.size() - 1; i >= 0; i--) {
				ret = (BluetoothDeviceConfig) configs.get(i);
				if (ret != null) {
					String configName = ret.name;
					String configProtocol = ret.protocol;
					if ((!TextUtils.isEmpty(s) && s.toUpperCase().contains(configName.toUpperCase())) || (!TextUtils.isEmpty(s1) && !TextUtils.isEmpty(configProtocol) && s1.toUpperCase().contains(configProtocol.toUpperCase()))) {
						b = true;
						break;
					}
				}
			}
		}
		// As in getPairedDeviceByName, ret holds the last entry examined after a full scan, so it
		// is cleared when nothing matched.
		if (!b)
			ret = null;
		return ret;
	}

	/**
	 * Returns the first listed thread, in start order, whose device name or device id contains s,
	 * or whose device type contains s1, ignoring case; an empty s or s1 skips its tests. Returns
	 * null while the adapter is off or discovering, so write then takes its reconnect path.
	 */
	private BluetoothConnectionThread findConnection(String s, String s1) {
		BluetoothConnectionThread retBTCT = null;

		if (adapter != null && adapter.isEnabled() && !adapter.isDiscovering() && connectionThreads != null) {
			int i = connectionThreads.size();
			if (debugLog)
				FileLogger.writeLog('i',
						"BluetoothMan",
						(new StringBuilder("BluetoothMan::getBTDeviceConnection: Connections Threads: ")).append(String.valueOf(i)).toString());
			for (int j = 0; j <= i - 1; j++) {
				BluetoothConnectionThread connection = (BluetoothConnectionThread) connectionThreads.get(j);
				if (connection != null) {

					String s2 = connection.getDeviceName();
					String s3 = connection.getDeviceId();
					String s4 = connection.getDeviceType();
					if ((!TextUtils.isEmpty(s) && s2.toUpperCase().contains(s.toUpperCase())) ||
							(!TextUtils.isEmpty(s) && s3.toUpperCase().contains(s.toUpperCase())) ||
							(!TextUtils.isEmpty(s1) && s4.toUpperCase().contains(s1.toUpperCase()))) {
						retBTCT = connection;
						break;
					}

				}
			}
		}
		return retBTCT;
	}

	/**
	 * Copies the adapter's bonded set into pairedDevices and sets pairedCount. The list is cleared
	 * and refilled only when at least one device is bonded. With the adapter off or missing, only
	 * pairedCount is reset to 0, and exceptions from the adapter are swallowed.
	 */
	final void loadPairedDevices() {
		pairedCount = 0;
		if (adapter != null) {
			if (adapter.isEnabled()) {
			    try {
			    	Set pieDevices = adapter.getBondedDevices();
			        pairedCount = pieDevices.size();
			        if (pairedCount > 0) {
			        	if (pairedDevices != null)
			        		pairedDevices.clear();
			            for (Iterator ibd = pieDevices.iterator(); ibd.hasNext();) {
				            BluetoothDevice ibd2 = (BluetoothDevice)ibd.next();
				            pairedDevices.add(ibd2);
			            }
				}
			    } catch (Exception _ex) { }
			} else if (debugLog)
    			FileLogger.writeLog('e', "BluetoothMan", "BluetoothMan::loadPairedBTDevices: ADAPTER IS DISABLED!");
		} else if (debugLog)
    		FileLogger.writeLog('e', "BluetoothMan", "BluetoothMan::loadPairedBTDevices: ADAPTER IS UNDEFINED!");
	}

	/**
	 * Creates and starts the looper thread on the first call and stores its looper. Every call
	 * then passes this Runnable to postTask, but run() builds the internal handler only once, so
	 * repeated calls create no second handler.
	 */
	public void start() {
	        // Initialize looper 
	        if (thread == null) {
		    thread = new LooperThread();
		    if (thread != null) {
			if (debugLog)
                            FileLogger.writeLog('i', "BluetoothMan", "BluetoothMan::start: Thread Started... ");
			thread.start();
		        try {
	                    // Waits for a permit on the thread's readySemaphore before reading
	                    // currentLooper(). If the wait throws, looper stays null and run() then
	                    // builds no handler.
	                    thread.readySemaphore.acquire();
	                    setLooper(thread.currentLooper());
	                } catch (Exception e) {
	                }
		    }
		    else if (debugLog)
                        FileLogger.writeLog('e', "BluetoothMan", "BluetoothMan::start: Thread NULL!");
	        }
	    	if (thread != null)
	        	thread.postTask(this);
	}

	/**
	 * A null looper leaves the previous one in place.
	 */
	public void setLooper(Looper looper1) {
		if (looper1 != null)
			looper = looper1;
	}

	/**
	 * Removes bonds for cached devices whose name contains s, or for all cached devices when s is
	 * empty. removeBond is not in the public SDK, so it is looked up by reflection. A failed
	 * removal is ignored for that device; afterwards the cache is cleared and pairedCount set to
	 * 0, so the next lookup reloads from the adapter.
	 */
	public void unpairDevices(String s) {
		if (pairedDevices != null)
		    try {
			for (Iterator ib = pairedDevices.iterator(); ib.hasNext();) {
			    BluetoothDevice bd = (BluetoothDevice)ib.next();
			    if (bd != null) {
			        String name = bd.getName();
	                        if (TextUtils.isEmpty(s) || (!TextUtils.isEmpty(s) && name.toUpperCase().contains(s.toUpperCase())))
	                        	try {
		                            Method um = bd.getClass().getMethod("removeBond", (Class[])null);
		                            um.invoke(bd, (Object[])null);
					} catch (Exception _ex) {}
			    }
			}
			pairedDevices.clear();
		    } catch (Exception _ex) { }
		pairedCount = 0;
	}

	/**
	 * Starts a new BluetoothConnectionThread for bd, passing s, s1, b, i and ba through unchanged,
	 * and returns true only when a thread was started. It returns false with nothing done when the
	 * adapter is off, bd is null, another thread is still connecting, or a listed thread matching
	 * bd's name is already connected. Synchronized, so the connecting check and the add happen as
	 * one step against other callers of this method.
	 */
	public synchronized boolean startCommunication(BluetoothDevice bd, String s, String s1, Boolean b, int i, byte[] ba) {
		boolean ret = false;

		if (adapter != null && adapter.isEnabled()) {
			if (bd != null) {
	            String device = bd.getName();
		    // Only one connection attempt is allowed at a time. Any listed thread still connecting
		    // (isConnecting) blocks a new one, and the method then returns false.
		    if (countActiveConnections() <= 0) {
			if (TextUtils.isEmpty(s1) && debugLog)
			    FileLogger.writeLog('e', "BluetoothMan", new StringBuilder("BluetoothMan::startBTDeviceCommunication: DEVICE [").append(device ).append("] *WITHOUT PROTOCOL*!!!").toString());
			// Matches bd's name against the names and ids of listed threads. A matching thread
			// that is not connected does not block a new one, and its old entry stays in the list.
			BluetoothConnectionThread deviceConn = findConnection(device, "");
			if (deviceConn == null || !deviceConn.isConnected()) {
				if (debugLog)
					FileLogger.writeLog('i', "BluetoothMan", new StringBuilder("BluetoothMan::startBTDeviceCommunication: NEW THREAD CONNECTION STARTED WITH [").append(device ).append("]").toString());
				BluetoothConnectionThread newDeviceConnThread = new BluetoothConnectionThread( handler, context, bd, s, s1, b, i, ba);
				if (newDeviceConnThread != null) {
					// connectionCount follows the list size, which includes threads that have
					// since ended.
					connectionThreads.add(newDeviceConnThread);
					connectionCount = connectionThreads.size();
					newDeviceConnThread.start();
					ret = true;
				}
			} else if (debugLog)
				FileLogger.writeLog('i', "BluetoothMan", new StringBuilder("BluetoothMan::startBTDeviceCommunication: [").append(device ).append("] DEVICE ALREADY CONNECTED!!!").toString());
		    } else if (debugLog)
			FileLogger.writeLog('e', "BluetoothMan", "BluetoothMan::startBTDeviceCommunication: WAITING FOR CONNECTION RESPONSE!!!");
	        } else if (debugLog) {
	        	if (callerHandler != null)
                    callerHandler.obtainMessage(1007, "[" + s + "] FAIL! NOT PAIRED!").sendToTarget();
                    FileLogger.writeLog('e', "BluetoothMan", new StringBuilder("BluetoothMan::startBTDeviceCommunication: DEVICE [").append(s).append("] NOT PAIRED!").toString());
		}
	    }
	    return ret;
	}

	/**
	 * True when findConfig matches either the name or the protocol.
	 */
	public boolean hasConfig(String s, String s1) {
		boolean b = false;

		if (configs != null)
	            b = findConfig(s, s1) != null;
	    	return b;
	}

	/**
	 * Sends ba over an open connection found by s or s1 and returns true only when sendBytes
	 * succeeded. If the connection is still connecting, is not reading, does not exist, or the
	 * send fails, the data is not queued. The method instead looks up a config, may start a new
	 * connection, and returns false, so the caller must send again later. A null ba returns false
	 * at once, and any exception also yields false.
	 */
	public boolean write(String s, String s1, byte[] ba) {
		boolean b = false;

		if (ba == null) {
			if (debugLog) {
				if (callerHandler != null)
		        	callerHandler.obtainMessage(1007, "NO DATA TO SEND!!!").sendToTarget();
		    		FileLogger.writeLog('e', "BluetoothMan", "BluetoothMan::write: NO DATA TO SEND!");
			}
		} else if (adapter != null && adapter.isEnabled()) {
	        	try {
		    		BluetoothConnectionThread connThread = findConnection(s, s1);
				if (connThread != null) {
					// continue with the name and protocol of the open connection
					s = connThread.getDeviceName();
					s1 = connThread.getDeviceType();
					if (connThread.isConnecting()) {
						if (debugLog)
							FileLogger.writeLog('e', "BluetoothMan", new StringBuilder("BluetoothMan::write: ").append(s).append(" IS CONNECTING...").toString());
					} else if (connThread.isReading()) {
                        if (debugLog)
                            FileLogger.writeLog('i', "BluetoothMan", new StringBuilder("BluetoothMan::write: ").append(s).append(" IS RUNNING...").toString());
                        // A failed send tears the connection down by name, which frees the way for
                        // the code below to start a fresh connection in the same call.
                        if (connThread.sendBytes(ba)) {
                            b = true;
                            if (debugLog)
                                FileLogger.writeLog('i', "BluetoothMan",
                                        new StringBuilder("BluetoothMan::write: Sent data to ").append(s).toString());
                        } else {
                            if (debugLog)
                                FileLogger.writeLog('e', "BluetoothMan",
                                        new StringBuilder("BluetoothMan::write: Can't send data to ").append(s).toString());
                            stopCommunication(s, "WRITING ERROR...");
                        }
					}
				}
				// Reconnect path. Example: with no open link, write("", "ELM327", data) and a
				// config named "OBD" with protocol "ELM" makes findConfig match on protocol.
				// device then falls back to "OBD", the paired device whose name contains it is
				// looked up, and startCommunication runs with b true, i 1 and no initial data.
				if (!b) {
					String device = s;
					BluetoothDeviceConfig info = findConfig(device, s1);
					if (info != null) {
						String configName = info.name;
						String configProtocol = info.protocol;
						if (TextUtils.isEmpty(device))
							device = configName;
						BluetoothDevice deviceToConnect = getPairedDeviceByName(device);
						if (deviceToConnect != null)
							startCommunication(deviceToConnect, configName, configProtocol, true, 1, null);
					}
					if (debugLog)
						FileLogger.writeLog('e', "BluetoothMan", "BluetoothMan::write: TRY TO (RE)CONNECT, CONFIG NOT FOUND: " + device);
				}
			} catch (Exception exception1) {
				b = false;
			}
		} else if (debugLog)
			FileLogger.writeLog('e', "BluetoothMan", "BluetoothMan::write: ADAPTER UNAVAILABLE!");
	    return b;
	}

	/**
	 * Starts a sweep over paired devices unless one is already running; s is only used in the log.
	 * It sets running and makes the first tryToConnectConfiguredDevices step; further steps come
	 * from later calls to that method, and running stays true until a step ends the sweep. It does
	 * nothing when the adapter is missing, off or discovering.
	 */
	public synchronized void initiateConnectionAttempts( String s) {
		if (debugLog)
			FileLogger.writeLog('d', "BluetoothMan", new StringBuilder("BluetoothMan::initiateConnectionAttemptWithConfiguredAndPairedBTDevices: By Caller: ").append(s).append(" / getAllPairedBTDevices: ").append(describePairedDevices()).toString());
		if (adapter != null && adapter.isEnabled() && !adapter.isDiscovering()) {
			if (!running) {
				if (debugLog)
					FileLogger.writeLog('d', "BluetoothMan", "BluetoothMan::initiateConnectionAttemptWithConfiguredAndPairedBTDevices: STARTING...");
				running = true;
				tryToConnectConfiguredDevices();
			} else if (debugLog)
				FileLogger.writeLog('e', "BluetoothMan", "BluetoothMan::initiateConnectionAttemptWithConfiguredAndPairedBTDevices: *ERROR* ALREADY RUNNING!!!");
		} else if (debugLog)
			if (adapter == null)
				FileLogger.writeLog('e', "BluetoothMan", "BluetoothMan::initiateConnectionAttemptWithConfiguredAndPairedBTDevices: *ERROR* BTADAPTER NULL!!!");
			else if (!adapter.isEnabled())
				FileLogger.writeLog('e', "BluetoothMan", "BluetoothMan::initiateConnectionAttemptWithConfiguredAndPairedBTDevices: *ERROR* BTADAPTER DISABLE!!!");
			else if (adapter.isDiscovering())
				FileLogger.writeLog('e', "BluetoothMan", "BluetoothMan::initiateConnectionAttemptWithConfiguredAndPairedBTDevices: *ERROR* BLUETOOTH DISCOVERING!!!");
		        else if (!TrackerApplication.bluetoothOn)
			        FileLogger.writeLog('e', "BluetoothMan", "BluetoothMan::initiateConnectionAttemptWithConfiguredAndPairedBTDevices: *ERROR* BLUETOOTH STATUS OFF!!!");
	}

	/**
	 * Cancels, interrupts and removes listed threads whose device name contains s. An empty s
	 * matches every thread, while a non-empty s stops only the first match found from the end of
	 * the list. s1 is a reason text placed in the cancel message. Threads already canceled are
	 * only removed, and connectionCount is refreshed afterwards.
	 */
	public synchronized void stopCommunication( String s, String s1) {
		boolean b = false;

		if (connectionThreads != null) 
		    try {
			int i = connectionThreads.size();
			if (debugLog) {
				String s2 = (new StringBuilder("BluetoothMan::Stopping BTDevice: ")).append(s ).append(" - ").append(s1).append(" - Total Opened Threads: ").append(String.valueOf(i)).toString();
				if (callerHandler != null)
					callerHandler.obtainMessage(1007, s2).sendToTarget();
				FileLogger.writeLog('i', "BluetoothMan", (new StringBuilder(
						"BluetoothMan::stopBTDeviceCommunication: "))
						.append(s2).toString());
			}
			// Walking backwards lets remove(j) run inside the loop without shifting entries not
			// yet visited.
			for (int j = i - 1; j >= 0; j--) {
				BluetoothConnectionThread connectionThread = (BluetoothConnectionThread) connectionThreads.get(j);
				if (connectionThread != null) {
					String s3 = connectionThread.getDeviceName();
					if (TextUtils.isEmpty(s) || (!TextUtils.isEmpty(s) && s3.toUpperCase().contains(s.toUpperCase()))) {
						b = true;
						if (connectionThread != null && !connectionThread.isCanceled()) {
		                    try {
		                        connectionThread.cancel((new StringBuilder("STOP BT DEVICE: ")).append(s1).toString());
		                    } catch (Exception exception) {
		                    }
		                    try {
		                        connectionThread.interrupt();
		                    } catch (Exception _ex) {
		                    }
		                }
		                try {
		                    connectionThreads.remove(j);
		                } catch (Exception _ex) {
		                }
		                // With a name given, only one thread is stopped; the empty-name case used
		                // by disableAdapter keeps going and stops them all.
		                if (!TextUtils.isEmpty(s)) break;
			            }
			        }
			    }
			    connectionCount = connectionThreads.size();
			} catch (Exception _ex) { }
    		if (!b && debugLog)
			FileLogger.writeLog('e', "BluetoothMan", (new StringBuilder("BluetoothMan::stopBTDeviceCommunication: NO DEVICE FOUND: ")).append(s).toString());
	}

	public boolean isAdapterEnabled() {
		return adapter != null ? adapter.isEnabled() : false;
	}

	/**
	 * Turns the adapter on only when at least one device config is loaded, the adapter is off and
	 * not discovering, and enableAllowed is set; otherwise nothing happens. adapter.enable() only
	 * starts the switch, so isEnabled() may still be false right after it.
	 */
	public void enableAdapter() {
		if (adapter != null && configCount > 0) {
			if (!adapter.isEnabled()) {
				if (!adapter.isDiscovering()) {
					if (enableAllowed)
						adapter.enable();
				} else if (debugLog)
					FileLogger.writeLog('d', "BluetoothMan", "BluetoothMan::enableBluetoothAdapter: Not be able because IS DISCOVERING...");
			} else if (debugLog)
				FileLogger.writeLog('d', "BluetoothMan", "BluetoothMan::enableBluetoothAdapter: Not be able because IS ALREADY ENABLED...");
		}
	}

	/**
	 * Ends any sweep, marks Bluetooth off in TrackerApplication, refreshes ignition status and
	 * stops every connection, even when the adapter is already off or missing. Only if the adapter
	 * was on does it then reset trip data, cancel discovery and disable the adapter.
	 */
	public void disableAdapter() {
		pairedIndex = 0;
		running = false;
		TrackerApplication.bluetoothOn = false;
		TrackerApplication.updateIgnitionStatus(context, "BluetoothMan/disableBluetoothAdapter");

		if (debugLog)
			FileLogger.writeLog('d', "BluetoothMan", "BluetoothMan::disableBluetoothAdapter");
		stopCommunication("", "DISABLE BLUETOOTH ADAPTER");
		if (adapter != null && adapter.isEnabled()) {
                	VehicleState.resetTripData();
		    try {
		        if (adapter.isDiscovering())
		            adapter.cancelDiscovery();
		        adapter.disable();
		    } catch (Exception _ex) { }
		}
	}

	/**
	 * The finally block makes enableAdapter run even if disabling throws. enableAdapter still
	 * applies its own checks, so with no configs the adapter stays off.
	 */
	public void restartAdapter() {
		try {
			disableAdapter();
		} finally {
			enableAdapter();
		}
	}

	/**
	 * While discovery runs, findConnection, countActiveConnections, sweeps and describeConnections
	 * all treat the adapter as unavailable.
	 */
	public void startDiscovery() {
		if (debugLog)
			FileLogger.writeLog('d', "BluetoothMan", "BluetoothMan::startDiscovery");
		if (adapter != null && !adapter.isDiscovering())
			adapter.startDiscovery();
	}

	public void cancelDiscovery() {
		if (debugLog)
			FileLogger.writeLog('d', "BluetoothMan", "BluetoothMan::cancelDiscovery");
		if (adapter != null && adapter.isDiscovering())
			adapter.cancelDiscovery();
	}

	/**
	 * Reloads everything from the private preferences file into TrackerApplication statics: alert
	 * limits, stored as strings and parsed with Double.parseDouble, and beep settings, stored as
	 * ints. Then up to seven device configs follow. A stored limit that is not a number throws
	 * NumberFormatException before the device configs are rebuilt, which leaves configs empty. It
	 * reads through context, so it needs a non-null context from the first getInstance call.
	 */
	public void loadConfig() {
		if (configs != null)
			configs.clear();
		prefs = context.getSharedPreferences("com.syrevel.gtracegoiot.prefs", Context.MODE_PRIVATE);

		TrackerApplication.canOdometer = Double.parseDouble(prefs.getString("can_hodometer", "0"));
		TrackerApplication.canSecondsMeter = Double.parseDouble(prefs.getString("can_secmeter", "0"));
		TrackerApplication.ignitionVoltage = Double.parseDouble(prefs.getString("ign_obd_voltage", "12.8"));
		TrackerApplication.speedAlertLimit = Double.parseDouble(prefs.getString("max_speed", "110"));
		TrackerApplication.speedAlertBeep = prefs.getInt("max_speed_beep", 0);
		TrackerApplication.speedAlertBeepVolume = prefs.getInt("max_speed_beep_volume", 100);
		TrackerApplication.speedAlertBeepTimes = prefs.getInt("max_speed_beep_times", 2);
		TrackerApplication.speedAlertBeepDuration = prefs.getInt("max_speed_beep_duration", 2500);
		TrackerApplication.driveAlertLimit = Double.parseDouble(prefs.getString("max_dir", "240"));
		TrackerApplication.driveAlertBeep = prefs.getInt("max_dir_beep", 0);
		TrackerApplication.driveAlertBeepVolume = prefs.getInt("max_dir_beep_volume", 100);
		TrackerApplication.driveAlertBeepTimes = prefs.getInt("max_dir_beep_times", 2);
		TrackerApplication.driveAlertBeepDuration = prefs.getInt("max_dir_beep_duration", 2500);
		TrackerApplication.stopAlertLimit = Double.parseDouble(prefs.getString("max_stop", "10"));
		TrackerApplication.stopAlertBeep = prefs.getInt("max_stop_beep", 0);
		TrackerApplication.stopAlertBeepVolume = prefs.getInt("max_stop_beep_volume", 100);
		TrackerApplication.stopAlertBeepTimes = prefs.getInt("max_stop_beep_times", 2);
		TrackerApplication.stopAlertBeepDuration = prefs.getInt("max_stop_beep_duration", 2500);
		TrackerApplication.rpmAlertLimit = Double.parseDouble(prefs.getString("max_rpm", "4000"));
		TrackerApplication.rpmAlertBeep = prefs.getInt("max_rpm_beep", 0);
		TrackerApplication.rpmAlertBeepVolume = prefs.getInt("max_rpm_beep_volume", 100);
		TrackerApplication.rpmAlertBeepTimes = prefs.getInt("max_rpm_beep_times", 2);
		TrackerApplication.rpmAlertBeepDuration = prefs.getInt("max_rpm_beep_duration", 2500);
		TrackerApplication.batteryAlertMin = Double.parseDouble(prefs.getString("max_bat1", "11.0"));
		TrackerApplication.batteryAlertMax = Double.parseDouble(prefs.getString("max_bat2", "14.5"));
		TrackerApplication.batteryAlertBeep = prefs.getInt("max_bat_beep", 0);
		TrackerApplication.batteryAlertBeepVolume = prefs.getInt("max_bat_beep_volume", 100);
		TrackerApplication.batteryAlertBeepTimes = prefs.getInt("max_bat_beep_times", 2);
		TrackerApplication.batteryAlertBeepDuration = prefs.getInt("max_bat_beep_duration", 2500);
		TrackerApplication.tempAlertLimit = Double.parseDouble(prefs.getString("max_temp", "95"));
		TrackerApplication.tempAlertBeep = prefs.getInt("max_temp_beep", 0);
		TrackerApplication.tempAlertBeepVolume = prefs.getInt("max_temp_beep_volume", 100);
		TrackerApplication.tempAlertBeepTimes = prefs.getInt("max_temp_beep_times", 2);
		TrackerApplication.tempAlertBeepDuration = prefs.getInt("max_temp_beep_duration", 2500);
		if (debugLog)
			FileLogger.writeLog('d', "BluetoothMan", new StringBuilder("BluetoothMan::loadConfigBTDevices: ")
					.append(" / MaxSpeed: ").append(String.valueOf(TrackerApplication.speedAlertLimit))
					.append(" / MaxSpeedBeep: ").append(String.valueOf(TrackerApplication.speedAlertBeep))
					.append(" / MaxRPM: ").append(String.valueOf(TrackerApplication.rpmAlertLimit))
					.append(" / MaxRPMBeep: ").append(String.valueOf(TrackerApplication.rpmAlertBeep))
					.append(" / MaxDir: ").append(String.valueOf(TrackerApplication.driveAlertLimit))
					.append(" / MaxDirBeep: ").append(String.valueOf(TrackerApplication.driveAlertBeep))
					.append(" / MaxStop: ").append(String.valueOf(TrackerApplication.stopAlertLimit))
					.append(" / MaxStopBeep: ").append(String.valueOf(TrackerApplication.stopAlertBeep))
					.append(" / MaxBat1: ").append(String.valueOf(TrackerApplication.batteryAlertMin))
					.append(" / MaxBat2: ").append(String.valueOf(TrackerApplication.batteryAlertMax))
					.append(" / MaxBatBeep: ").append(String.valueOf(TrackerApplication.batteryAlertBeep))
					.append(" / MaxTemp: ").append(String.valueOf(TrackerApplication.tempAlertLimit))
					.append(" / MaxTempBeep: ").append(String.valueOf(TrackerApplication.tempAlertBeep))
					.toString());
		// Each bt_devN slot holds a name, PIN and protocol. A slot with an empty name is skipped
		// entirely, so list positions are not slot numbers. Example: with only slots 1 and 3 set,
		// there are two configs, slot 3 sits at index 1, and configCount is 2.
		String btDevice1Name = prefs.getString("bt_dev1_name", "");
		String btDevice1PIN = prefs.getString("bt_dev1_pin", "");
		String btDevice1Proto = prefs.getString("bt_dev1_proto", "");
		String btDevice2Name = prefs.getString("bt_dev2_name", "");
		String btDevice2PIN = prefs.getString("bt_dev2_pin", "");
		String btDevice2Proto = prefs.getString("bt_dev2_proto", "");
		String btDevice3Name = prefs.getString("bt_dev3_name", "");
		String btDevice3PIN = prefs.getString("bt_dev3_pin", "");
		String btDevice3Proto = prefs.getString("bt_dev3_proto", "");
		String btDevice4Name = prefs.getString("bt_dev4_name", "");
		String btDevice4PIN = prefs.getString("bt_dev4_pin", "");
		String btDevice4Proto = prefs.getString("bt_dev4_proto", "");
		String btDevice5Name = prefs.getString("bt_dev5_name", "");
		String btDevice5PIN = prefs.getString("bt_dev5_pin", "");
		String btDevice5Proto = prefs.getString("bt_dev5_proto", "");
		String btDevice6Name = prefs.getString("bt_dev6_name", "");
		String btDevice6PIN = prefs.getString("bt_dev6_pin", "");
		String btDevice6Proto = prefs.getString("bt_dev6_proto", "");
		String btDevice7Name = prefs.getString("bt_dev7_name", "");
		String btDevice7PIN = prefs.getString("bt_dev7_pin", "");
		String btDevice7Proto = prefs.getString("bt_dev7_proto", "");
		if (!TextUtils.isEmpty(btDevice1Name)) {
			// Name, PIN and protocol are kept as loaded, and every loaded config
			// starts enabled.
			BluetoothDeviceConfig deviceConfig1 = new BluetoothDeviceConfig();
			deviceConfig1.name = btDevice1Name;
			deviceConfig1.pin = btDevice1PIN;
			deviceConfig1.protocol = btDevice1Proto;
			deviceConfig1.enabled = true;
			configs.add(deviceConfig1);
		}
		if (!TextUtils.isEmpty(btDevice2Name)) {
			BluetoothDeviceConfig deviceConfig2 = new BluetoothDeviceConfig();
			deviceConfig2.name = btDevice2Name;
			deviceConfig2.pin = btDevice2PIN;
			deviceConfig2.protocol = btDevice2Proto;
			deviceConfig2.enabled = true;
			configs.add(deviceConfig2);
		}
		if (!TextUtils.isEmpty(btDevice3Name)) {
			BluetoothDeviceConfig deviceConfig3 = new BluetoothDeviceConfig();
			deviceConfig3.name = btDevice3Name;
			deviceConfig3.pin = btDevice3PIN;
			deviceConfig3.protocol = btDevice3Proto;
			deviceConfig3.enabled = true;
			configs.add(deviceConfig3);
		}
		if (!TextUtils.isEmpty(btDevice4Name)) {
			BluetoothDeviceConfig deviceConfig4 = new BluetoothDeviceConfig();
			deviceConfig4.name = btDevice4Name;
			deviceConfig4.pin = btDevice4PIN;
			deviceConfig4.protocol = btDevice4Proto;
			deviceConfig4.enabled = true;
			configs.add(deviceConfig4);
		}
		if (!TextUtils.isEmpty(btDevice5Name)) {
			BluetoothDeviceConfig deviceConfig5 = new BluetoothDeviceConfig();
			deviceConfig5.name = btDevice5Name;
			deviceConfig5.pin = btDevice5PIN;
			deviceConfig5.protocol = btDevice5Proto;
			deviceConfig5.enabled = true;
			configs.add(deviceConfig5);
		}
		if (!TextUtils.isEmpty(btDevice6Name)) {
			BluetoothDeviceConfig deviceConfig6 = new BluetoothDeviceConfig();
			deviceConfig6.name = btDevice6Name;
			deviceConfig6.pin = btDevice6PIN;
			deviceConfig6.protocol = btDevice6Proto;
			deviceConfig6.enabled = true;
			configs.add(deviceConfig6);
		}
		if (!TextUtils.isEmpty(btDevice7Name)) {
			BluetoothDeviceConfig deviceConfig7 = new BluetoothDeviceConfig();
			deviceConfig7.name = btDevice7Name;
			deviceConfig7.pin = btDevice7PIN;
			deviceConfig7.protocol = btDevice7Proto;
			deviceConfig7.enabled = true;
			configs.add(deviceConfig7);
		}
		// configCount gates enableAdapter: with zero configs the adapter is never enabled there.
		configCount = configs.size();
		if (debugLog)
			FileLogger.writeLog('d', "BluetoothMan",
					(new StringBuilder("BluetoothMan::loadConfigBTDevices: Bluetooth Devices Config List Size: ")).append(String.valueOf(configCount)).toString());
		for (Iterator iterator = configs.iterator(); iterator.hasNext();) {
			BluetoothDeviceConfig bluetoothDeviceConfig = (BluetoothDeviceConfig) iterator.next();
			// the PIN itself is never written to the log
			if (debugLog)
				FileLogger.writeLog('d', "BluetoothMan", new StringBuilder(
						"BluetoothMan::loadConfigBTDevices: BTDeviceConfig:").append("Name: ").
						append(bluetoothDeviceConfig.name).append(
						" / PIN: ").append(TextUtils.isEmpty(bluetoothDeviceConfig.pin) ? "" : "****").
						append(" / Proto: ").
						append(bluetoothDeviceConfig.protocol).toString());
		}
	}

	/**
	 * Builds a numbered list of cached paired names, such as "(1) OBDII; (2) Headset; ", or an
	 * empty string when the cache is empty; it does not reload the cache.
	 */
	public String describePairedDevices() {
		String s = "";
		if (pairedDevices != null) {
			int i = 0;
			for (Iterator iterator = pairedDevices.iterator(); iterator.hasNext();) {
				BluetoothDevice bluetoothDevice = (BluetoothDevice) iterator.next();
				i++;
				String s1 = bluetoothDevice.getName();
				s = (new StringBuilder(s)).append("(").
						append(String.valueOf(i)).append(") ").append(s1).append("; ").toString();
			}
		}
		return s;
	}

	/**
	 * Checks configs from the last slot back and returns true only when every config has a paired
	 * device whose name contains the config's name; verifiedCount gets the number found. Each miss
	 * also sends a 1005 message through getPairedDeviceByName. Example: three configs with two
	 * paired gives verifiedCount 2 and false. A null or empty configs list returns true.
	 */
	public boolean verifyConfiguredAndPairedDevices() {
		boolean b;
		verifiedCount = 0;
		if (configs != null) {
			b = true;
			for (int i = configs.size() - 1; i >= 0; i--) {
			boolean paired;
			BluetoothDeviceConfig bluetoothDeviceConfig = (BluetoothDeviceConfig) configs.get(i);
			if (bluetoothDeviceConfig != null) {
				String s = bluetoothDeviceConfig.name;
				BluetoothDevice device = getPairedDeviceByName(s);
				if (device != null) {
					if (debugLog)
						FileLogger.writeLog('d', "BluetoothMan", (new StringBuilder("BluetoothMan::verifyConfiguredAndPairedBTDevices: paired: ")).append(s).toString());
					verifiedCount++;
					paired = true;
				} else {
					paired = false;
					if (debugLog)
						FileLogger.writeLog('d', "BluetoothMan", (new StringBuilder("BluetoothMan::verifyConfiguredAndPairedBTDevices: NOT PAIRED: ")).append(s).toString());
				}
			} else {
				paired = false;
				if (debugLog)
					FileLogger.writeLog('d', "BluetoothMan",  "BluetoothMan::verifyConfiguredAndPairedBTDevices: CONFIG NOT FOUND!");
			}
			// Once any config is unpaired, b stays false for the rest of the loop, while the loop
			// still counts the others.
			b = !paired ? false : b;
		}
		return b;
	}
	return true;
	}

	/**
	 * Lists only connected threads, numbered from the end of the list, so the most recently added
	 * one is (1). Returns an empty string while the adapter is off or discovering.
	 */
	public String describeConnections() {
		String s = "";
		int i = 0;
		if (adapter != null && adapter.isEnabled() && !adapter.isDiscovering() && connectionThreads != null) {
			for (int j = connectionThreads.size() - 1; j >= 0; j--) {
				BluetoothConnectionThread connectionThread = (BluetoothConnectionThread) connectionThreads.get(j);
				if (connectionThread != null && connectionThread.isConnected()) {
					i++;
					String s1 = connectionThread.getDeviceName();
					s = (new StringBuilder(s)).append("(").
							append(String.valueOf(i)).append(") ").
							append(s1).append("; ").toString();
				}
			}
		}
		return s;
	}

	/**
	 * Counts threads whose isConnecting() is true, the state write() treats as still connecting.
	 * Returns 0 while the adapter is off or discovering.
	 */
	public synchronized int countActiveConnections() {
		int i = 0;
		// Shares the monitor with startCommunication and stopCommunication, so neither can change
		// the list during the count.
		if (adapter != null && adapter.isEnabled() && !adapter.isDiscovering() && connectionThreads != null) {
			for (int k1 = connectionThreads.size() - 1; k1 >= 0; k1--) {
				BluetoothConnectionThread bluetoothconnectionthread = (BluetoothConnectionThread) connectionThreads.get(k1);
				i = bluetoothconnectionthread != null && bluetoothconnectionthread.isConnecting() ? i + 1: i;
			}
		}
		return i;
	}

	/**
	 * Makes one step of the sweep. Starting at pairedIndex, it skips paired devices without an
	 * enabled matching config and calls startCommunication for the next one that has one, stopping
	 * after the first thread actually started. pairedIndex then points past that device, so the
	 * next call continues with the following one. The sweep ends, with pairedIndex back at 0 and
	 * running false, when the list is used up without a start, the adapter or lists are
	 * unavailable, or an exception occurs. While another thread is still connecting, the step does
	 * nothing and the sweep stays open.
	 */
	public synchronized void tryToConnectConfiguredDevices() {
		boolean b1;
		if ( adapter != null && adapter.isEnabled() && !adapter.isDiscovering() ) {
			b1 = false;
			if (debugLog)
				FileLogger.writeLog('d', "BluetoothMan",
						(new StringBuilder("BluetoothMan::tryToConnectConfiguredAndPairedBTDevices: INDEX (")).
						append(String.valueOf(pairedIndex)).append(")").toString());
			if (pairedDevices != null && configs != null) {
				if (countActiveConnections() <= 0) {
					try {
						int j = pairedDevices.size();
						if (debugLog)
							FileLogger.writeLog('d', "BluetoothMan", new StringBuilder("BluetoothMan::tryToConnectConfiguredAndPairedBTDevices: PairedDevicesList: (")
									.append(String.valueOf(j)).append(")").toString());
						boolean b2 = false;
						// Example: paired devices A (no config), B and C (both configured), index
						// 0. The first call skips A, starts B and leaves the index at 2. The
						// second call starts C, leaving 3. The third call finds 3 not below 3 and
						// ends the sweep. If B's start had returned false, the first call would
						// have gone on to C.
						if (!(pairedIndex < j)) {
							b1 = true;
						} else {
							while (!b2 && pairedIndex < j) {
								BluetoothDevice bd = (BluetoothDevice) pairedDevices.get(pairedIndex);
								if (bd != null) {
									// Matched by device name only, so a config applies when the
									// paired name contains the config's name.
									BluetoothDeviceConfig config = findConfig(bd.getName(),"");
									if (config != null && config.enabled) {
										if (debugLog) {
											if (callerHandler != null)
												callerHandler.obtainMessage(1007, new StringBuilder("Trying to connect to paired device... Name: ").append(config.name)
														.append(" / ID: ").append(String.valueOf(pairedIndex)).toString()).sendToTarget();
											FileLogger.writeLog('d', "BluetoothMan",
													(new StringBuilder("BluetoothMan::tryToConnectConfiguredAndPairedBTDevices:")).append("Trying to connect to paired device...")
															.append(config.name).append(" ").append(String.valueOf(pairedIndex)).toString());
										}
										b2 = startCommunication(bd, config.name, config.protocol, false, 0, null);
									}
								}
								pairedIndex++;
								if (b2)
									break;
							}
							// A start on the last device leaves pairedIndex equal to j but b2
							// true, so the sweep stays open and ends on the next call.
							b1 = !b2 && pairedIndex == j;
						}
					} catch (Exception exception) {
						if (debugLog)
							FileLogger.writeLog('e', "BluetoothMan", (new StringBuilder(
									"BluetoothMan::tryToConnectConfiguredAndPairedBTDevices: ERROR: "))
									.append(exception.getMessage()).toString());
						b1 = true;
					}
				} else if (debugLog)
					FileLogger.writeLog('e', "BluetoothMan", "BluetoothMan::tryToConnectConfiguredAndPairedBTDevices: *ERROR* WAITING FOR DEVICE RESPONSE!");
			} else
				b1 = true;
		} else
			b1 = true;
		if (b1) {
			pairedIndex = 0;
			running = false;
		}
	}

	/**
	 * start() gives this Runnable to the looper thread. It builds the internal handler only once,
	 * and only after start() has stored a looper.
	 */
	@Override
	public void run() {
		if (looper != null && handler == null)
			handler = new BluetoothEventHandler(this);
		if (handler == null && debugLog)
			FileLogger.writeLog('e', "BluetoothMan", "BluetoothMan::run: Internal Handler IS NULL!");
	}
}
