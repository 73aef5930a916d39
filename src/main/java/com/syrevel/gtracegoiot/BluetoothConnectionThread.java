/*
 * Connects to one Bluetooth device over an RFCOMM socket on its own thread, then reads framed
 * replies in a loop and turns them into shared device state, stored preferences, handler messages
 * and local alerts. run() sends the handler numbered messages for start, success and failure. It
 * then sends a start command chosen by device type and, for each reply, calls readResponse, then
 * the parser for that type (XiobxStatus, DeviceStatus or VehicleState), and for OBD sends the next
 * queued command. The device type string is matched by substring, and that match picks the
 * framing, start command, parser and cleanup. cancel() and sendBytes() are synchronized so other
 * threads can call them, and cancel ends the loop by clearing reading and closing the streams and
 * socket.
 */
package com.syrevel.gtracegoiot;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.UUID;

/**
 * Create with a handler, a context and a non-null device, then call start(). run() owns both the
 * single connect attempt and the read loop and returns once reading stops or the link fails. A
 * Thread can be started only once, so each new connection needs a new instance.
 */
@SuppressLint("NewApi")
public class BluetoothConnectionThread extends Thread {


	/**
	 * Gates every log write to FileLogger, the log files and the handler's 1007 messages, except
	 * the OBD parse-exception path, which writes to FileLogger regardless.
	 */
	boolean debugLogging=false;



	private boolean stopped=false;
	/**
	 * Receives all status messages (1001 to 1009). Every use is null-checked, so a null handler
	 * still lets the connection run silently.
	 */
	Handler handler=null;


	private SharedPreferences prefs = null;
	/**
	 * Re-obtained from prefs for each parsed packet and committed at once, so the stored values
	 * always reflect the latest packet.
	 */
	private SharedPreferences.Editor prefsEditor = null;
	private Context context = null;
	/**
	 * Chooses the success message (1004 instead of 1002) and, in reportConnectFailure, whether a
	 * failed attempt is retried through a 1008 request.
	 */
	private boolean reconnecting=false;
	/**
	 * Counts retries made through reportConnectFailure. It starts at the value passed in and gives
	 * up once it reaches 2.
	 */
	private int reconnectCount=0;
	/**
	 * Set by playAlert and not cleared by any method shown here. While it is true, playAlert does
	 * nothing and run skips building alerts.
	 */
	boolean alertInProgress=false;

	BluetoothDevice device=null;
	/**
	 * The socket and both streams are set to null by cancel after closing, so code that reads them
	 * must check for null.
	 */
	private BluetoothSocket socket=null;
	private InputStream inputStream=null;
	private OutputStream outputStream=null;
	/**
	 * Always true here, so createSocket takes the reflective channel-1 path and does not use
	 * sppUuid.
	 */
	private boolean secureSocket=true;

	/**
	 * Starts true and is cleared only after the connect outcome is known, either by run on success
	 * or by reportConnectFailure.
	 */
	private boolean connecting=true;
	private boolean connected=false;
	/**
	 * The read loop in run and the loop in readResponse both continue only while this is true.
	 * cancel and the loop's own exception handlers clear it.
	 */
	private boolean reading=false;
	/**
	 * Once true, cancel does nothing on later calls, and run no longer sends the disconnect or
	 * reconnect message at the end.
	 */
	boolean canceled=false;
	/**
	 * Set by readResponse or sendBytes when an I/O call throws. The read loop then breaks, and run
	 * asks for a reconnect (1008) instead of reporting a plain disconnect (1006).
	 */
	private boolean ioError=false;
	/**
	 * Next OBD command text, filled after an OBD reply is parsed and sent, then emptied, at the
	 * end of the same loop pass.
	 */
	private String pendingText="";
	String deviceName="";
	private String deviceId="";
	private String deviceType="";
	/**
	 * Sent once right after the streams open, ahead of the type-specific start command, then set
	 * to null.
	 */
	private byte [] initialCommand = null;

	/**
	 * Holds the last non-null array passed to sendBytes, even when no stream exists or the write
	 * throws.
	 */
	private byte [] lastSent=null;
	/**
	 * Starts at 0, and the connect loop requires it to be below 1, so run makes exactly one
	 * connect attempt.
	 */
	private int connectAttempts=0;
	private long lastReadTime=-1;

	/**
	 * Posted on the handler for 20 s just before socket.connect() and removed afterwards, so it
	 * runs only if connect is still blocking at that point.
	 */
	Runnable connectTimeoutTask=null;

	/**
	 * Reset to 0 whenever bytes arrive and when the loop handles an exception.
	 */
	public int timeoutCount=0;
	/**
	 * Posted for 30 s before each OBD command is sent and removed as soon as any reply bytes
	 * arrive.
	 */
	Runnable responseTimeoutTask = new CheckReplyTimeoutTask(this);


	final UUID customUuid = UUID.fromString("fa87c0d0-afac-11de-8a39-0800200c9a66");
	final UUID sppUuid = UUID.fromString("00001101-0000-1000-8000-00805f9b34fb");

	/**
	 * Reads device.getName() and the shared preferences at once, so device and context must be
	 * non-null. reconnect_count seeds the retry counter that reportConnectFailure uses.
	 */
	public BluetoothConnectionThread(Handler handler ,Context context,BluetoothDevice device,String devId,String devType,
									 boolean reconnecting,int reconnect_count,byte [] initialCommand){

		super();

		this.handler=handler;
		this.context=context;
		this.device=device;
		deviceName=this.device.getName();
		deviceId=devId;
		deviceType=devType;
		this.reconnecting=reconnecting;
		this.reconnectCount=reconnect_count;
		this.initialCommand=initialCommand;

		prefs = context.getSharedPreferences("com.syrevel.gtracegoiot.prefs", Context.MODE_PRIVATE);

		connectTimeoutTask=new ConnectionTimeoutTask(this);

	}



	/**
	 * Starts a tone sequence on its own thread unless alertInProgress is already set. The flag is
	 * set here and is not cleared in this method. Non-positive values fall back to defaults: count
	 * 0, volume -1 and duration 0 become 1, 100 and 2500. The index is mapped through
	 * HexCodec.getAlertTone before use.
	 */
	private void playAlert(Integer index,Integer count,Integer volume,Integer duration){

		if(!alertInProgress){

			alertInProgress=true;
			if(count<=0){

				count=1;
			}
			if(volume<=0){

				volume=100;
			}
			if(duration<=0){

				duration=2500;
			}
			Integer toneType=HexCodec.getAlertTone(index);
			// The tone sequence runs on a separate thread so the read loop keeps consuming replies
			// while it plays.
			Thread alertThread = new Thread( new ToneSequenceTask(this,volume,count,toneType,duration));
			alertThread.start();
		}
	}



	/**
	 * Does nothing unless debugLogging is set. It appends a timestamped line to a log file in a
	 * folder under external storage. Every caller in this class passes the literal "ALL", which
	 * selects bluetooth_go_all.log, and adds its own trailing newline. Any exception, such as
	 * missing storage permission, is swallowed.
	 */
	private void appendLog(String text,String app){

		if(debugLogging){
			try{

				File alogFolder = new File(Environment.getExternalStorageDirectory(), "SyrevelGtraceGOIoT");
				if(!alogFolder.exists()) {

					alogFolder.mkdirs();
				}
				File logFile=null;
				if(app=="ALL"){

					logFile = new File(alogFolder, "bluetooth_go_all.log");
				}else{

					logFile = new File(alogFolder, "bluetooth_go.log");
				}
				if(!logFile.exists()){

					logFile.createNewFile();
				}
				if(logFile.canWrite()){

					SimpleDateFormat sdf=new SimpleDateFormat("dd/MM/yyyy (HH:mm:ss) ");
					String currentDateAndTime = sdf.format(new Date());
					String logString=currentDateAndTime + ": "+text;
					RandomAccessFile raf = new RandomAccessFile(logFile,"rw");
					// Seeks to the current length so each call appends instead of overwriting
					// earlier entries.
					raf.seek(raf.length());
					raf.write(logString.getBytes("UTF-8"));
					raf.close();
				}
			}catch(Exception e){

			}
		}
	}






	/**
	 * Handles a failed connect. On a reconnect with fewer than 2 retries (and not canceled, with a
	 * handler), it bumps reconnectCount and sends 1008 with the device and the new count in arg1,
	 * and sends no 1003. Example: count 0 gives 1008 with arg1 1. At count 2 it resets the count,
	 * clears OBD trip data, and sends 1009 then 1003. A first-time connect failure always resets
	 * the count and sends 1003.
	 */
	final void reportConnectFailure()
	{
		boolean alert=false;
		// Cleared first so isConnecting reports false even when a retry is requested.
		connecting=false;
		if(reconnecting){
			reconnecting=false;
			if(debugLogging){

				FileLogger.writeLog('e',"ThreadConnectionBTdevice","ThreadConnectionBTdevice::run: ["+deviceName+"] *CAN\u00b4T RECONNECT AFTER SOME PROBLEM*");
			}
			if(reconnectCount<2 && !canceled && handler!=null){

				reconnectCount++;
				Message msg_connect = handler.obtainMessage();
				msg_connect.what = 1008;
				msg_connect.obj = device;
				msg_connect.arg1 = reconnectCount;
				handler.sendMessage(msg_connect);
			}else{
				reconnectCount = 0;
				if(deviceType.toUpperCase().contains("OBD")){

					 VehicleState.resetTripData();
				}
				alert=true;
				if(handler!=null){

					Message msg_device = handler.obtainMessage(1009, "");
					msg_device.sendToTarget();
				}
			}
		}else{
			reconnectCount = 0;
			if(deviceType.toUpperCase().contains("OBD")){
				 VehicleState.resetTripData();
			}
			if(debugLogging){

				FileLogger.writeLog('e',"ThreadConnectionBTdevice","ThreadConnectionBTdevice::run: ["+deviceName+"] CAN\u00b4T CONNECT!!!");
			}
			alert=true;
		}

		if(handler!=null){

			if(alert){
				Message msg_device=handler.obtainMessage(1003,deviceName);
				msg_device.sendToTarget();
			}
			if(debugLogging){

				Message msg_log=handler.obtainMessage(1007,"["+deviceName+"] CAN\u00b4T CONNECT!!!");
				msg_log.sendToTarget();
			}
		}
	}

	/**
	 * Closes and drops any existing socket, then builds a new one. Returns true only if a socket
	 * object exists afterwards. Creating the socket does not connect it, and errors during
	 * creation are only logged.
	 */
	private boolean createSocket() {

		if(socket!=null){
			try{
				socket.close();
			}catch(Exception e){}
			socket=null;
		}

		try {
			if (socket == null) {

				if(secureSocket){

					// RFCOMM channel 1 through the hidden createRfcommSocket method
					Method m = device.getClass().getMethod("createRfcommSocket", new Class[] { int.class });
					socket = (BluetoothSocket)m.invoke(device, 1);

				}else{

					// The insecure branch needs an API level above 10. On older systems socket
					// stays null and the method returns false.
					if(Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD_MR1){

						socket=device.createInsecureRfcommSocketToServiceRecord(sppUuid);
					}
				}
			}
		} catch (Exception e1) {

			if(debugLogging){

				FileLogger.writeLog('e',"ThreadConnectionBTdevice","ThreadConnectionBTdevice::getBluetoothSocket: Create ERROR: "+e1.getMessage());
			}
		}

		if(socket!=null){

			return true;
		}
		return false;
	}



	/**
	 * Reads one reply frame into a 512-byte buffer and returns a copy trimmed to the bytes read,
	 * or null if none arrived. A frame ends on a type-specific condition, when the buffer fills,
	 * on interrupt, when reading is cleared, or on an exception. Type "AS" is matched before
	 * "OBD", and any other type, XIOBX included, ends a frame at a line feed.
	 */
	private byte [] readResponse(){

		int read_index=0;
		int max_size=512;
		byte [] buffer = new byte[max_size];
		byte[] oneByte = new byte[1];
		boolean end=false;
		int input = -1;
		long timeout=200;


		long dt_diff_max=-1;
		long time_wait_max=-1;
		int time_wait=0;
		lastReadTime=-1;

		// Thread.interrupted() also clears the interrupt flag, so the outer loop in run sees an
		// interrupt only if it arrives again.
		while(read_index < max_size && !Thread.interrupted() && reading && !end){

			if(inputStream!=null){

				try{

					if(deviceType.toUpperCase().contains("AS")){

						// AS replies are polled with available() so the loop can count idle 1 ms
						// sleeps. time_wait holds roughly the milliseconds since the last byte.
						if(inputStream.available()>0){

							input = inputStream.read();
							if (input != -1) {

								// The first byte of a frame resets the idle counter, so any wait
								// before the reply starts does not count toward the 200 ms gap.
								if (read_index == 0) {

									lastReadTime = System.currentTimeMillis();
									time_wait=0;
								}
								oneByte[0] = (byte) (input & 0xff);
								buffer[read_index] = oneByte[0];
								read_index++;

								if(time_wait>time_wait_max){

									time_wait_max=time_wait;
								}
								long dt_n=System.currentTimeMillis();
								long dt_diff = dt_n - lastReadTime;
								if (dt_diff > dt_diff_max) {

									dt_diff_max = dt_diff;
								}
								time_wait=0;
								lastReadTime = dt_n;


							}
						}else{

							// the packet ends after about 200 ms without new bytes
							if (read_index > 1 && time_wait >= (int) timeout) {

								end = true;
							} else {

								Thread.sleep(1);
								time_wait++;
							}
						}

					}else if(deviceType.toUpperCase().contains("OBD")){

						// For OBD and other types, read() blocks until a byte arrives, so only the
						// end marker, an exception or the 512-byte limit ends the frame.
						input = inputStream.read();
						if(input!=-1) {

							oneByte[0] = (byte) (input & 0xff);
							buffer[read_index] = oneByte[0];
							read_index++;

							// the '>' prompt ends an OBD response
							try{
								// Decoding a single byte is enough to spot '>', since that prompt
								// is a one-byte ASCII character.
								String received_data = new String(oneByte, "UTF-8");

								if (!TextUtils.isEmpty(received_data)){

									if(received_data.contains(">")){

										end=true;
									}
								}
							}catch(Exception e2){

							}
						}

					}else{

						input = inputStream.read();
						if(input!=-1) {

							oneByte[0] = (byte) (input & 0xff);
							buffer[read_index] = oneByte[0];
							read_index++;
							// Value 10 is the line feed byte, and it is kept as the last byte of
							// the returned frame.
							if(input==10){

								end=true;
							}
						}
					}

				}catch(Exception e){

					// Bytes read before the failure are still returned. run checks ioError after
					// processing them and leaves the loop.
					ioError=true;
					end=true;
					String errString=e.getMessage();
					if(debugLogging){

						FileLogger.writeLog('e',"ThreadConnectionBTdevice","ThreadConnectionBTdevice::read: ["+deviceName+"] *ERROR READING* "+errString);
						appendLog("["+deviceName+"] *ERROR READING* "+errString+"\n","ALL");
					}
				}
			}else{

				// With no stream, which is the case after cancel, the method returns at once,
				// usually with null.
				end=true;
			}
		}

		// Copying into an array of exactly read_index bytes lets callers use data.length as the
		// frame length.
		byte [] data=null;
		if(read_index>0){
			data = new byte[read_index];
			System.arraycopy(buffer, 0, data, 0, read_index);
		}

		return data;
	}

	/**
	 * Cancels once, clears reading and connected, and turns off the shared status flag for the
	 * device type (AS is checked before XIOBX and OBD). Each close has its own try block, so one
	 * failure does not skip the rest. Closing a Bluetooth socket makes a blocked read on it throw,
	 * which frees run from readResponse.
	 */
	public synchronized void cancel(String msg) {

		if(!canceled) {

			canceled = true;
			reading=false;
			connected=false;
			if (deviceType.toUpperCase().contains("AS")) {

				DeviceStatus.active = false;

			} else if (deviceType.toUpperCase().contains("XIOBX")) {

				 XiobxStatus.enabled = false;

			} else if (deviceType.toUpperCase().contains("OBD")) {

				 VehicleState.connected = false;
			}
			if (handler != null && debugLogging) {

				Message msg_log = handler.obtainMessage(1007, "[" + deviceName + "] CANCELING CONNECTION: " + msg);
				msg_log.sendToTarget();
			}
			if (debugLogging) {

				FileLogger.writeLog('i', "ThreadConnectionBTdevice", "ThreadConnectionBTdevice:CANCEL: connection with [" + deviceName + "]: " + msg);
			}
			try {
				if (inputStream != null) {

					inputStream.close();
				}
			} catch (Exception e) {
			}
			inputStream = null;
			try {
				if (outputStream != null) {

					outputStream.close();
				}
			} catch (Exception e2) {
			}
			outputStream = null;
			try {
				if (socket != null) {

					socket.close();
				}
			} catch (Exception e3) {
			}
			socket = null;

		}
	}

	public synchronized boolean isConnecting(){

		return connecting;
	}

	/**
	 * Writes and flushes the whole command. Returns true only when both succeed. A null command or
	 * a missing stream returns false without setting ioError, while a failing write sets ioError
	 * and returns false. Being synchronized, it cannot interleave with cancel closing the same
	 * stream.
	 */
	public synchronized boolean sendBytes(byte [] cmd){

		String logString="";

		if(cmd!=null) {

			lastSent=cmd;
			try {
				if (outputStream != null) {
					outputStream.write(cmd);
					outputStream.flush();

					if (debugLogging) {
						int cmdLen=cmd.length;
						String aTextData = new String(cmd, "UTF-8");
						logString = "["+deviceType+" >Send Len: "+String.valueOf(cmdLen)+"] "+aTextData;
						// Tabs, CR and LF are escaped so each logged command stays on one log
						// line.
						logString = logString.replace("\t", "\\t");
						logString = logString.replace("\r", "\\r");
						logString = logString.replace("\n", "\\n");
						logString = "["+deviceName+"] "+logString;
						appendLog(logString+"\n","ALL");
					}

					return true;
				}
			} catch (Exception e) {

				ioError=true;
				String errString=e.getMessage();
				if(debugLogging){

					FileLogger.writeLog('e',"ThreadConnectionBTdevice","ThreadConnectionBTdevice::write ["+deviceName+"] *ERROR WRITING* "+errString);
					appendLog("["+deviceName+"] *ERROR WRITING* "+errString+"\n","ALL");
				}
			}
		}
		return false;
	}

	public synchronized boolean isConnected() {
		return connected;
	}

	public synchronized boolean isReading() {
		return reading;
	}

	public synchronized boolean isCanceled() {
		return canceled;
	}

	public synchronized String getDeviceId() {
		return deviceId;
	}

	public synchronized String getDeviceType() {

		return deviceType;
	}

	public synchronized String getDeviceName() {

		return deviceName;
	}


	/**
	 * Runs the whole connection life: it announces the attempt, connects once, reports success or
	 * failure, opens the streams, sends the start commands, and loops over replies until reading
	 * stops or an I/O error occurs. At the end it reports the disconnect unless canceled.
	 */
	@Override
	public void run() {
		
		// Set on any path where no working socket was obtained. It routes control to
		// reportConnectFailure instead of the read loop.
		boolean alert=false;
		if(handler!=null){

			// Message 1001 carries the device name and goes out before any socket work, so the
			// handler hears of each attempt even if it fails at once.
			Message aMsg=handler.obtainMessage(1001,deviceName);
			aMsg.sendToTarget();
		}
		
		if(createSocket()){
			
			if(socket!=null){
			
				try{
					while(socket!=null && !canceled && !connected && connectAttempts<1){
						
						if(debugLogging){
							
							FileLogger.writeLog('d',"ThreadConnectionBTdevice","ThreadConnectionBTdevice::run: trying to connect... ("+String.valueOf(connectAttempts)+") " + device.getName());
						}
						++connectAttempts;
						
						try{
							
							if(handler!=null){

								// The timeout task is posted before the blocking connect() because
								// nothing else can interrupt that call from this thread.
								handler.postDelayed(connectTimeoutTask, 20000L);
							}
							
							socket.connect();
							connected=true;
							
							if(connected){
								
								break;
							}else{
						
								Thread.sleep(999);
							}
							
						}catch(Exception e){
							
							if(handler!=null){
								
								// The timeout is removed on failure so it cannot fire after this
								// attempt has already been reported.
								handler.removeCallbacks(connectTimeoutTask);
							}
							
							// A new socket is built after a failed connect, though with one
							// allowed attempt the loop exits right after.
							createSocket();
							
							String errString=e.getMessage();
							if(debugLogging){
								
								FileLogger.writeLog('e',"ThreadConnectionBTdevice","ThreadConnectionBTdevice::run: ["+deviceName+"] CONNECTION ERROR: "+errString);
							}
							connected=false;
						}
					}
					
					if(handler!=null){
						
						// Removed again after a successful connect, which leaves the loop through
						// break.
						handler.removeCallbacks(connectTimeoutTask);
					}

					if (!connected) {

						alert = true;
					}
				}catch(Exception e){
					
					alert=true;
					connected=false;
					String errString=e.getMessage();
					if(debugLogging){
						
						FileLogger.writeLog('e',"ThreadConnectionBTdevice","ThreadConnectionBTdevice::run: ["+deviceName+"] "+errString);
					}
				}
				
			}else{

				alert=true;
			}
			
		}else{

			alert=true;
		}


		if(alert){

			// reportConnectFailure decides between a retry request and a final failure report.
			reportConnectFailure();
		}else{
			if(connected){

				connecting=false;
				if(handler!=null){

					// A reconnect reports 1004 and a first connect reports 1002, both with the
					// device name.
					if(!reconnecting){

						Message msg_device=handler.obtainMessage(1002,deviceName);
						msg_device.sendToTarget();

					}else{

						Message msg_device=handler.obtainMessage(1004,deviceName);
						msg_device.sendToTarget();
					}
					if(debugLogging){

						Message msg_log=handler.obtainMessage(1007,"["+deviceName+"/"+deviceType+"] CONNECTION SUCCESSFUL!!!");
						msg_log.sendToTarget();
					}
				}

				if(debugLogging){

					FileLogger.writeLog('d',"ThreadConnectionBTdevice","ThreadConnectionBTdevice::run: ["+deviceName+"/"+deviceType+"] CONNECTION SUCCESSFUL!!!");
				}

				try {
					// Failures here are ignored. If either stream stays null, the read loop is
					// skipped and the thread falls through to the disconnect report (1006).
					inputStream = socket.getInputStream();
					outputStream = socket.getOutputStream();
				}catch (Exception e1) {
				}

				try{

					if(inputStream!=null && outputStream!=null) {

						reading = true;
						int readInt=-1;
						String aLogString = "";
						String aTextData = "";
						String aHexData = "";
						byte[] data = null;

						// The caller's initial command goes out first, then the type-specific
						// start command.
						if(initialCommand!=null){

							sendBytes(initialCommand);
							initialCommand=null;
						}

						// Checked in the order XIOBX, AS, OBD, so a type string containing more
						// than one of these takes the first match. Each branch resets the shared
						// status for its type and marks it active before sending its fixed start
						// command.
						if (deviceType.toUpperCase().contains("XIOBX")) {

							XiobxStatus.reset();
							XiobxStatus.enabled = true;
							String xiobx_cmd = "DSSP|1";
							byte [] cmdBytes=xiobx_cmd.getBytes();
							if(cmdBytes!=null){

								sendBytes(cmdBytes);
							}

						}else if (deviceType.toUpperCase().contains("AS")) {

							DeviceStatus.reset();
							DeviceStatus.active = true;
							String aCmd = "41 53 01 07 9C";
							byte [] cmdBytes=HexCodec.hexStringToBytes(aCmd);
							if(cmdBytes!=null){

								sendBytes(cmdBytes);
							}

						} else if (deviceType.toUpperCase().contains("OBD")) {

							// OBD initialisation starts at step 1, sub-step 0, with the
							// empty-reply counter at 0, and the first command comes from
							// VehicleState.nextCommand().
							VehicleState.reset();
							VehicleState.connected = true;
							VehicleState.emptyReplyCount = 0;
							VehicleState.initStep = 1;
							VehicleState.initSubStep = 0;

							byte [] cmdBytes=VehicleState.nextCommand().getBytes();
							if(cmdBytes!=null){

								sendBytes(cmdBytes);
							}
						}

						pendingText="";

						// One pass per reply frame. cancel or the exception handler below ends the
						// loop by clearing reading, and an interrupt or an ioError ends it too.
						while (!Thread.interrupted() && reading) {

							try {

								data = readResponse();
								// readInt keeps its value only when data is non-null, and it is
								// reset to -1 after each processed frame, so a null read is never
								// processed using an old length.
								if(data!=null){

									readInt=data.length;
								}
								if (readInt > 0) {

									if (handler != null) {

										// Any reply counts as a response, so the pending 30 s
										// response timeout is dropped and the timeout count
										// restarts.
										timeoutCount=0;
										handler.removeCallbacks(responseTimeoutTask);
									}

									aLogString = null;

									try {

										aLogString = "";

										if (deviceType.toUpperCase().contains("XIOBX")) {

											aHexData=HexCodec.bytesToHexUpper(data);
											aTextData = new String(data, "UTF-8");
											// parsePacket fills the static XiobxStatus fields. On
											// success, every input, output and RFID field is
											// stored in preferences with xiobx_event_published set
											// to 0, and types 2, 3 and 4 send message 1009 to the
											// handler.
											if (XiobxStatus.parsePacket(data)) {

												aLogString = "Text: " + aTextData;

												try {

													prefsEditor = prefs.edit();
													if (prefsEditor != null) {

														prefsEditor.putLong("xiobx_dt_update", XiobxStatus.lastUpdateTime);
														prefsEditor.putInt("xiobx_event_published", 0);
														prefsEditor.putString("xiobx_add_msg", XiobxStatus.additionalMessage);
														prefsEditor.putInt("io_input1", XiobxStatus.input1);
														prefsEditor.putInt("io_input2", XiobxStatus.input2);
														prefsEditor.putInt("io_input3", XiobxStatus.input3);
														prefsEditor.putInt("io_input4", XiobxStatus.input4);
														prefsEditor.putInt("io_output1", XiobxStatus.output1);
														prefsEditor.putInt("io_output2", XiobxStatus.output2);
														prefsEditor.putInt("io_output3", XiobxStatus.output3);
														prefsEditor.putInt("io_output4", XiobxStatus.output4);
														prefsEditor.putString("io_rdif", XiobxStatus.rfidCode);
														prefsEditor.putInt("io_rdif_event", XiobxStatus.rfidEvent);
														prefsEditor.commit();
													}
												} catch (Exception ePrf) {

													if (debugLogging) {

														FileLogger.writeLog('i', "ThreadConnectionBTdevice", "ThreadConnectionBTdevice::run: ERROR WRITING REGISTRY:" + ePrf.getMessage());
													}
												}

												// Types 1 to 4 only change the log text, except that
												// 2, 3 and 4 also send 1009. Type 3 is the only one
												// that passes a payload, the command response, and
												// the others pass an empty string.
												if (XiobxStatus.type == 1) {

													aLogString += "[*KEPPALIVE*] Uptime: " + String.valueOf(XiobxStatus.uptimeMinutes) + " min. ";

												} else if (XiobxStatus.type == 2) {

													aLogString += "[*ALTERA\u00c7\u00c3O DE STATUS DE ENTRADAS*] ";
													if (XiobxStatus.value == 1) {

														aLogString += XiobxStatus.rfidCode + " Cadastrado / Fim. ";
													} else if (XiobxStatus.value == 2) {

														aLogString += XiobxStatus.rfidCode + " N\u00e3o cadastrado / Fim. ";
													}
													if (handler != null) {

														if (debugLogging) {

															FileLogger.writeLog('i', "ThreadConnectionBTdevice", "ThreadConnectionBTdevice::run: XIOBX INPUTS CHANGES ALIVE PUBLISHING EVENT");
														}
														handler.obtainMessage(1009, "").sendToTarget();
													}

												} else if (XiobxStatus.type == 3) {

													aLogString += "[*RESPOSTA DE COMANDO*] ";
													if (handler != null) {

														if (debugLogging) {

															FileLogger.writeLog('i', "ThreadConnectionBTdevice", "ThreadConnectionBTdevice::run: XIOBX COMMAND PUBLISHING EVENT");
														}
														handler.obtainMessage(1009, XiobxStatus.commandResponse).sendToTarget();
													}

												} else if (XiobxStatus.type == 4) {

													aLogString += "[*LEITURA DE RFID*] " + XiobxStatus.rfidCode;
													switch (XiobxStatus.value) {
														case 1:
															aLogString += " Cadastrado / In\u00edcio. ";
															break;
														case 2:
															aLogString += " Cadastrado / Fim. ";
															break;
														case 3:
															aLogString += " Cadastrado. ";
															break;
														case 4:
															aLogString += " N\u00e3o cadastrado / In\u00edcio. ";
															break;
														case 5:
															aLogString += " N\u00e3o cadastrado / Fim. ";
															break;
														case 6:
															aLogString += " N\u00e3o cadastrado. ";
															break;
														default:
															break;
													}
													if (handler != null) {

														if (debugLogging) {

															FileLogger.writeLog('i', "ThreadConnectionBTdevice", "ThreadConnectionBTdevice::run: XIOBX RFID PUBLISHING EVENT");
														}
														handler.obtainMessage(1009, "").sendToTarget();
													}
												}

												if (XiobxStatus.additionalMessage.length() > 0) {

													aLogString += " AddMessage: " + XiobxStatus.additionalMessage + ". ";
												}
												// The log lists inputs 1 to 3 and outputs 1 to 4.
												// input4 is stored in preferences but not logged.
												aLogString += (XiobxStatus.input1 == 1) ? "I1:ON, " : "I1:off, ";
												aLogString += (XiobxStatus.input2 == 1) ? "I2:ON, " : "I2:off, ";
												aLogString += (XiobxStatus.input3 == 1) ? "I3:ON, " : "I3:off, ";
												aLogString += (XiobxStatus.output1 == 1) ? "O1:ON, " : "O1:off, ";
												aLogString += (XiobxStatus.output2 == 1) ? "O2:ON, " : "O2:off, ";
												aLogString += (XiobxStatus.output3 == 1) ? "O3:ON, " : "O3:off, ";
												aLogString += (XiobxStatus.output4 == 1) ? "O4:ON, " : "O4:off. ";

											} else {

												aLogString = "[XIOBX UNPROCESSED] Text: " + aTextData + " / Hex: " + aHexData;
											}

											if (debugLogging) {

												aLogString = "[XIOBX <Rcvd Len: " + String.valueOf(readInt) + "] " + aLogString;
												aLogString = aLogString.replace("\t", "\\t");
												aLogString = aLogString.replace("\r", "\\r");
												aLogString = aLogString.replace("\n", "\\n");
												FileLogger.writeLog('i', "ThreadConnectionBTdevice", aLogString);
											}
										} else{

											if (deviceType.toUpperCase().contains("AS")) {

												aHexData=HexCodec.bytesToHexUpper(data);
												aTextData = new String(data, "UTF-8");
												// DeviceStatus.parse fills the static AS fields. On
												// success they are stored, including RPM as an int
												// and analog and temperature values as strings, and
												// as_event__published is set to 0.
												if (DeviceStatus.parse(data)) {

													aLogString = "Hex: " + aHexData + " ";

													try {

														prefsEditor = prefs.edit();
														if (prefsEditor != null) {

															prefsEditor.putLong("as_dt_update", DeviceStatus.lastUpdateTime);
															prefsEditor.putInt("as_event__published", 0);
															prefsEditor.putInt("io_ignition", DeviceStatus.ignition);
															prefsEditor.putInt("io_input1", DeviceStatus.input1);
															prefsEditor.putInt("io_input2", DeviceStatus.input2);
															prefsEditor.putInt("io_input3", DeviceStatus.input3);
															prefsEditor.putInt("io_input4", DeviceStatus.input4);
															prefsEditor.putInt("io_output1", DeviceStatus.output1);
															prefsEditor.putInt("io_output2", DeviceStatus.output2);
															prefsEditor.putInt("io_output3", DeviceStatus.output3);
															prefsEditor.putInt("io_output4", DeviceStatus.output4);
															prefsEditor.putInt("io_rpm", (int) DeviceStatus.rpm);
															prefsEditor.putString("io_input_analog1", Double.toString(DeviceStatus.analogInput1));
															prefsEditor.putString("io_temperature1", Double.toString(DeviceStatus.temperature1));
															prefsEditor.putString("io_rdif", DeviceStatus.rfidCode);
															prefsEditor.putInt("io_rdif_event", DeviceStatus.rfidEvent);
															prefsEditor.commit();
														}
													} catch (Exception ePrf) {

														if (debugLogging) {

															FileLogger.writeLog('i', "ThreadConnectionBTdevice", "ThreadConnectionBTdevice::run: ERROR WRITING REGISTRY:" + ePrf.getMessage());
														}
													}

													// The handler gets 1009 only when the parser sets
													// publishEvent.
													if (DeviceStatus.publishEvent && handler != null) {

														if (debugLogging) {

															FileLogger.writeLog('i', "ThreadConnectionBTdevice", "ThreadConnectionBTdevice::run: AS PUBLISHING EVENT");
														}
														handler.obtainMessage(1009, "").sendToTarget();
													}

													// A responseCode other than 2 or 3 is logged as a
													// command reply. Any non-zero reply code also
													// resends the same start command used at connect.
													// Example: code 5 logs and resends, code 0 only
													// logs, and code 2 logs the status summary.
													if (DeviceStatus.responseCode != 2 && DeviceStatus.responseCode != 3) {

														aLogString = "Resposta de comando! Code: " + String.valueOf(DeviceStatus.responseCode) + " " + HexCodec.bytesToHexUpper(data);
														if (DeviceStatus.responseCode != 0) {

															byte [] cmdBytes=HexCodec.hexStringToBytes("41 53 01 07 9C");
															if(cmdBytes!=null){

																sendBytes(cmdBytes);
															}
														}
													} else {

														aLogString += "Code: " + String.valueOf(DeviceStatus.responseCode) + ", ";
														aLogString += (DeviceStatus.ignition == 1) ? "IGN:ON, " : "IGN:off, ";
														aLogString += (DeviceStatus.input1 == 1) ? "I1:ON, " : "I1:off, ";
														aLogString += (DeviceStatus.input2 == 1) ? "I2:ON, " : "I2:off, ";
														aLogString += (DeviceStatus.input3 == 1) ? "I3:ON, " : "I3:off, ";
														aLogString += (DeviceStatus.output1 == 1) ? "O1:ON, " : "O1:off, ";
														aLogString += (DeviceStatus.output2 == 1) ? "O2:ON, " : "O2:off, ";
														aLogString += (DeviceStatus.output3 == 1) ? "O3:ON, " : "O3:off, ";
														aLogString += (DeviceStatus.output4 == 1) ? "O4:ON, " : "O4:off, ";
														aLogString += "Analog: " + String.format("%.2f", DeviceStatus.analogInput1) + "v, ";
														aLogString += "Temp: " + String.format("%.0f", DeviceStatus.temperature1) + "\u00b0C ";
													}
												} else {

													aLogString = "[AS UNPROCESSED] Text: " + aTextData + " / Hex: " + aHexData;
												}

												if (debugLogging) {

													aLogString = "[AS <Rcvd Len: " + String.valueOf(readInt) + "] " + aLogString;
													aLogString = aLogString.replace("\t", "\\t");
													aLogString = aLogString.replace("\r", "\\r");
													aLogString = aLogString.replace("\n", "\\n");
													FileLogger.writeLog('i', "ThreadConnectionBTdevice", aLogString);
												}
											} else{

												if (deviceType.toUpperCase().contains("OBD")) {

													try {

														// parseResponse updates VehicleState from the frame.
														// On success the values are stored, the threshold
														// latches are checked and alerts may play. On
														// failure only an unprocessed log line is built. In
														// both cases the next command is queued below unless
														// too many empty replies have piled up.
														if (VehicleState.parseResponse(data)) {

															// The battery reading is appended only at init step
															// 2, sub-step 1, to the still-empty log text.
															if (VehicleState.initStep == 2 && VehicleState.initSubStep == 1) {

																aLogString = aLogString + " / Battery: " + String.format("%.2fV", VehicleState.batteryVoltage);
															}

															try {

																prefsEditor = prefs.edit();
																if (prefsEditor != null) {

																	// controlModuleVoltage takes precedence over
																	// batteryVoltage when it is above zero.
																	double can_batt_volt = VehicleState.batteryVoltage;
																	if(VehicleState.controlModuleVoltage > 0f){

																		can_batt_volt=VehicleState.controlModuleVoltage;
																	}
																	// can_pdis holds the four text blocks joined in this
																	// order with no separator.
																	String pdisStr = VehicleState.mode01Text
																			+ VehicleState.milDistanceText
																			+ VehicleState.readinessText
																			+ VehicleState.torqueDataText;

																	prefsEditor.putLong("can_dt_update", VehicleState.lastCommandTime);
																	prefsEditor.putInt("can_published", 0);
																	prefsEditor.putString("can_hodometer", String.format("%.0f", TrackerApplication.canOdometer));
																	prefsEditor.putString("can_secmeter", String.format("%.0f", TrackerApplication.canSecondsMeter));
																	prefsEditor.putString("gps_hodometer", String.format("%.0f", TrackerApplication.gpsOdometer));
																	prefsEditor.putString("gps_secmeter", String.format("%.0f", TrackerApplication.gpsSecondsMeter));
																	prefsEditor.putInt("can_ignition", VehicleState.runState);
																	prefsEditor.putString("can_speed", String.format("%.0f", VehicleState.vehicleSpeed));
																	prefsEditor.putString("can_rpm", String.format("%.0f", VehicleState.engineRpm));
																	prefsEditor.putString("can_battey_volt", Double.toString(can_batt_volt));
																	prefsEditor.putString("can_temp_coolant", String.format("%.0f", VehicleState.coolantTemp));
																	prefsEditor.putString("can_temp_oil", String.format("%.0f", VehicleState.engineOilTemp));
																	prefsEditor.putString("can_fuel_level", String.format("%.0f", VehicleState.fuelLevelPercent));
																	prefsEditor.putString("can_fuel_rate", String.format("%.0f", VehicleState.fuelRate));
																	prefsEditor.putString("can_ethanol", String.format("%.0f", VehicleState.fuelEthanolPercent));
																	prefsEditor.putString("can_throttle", String.format("%.0f", VehicleState.throttlePosition));
																	prefsEditor.putInt("can_mil", VehicleState.milStatus);
																	prefsEditor.putString("can_dtcsA", VehicleState.storedDtcs);
																	prefsEditor.putString("can_dtcsB", VehicleState.pendingDtcs);
																	prefsEditor.putString("can_dtcsC", VehicleState.permanentDtcs);
																	prefsEditor.putString("can_vin", VehicleState.vehicleIdNumber);
																	prefsEditor.putString("can_pdis", pdisStr);

																	prefsEditor.commit();
																}
															} catch (Exception ePrf) {

																if (debugLogging) {

																	FileLogger.writeLog('i', "ThreadConnectionBTdevice", "ThreadConnectionBTdevice::run: ERROR WRITING REGISTRY:" + ePrf.getMessage());
																}
															}



															if (debugLogging) {

																// The log text depends on responseMode: 65 and 66
																// log the PID in two-digit hex with its formatted
																// value, 67, 71 and 10 log as DTCs, 73 logs as VIN,
																// and any other mode logs the raw reply text.
																if (VehicleState.responseMode == 65
																		|| VehicleState.responseMode == 66) {

																	aLogString = String.format("%02X", VehicleState.responsePid) + " ";
																	aLogString += VehicleState.formatPidValue(VehicleState.responseMode, VehicleState.responsePid);
																} else if (VehicleState.responseMode == 67
																		|| VehicleState.responseMode == 71
																		|| VehicleState.responseMode == 10) {

																	aLogString = "DTCs: " + VehicleState.formatPidValue(VehicleState.responseMode, VehicleState.responsePid);
																} else if (VehicleState.responseMode == 73) {

																	aLogString = "VIN: " + VehicleState.formatPidValue(VehicleState.responseMode, VehicleState.responsePid);
																} else {

																	aLogString = new String(data, "UTF-8");
																}
															}


															// Each block below latches one threshold condition.
															// When its threshold is positive and the live value
															// exceeds it, the first sample sets the latch to 1,
															// bumps its event counter where there is one, and
															// flags a change. While the value stays above, a
															// change is flagged again only after the repeat
															// period since the last flag. Falling back under the
															// threshold clears the latch. Example: with
															// speedAlertLimit 80 and vehicleSpeed 95, the first
															// sample flags a change, one 3 s later does not, and
															// one 10 s after the last flag flags again without
															// counting.
															long actualTime = System.currentTimeMillis();
															boolean change = false;

															if (TrackerApplication.speedAlertLimit > 0.0 && VehicleState.vehicleSpeed > TrackerApplication.speedAlertLimit){

																long idle_elapsedTime = (actualTime - TrackerApplication.speedAlertTime);
																if(TrackerApplication.speedAlertLatch==0 || idle_elapsedTime >= 10000){

																	if(TrackerApplication.speedAlertLatch==0) {

																		++VehicleState.overSpeedCount;
																		TrackerApplication.speedAlertLatch = 1;
																	}

																	TrackerApplication.speedAlertTime = actualTime;
																	change = true;
																}


															} else {

																TrackerApplication.speedAlertLatch = 0;
															}

															// Same latch as the speed check, on engineRpm
															// against rpmAlertLimit, repeating every 10 s.
															if (TrackerApplication.rpmAlertLimit > 0.0 && VehicleState.engineRpm > TrackerApplication.rpmAlertLimit){

																long idle_elapsedTime = (actualTime - TrackerApplication.rpmAlertTime);
																if(TrackerApplication.rpmAlertLatch==0 || idle_elapsedTime >= 10000){

																	if(TrackerApplication.rpmAlertLatch==0) {

																		++VehicleState.overRpmCount;
																		TrackerApplication.rpmAlertLatch = 1;
																	}

																	TrackerApplication.rpmAlertTime = actualTime;
																	change = true;
																}


															} else {

																TrackerApplication.rpmAlertLatch = 0;
															}

															// idleSeconds is divided by 60 before the
															// comparison. Example: 540 s against stopAlertLimit 8
															// gives 9 > 8 and fires. The repeat period is 60 s.
															if (TrackerApplication.stopAlertLimit > 0.0 && (VehicleState.idleSeconds/60.0) > TrackerApplication.stopAlertLimit) {

																long idle_elapsedTime = (actualTime - TrackerApplication.stopAlertTime);
																if(TrackerApplication.stopAlertLatch==0 || idle_elapsedTime >= 60000){

																	if(TrackerApplication.stopAlertLatch==0) {

																		++VehicleState.longStopCount;
																		TrackerApplication.stopAlertLatch = 1;
																	}

																	TrackerApplication.stopAlertTime = actualTime;
																	change = true;
																}


															} else {

																TrackerApplication.stopAlertLatch = 0;
															}

															// tripDurationSeconds is divided by 60 before it is
															// compared with driveAlertLimit. The repeat period is
															// 600 s, and there is no event counter.
															if (TrackerApplication.driveAlertLimit > 0.0 && (VehicleState.tripDurationSeconds/60.0) > TrackerApplication.driveAlertLimit) {

																long idle_elapsedTime = (actualTime - TrackerApplication.driveAlertTime);
																if(TrackerApplication.driveAlertLatch==0 || idle_elapsedTime >= 600000){

																	if(TrackerApplication.driveAlertLatch==0) {

																		TrackerApplication.driveAlertLatch = 1;
																	}

																	TrackerApplication.driveAlertTime = actualTime;
																	change = true;
																}

															} else {

																TrackerApplication.driveAlertLatch = 0;
															}

															// The voltage choice matches the stored value:
															// controlModuleVoltage when positive, else
															// batteryVoltage.
															double can_battery_volt=VehicleState.batteryVoltage;
															if(VehicleState.controlModuleVoltage>0.0f){

																can_battery_volt=VehicleState.controlModuleVoltage;
															}
															// The battery check runs only when both limits are
															// non-zero and batteryAlertMin is below batteryAlertMax. A
															// voltage outside that range triggers it. Example:
															// with limits 11.5 and 14.8, 11.2 V triggers and
															// 12.6 V clears the latch. The repeat period is 900
															// s.
															if (TrackerApplication.batteryAlertMin != 0.0
																	&& TrackerApplication.batteryAlertMax != 0.0
																	&& TrackerApplication.batteryAlertMin < TrackerApplication.batteryAlertMax
																	&& (can_battery_volt<TrackerApplication.batteryAlertMin
																	|| can_battery_volt>TrackerApplication.batteryAlertMax)) {

																long idle_elapsedTime = (actualTime - TrackerApplication.batteryAlertTime);
																if(TrackerApplication.batteryAlertLatch==0 || idle_elapsedTime >= 900000){

																	if(TrackerApplication.batteryAlertLatch==0) {

																		TrackerApplication.batteryAlertLatch = 1;
																	}

																	TrackerApplication.batteryAlertTime = actualTime;
																	change = true;
																}

															} else {

																TrackerApplication.batteryAlertLatch = 0;
															}

															// Fires when tempAlertLimit is non-zero and
															// coolantTemp exceeds it, repeating every 900 s.
															if (TrackerApplication.tempAlertLimit != 0.0
																	&& VehicleState.coolantTemp > TrackerApplication.tempAlertLimit ) {

																long idle_elapsedTime = (actualTime - TrackerApplication.tempAlertTime);
																if(TrackerApplication.tempAlertLatch==0 || idle_elapsedTime >= 900000){

																	if(TrackerApplication.tempAlertLatch==0) {

																		TrackerApplication.tempAlertLatch = 1;
																	}

																	TrackerApplication.tempAlertTime = actualTime;
																	change = true;
																}

															} else {

																TrackerApplication.tempAlertLatch = 0;
															}

															// At most one 1009 goes out per frame, however many
															// latches changed. An ignition state change also
															// updates the ignition status through
															// TrackerApplication first.
															if (VehicleState.stateChanged || change) {

																if (VehicleState.stateChanged) {

																	TrackerApplication.updateIgnitionStatus(context, "ThreadConnectionBTdevice/IgnitionStatusChanged");
																}

																if (handler != null) {

																	handler.obtainMessage(1009, "").sendToTarget();
																}
															}

															// The alert follows the first latch still set,
															// checked in the order speedAlertLatch, rpmAlertLatch,
															// stopAlertLatch, driveAlertLatch, batteryAlertLatch,
															// tempAlertLatch. A latch that stays set shadows
															// later ones, even when this change came from a
															// later block. An index of 1 to 10 plays a tone
															// using that set's count, volume and duration. An
															// index of 11 speaks the text. Any other index does
															// nothing.
															if (!alertInProgress && change) {

																// These defaults stay only when no latch is set or
																// the chosen beep setting is outside 1 to 11. For a
																// chosen tone set, playAlert replaces any
																// non-positive count, volume or duration. Example:
																// speedAlertBeepTimes 0 becomes 1 beep.
																Integer alertIndex = -1;
																Integer alertCount = -1;
																Integer alertVolume = -1;
																Integer alertDuration = 2500;
																boolean isAlertSound = false;
																boolean isAlertText = false;
																String alertText = "";

																if (TrackerApplication.speedAlertLatch == 1) {

																	if (TrackerApplication.speedAlertBeep >= 1 && TrackerApplication.speedAlertBeep <= 10) {

																		isAlertSound = true;
																		alertIndex = TrackerApplication.speedAlertBeep;
																		alertCount = TrackerApplication.speedAlertBeepTimes;
																		alertVolume = TrackerApplication.speedAlertBeepVolume;
																		alertDuration = TrackerApplication.speedAlertBeepDuration;

																	} else if (TrackerApplication.speedAlertBeep == 11) {

																		alertText = "Velocidade m\u00e1xima";
																		isAlertText = true;
																	}

																} else if (TrackerApplication.rpmAlertLatch == 1) {

																	if (TrackerApplication.rpmAlertBeep >= 1 && TrackerApplication.rpmAlertBeep <= 10) {

																		isAlertSound = true;
																		alertIndex = TrackerApplication.rpmAlertBeep;
																		alertCount = TrackerApplication.rpmAlertBeepTimes;
																		alertVolume = TrackerApplication.rpmAlertBeepVolume;
																		alertDuration = TrackerApplication.rpmAlertBeepDuration;

																	} else if (TrackerApplication.rpmAlertBeep == 11) {

																		alertText = "RPM elevado";
																		isAlertText = true;
																	}

																} else if (TrackerApplication.stopAlertLatch == 1) {

																	if (TrackerApplication.stopAlertBeep >= 1 && TrackerApplication.stopAlertBeep <= 10) {

																		isAlertSound = true;
																		alertIndex = TrackerApplication.stopAlertBeep;
																		alertCount = TrackerApplication.stopAlertBeepTimes;
																		alertVolume = TrackerApplication.stopAlertBeepVolume;
																		alertDuration = TrackerApplication.stopAlertBeepDuration;

																	} else if (TrackerApplication.stopAlertBeep == 11) {

																		alertText = "Excesso de tempo parado";
																		isAlertText = true;
																	}

																} else if (TrackerApplication.driveAlertLatch == 1) {

																	if (TrackerApplication.driveAlertBeep >= 1 && TrackerApplication.driveAlertBeep <= 10) {

																		isAlertSound = true;
																		alertIndex = TrackerApplication.driveAlertBeep;
																		alertCount = TrackerApplication.driveAlertBeepTimes;
																		alertVolume = TrackerApplication.driveAlertBeepVolume;
																		alertDuration = TrackerApplication.driveAlertBeepDuration;

																	} else if (TrackerApplication.driveAlertBeep == 11) {

																		alertText = "Tempo m\u00e1ximo de dire\u00e7\u00e3o";
																		isAlertText = true;
																	}

																} else if (TrackerApplication.batteryAlertLatch == 1) {

																	if (TrackerApplication.batteryAlertBeep >= 1 && TrackerApplication.batteryAlertBeep <= 10) {

																		isAlertSound = true;
																		alertIndex = TrackerApplication.batteryAlertBeep;
																		alertCount = TrackerApplication.batteryAlertBeepTimes;
																		alertVolume = TrackerApplication.batteryAlertBeepVolume;
																		alertDuration = TrackerApplication.batteryAlertBeepDuration;

																	} else if (TrackerApplication.batteryAlertBeep == 11) {

																		alertText = "Bateria fora de valores limite";
																		isAlertText = true;
																	}

																} else if (TrackerApplication.tempAlertLatch == 1) {

																	if (TrackerApplication.tempAlertBeep >= 1 && TrackerApplication.tempAlertBeep <= 10) {

																		isAlertSound = true;
																		alertIndex = TrackerApplication.tempAlertBeep;
																		alertCount = TrackerApplication.tempAlertBeepTimes;
																		alertVolume = TrackerApplication.tempAlertBeepVolume;
																		alertDuration = TrackerApplication.tempAlertBeepDuration;

																	} else if (TrackerApplication.tempAlertBeep == 11) {

																		alertText = "Superaquecimento";
																		isAlertText = true;
																	}

																}

																if (isAlertSound) {

																	if (debugLogging) {

																		FileLogger.writeLog('e', "ThreadConnectionBTdevice", "ThreadConnectionBTdevice::run: PlayAlertSound: " + alertIndex);
																	}
																	playAlert(alertIndex, alertCount, alertVolume, alertDuration);

																} else if (isAlertText) {

																	if (debugLogging) {

																		FileLogger.writeLog('e', "ThreadConnectionBTdevice", "ThreadConnectionBTdevice::run: textToSpeech: " + alertText);
																	}
																	// A spoken alert goes through TtsHelper and does not
																	// set alertInProgress, so it does not block later
																	// alerts.
																	TtsHelper.speak(alertText);
																}
															}

														} else {

															// Debug formatting runs only after a successful
															// parse, so on failure aLogString still holds at
															// most the battery text. The unprocessed line, with
															// the empty-reply count, is built only when that
															// text is empty.
															if (TextUtils.isEmpty(aLogString)) {

																aTextData = new String(data, "UTF-8");
																aLogString = "[OBD UNPROCESSED] [" + aTextData + "] #ERRORS: " + String.valueOf(VehicleState.emptyReplyCount);
																if (VehicleState.initStep == 2 && VehicleState.initSubStep == 1) {

																	aLogString = aLogString + " / Battery: " + String.format("%.2fV", VehicleState.batteryVoltage);
																}
															}
														}
													} catch (Exception eObd) {

														// Any exception from the OBD parse or from storing
														// its values lands here and is written to FileLogger
														// even when debugLogging is off. Queuing the next
														// command below still happens.
														aHexData=HexCodec.bytesToHexUpper(data);
														aTextData = new String(data, "UTF-8");
														aLogString = "[OBD <Rcvd Len: " + String.valueOf(readInt) + "] Text: [" + aTextData + "] / Hex: [" + aHexData + "] #ERRORS: " + String.valueOf(VehicleState.emptyReplyCount);
														aLogString = aLogString.replace("\t", "\\t");
														aLogString = aLogString.replace("\r", "\\r");
														aLogString = aLogString.replace("\n", "\\n");
														String errString = eObd.getMessage();
														FileLogger.writeLog('i', "ThreadConnectionBTdevice", "ThreadConnectionBTdevice::run: READ EXCEPTION ERROR: (" + errString + ")" + aLogString);
														aLogString = "[READ EXCEPTION ERROR] (" + errString + ")" + aLogString;
													}

													if (debugLogging) {

														aLogString = "[OBD <Rcvd Len: " + String.valueOf(readInt) + "] " + aLogString;
														aLogString = aLogString.replace("\t", "\\t");
														aLogString = aLogString.replace("\r", "\\r");
														aLogString = aLogString.replace("\n", "\\n");
													}

													// More than 15 in emptyReplyCount asks the handler for
													// a reconnect (1008, arg1 1). No next command is
													// queued, so no further request goes out from here.
													if (VehicleState.emptyReplyCount > 15) {

														if (debugLogging) {

															FileLogger.writeLog('e', "ThreadConnectionBTdevice", "ThreadConnectionBTdevice::run: ERROR MULTIPLE FAILURES!!!");
														}

														if (!canceled && handler != null) {

															Message msg_connect = handler.obtainMessage();
															msg_connect.what = 1008;
															msg_connect.obj = device;
															msg_connect.arg1 = 1;
															handler.sendMessage(msg_connect);
														}
													} else {

														// The next command is queued even when the parse
														// failed, so the OBD polling sequence keeps
														// advancing.
														pendingText = VehicleState.nextCommand();
													}
												}else{

													// Frames from an unrecognised device type are only
													// logged, and nothing is sent in reply.
													if (debugLogging) {

														aTextData=new String(data, "UTF-8");
														aHexData=HexCodec.bytesToHexUpper(data);
														aLogString = "[UNKNOW <Rcvd Len: "+String.valueOf(readInt)+"] Text: " + aTextData + " / Hex: " + aHexData;
														aLogString = aLogString.replace("\t", "\\t");
														aLogString = aLogString.replace("\r", "\\r");
														aLogString = aLogString.replace("\n", "\\n");
													}
												}
											}
										}
									} catch (Exception eProc) {

										// Catches failures from the XIOBX, AS or unknown-type
										// handling so that one bad frame does not end the read
										// loop.
										if (debugLogging) {

											aHexData=HexCodec.bytesToHexUpper(data);
											aTextData = new String(data, "UTF-8");
											String unknownLog = ("[UNKNOW <Rcvd Len: " + String.valueOf(readInt) + "] Text: " + aTextData + " / Hex: " + aHexData)
													.replace("\t", "\\t").replace("\r", "\\r").replace("\n", "\\n");
											String errString = eProc.getMessage();
											FileLogger.writeLog('i', "ThreadConnectionBTdevice", "ThreadConnectionBTdevice::run: READ EXCEPTION ERROR: (" + errString + ")" + unknownLog);
											aLogString = "[READ EXCEPTION ERROR] (" + errString + ")" + unknownLog;
										}
									}

									if (handler != null) {

										if (debugLogging) {

											// The finished log line goes both to the log file and
											// to the handler as message 1007, only when
											// debugLogging is set.
											aLogString = "[" + deviceName + "] " + aLogString;
											appendLog(aLogString+"\n","ALL");
											Message msg_log = handler.obtainMessage(1007, aLogString);
											msg_log.sendToTarget();
										}
									}

									// Reset here so the next pass processes nothing unless
									// readResponse returns new bytes.
									readInt = -1;
									if(pendingText != null && !TextUtils.isEmpty(pendingText)){

										if(deviceType.toUpperCase().contains("OBD")){

											// While runState is 0, each OBD command is delayed by
											// one second, which slows polling.
											if(VehicleState.runState==0){

												Thread.sleep(1000);
											}
											if (handler != null) {

												// The response timeout is posted before sending, so
												// a reply that arrives quickly still finds it to
												// remove.
												handler.postDelayed(responseTimeoutTask, 30000L);
											}
										}
										sendBytes(pendingText.getBytes());
										pendingText="";
									}
								}

								// An error in readResponse or sendBytes during this pass ends the
								// loop, which leads to the reconnect request below.
								if(ioError) {

									if(debugLogging){

										FileLogger.writeLog('e',"ThreadConnectionBTdevice","ThreadConnectionBTdevice::run: ["+deviceName+"] *READING/WRITING ERROR*");
									}

									break;
								}
							}catch(Exception e){


								// Any exception during a pass, for example an interrupted sleep,
								// clears reading and so ends the loop after this pass. The pending
								// response timeout is dropped.
								reading=false;
								String errString = "["+deviceName+"] *ERROR* "+e.getMessage();
								if(debugLogging){

									FileLogger.writeLog('e',"ThreadConnectionBTdevice","ThreadConnectionBTdevice::run: "+errString);
								}
								if (handler != null) {

									timeoutCount=0;
									handler.removeCallbacks(responseTimeoutTask);
									if(debugLogging){

										Message msg_log = handler.obtainMessage(1007,errString);
										msg_log.sendToTarget();
									}
								}
							}
						}

						if(debugLogging){

							FileLogger.writeLog('i',"ThreadConnectionBTdevice","ThreadConnectionBTdevice::run: ["+deviceName+"] EXITING LOOP ");
						}
					}

				}catch(Exception e){

					reading=false;
					String errString=e.getMessage();
					if(debugLogging){

						FileLogger.writeLog('e',"ThreadConnectionBTdevice","ThreadConnectionBTdevice::run: ["+deviceName+"] *ERROR* "+errString);
					}
				}

				// After the loop ends without cancel, the handler gets 1008 with the device and
				// arg1 1 when an I/O error occurred, or 1006 with the name otherwise. A canceled
				// connection sends neither.
				if(!canceled){

					if(handler!=null){
						
						if(debugLogging){

							Message msg_log = handler.obtainMessage(1007, "[" + deviceName + "] DISCONNECTED_DEVICE!!!");
							msg_log.sendToTarget();
						}

						if(!ioError){

							Message aMsg = handler.obtainMessage(1006, deviceName);
							aMsg.sendToTarget();

						}else{

							Message aMsg = handler.obtainMessage();
							aMsg.what = 1008;
							aMsg.obj = device;
							aMsg.arg1 = 1;
							handler.sendMessage(aMsg);
						}
					}
				}
			}
		}
		
		
	}
	




}
