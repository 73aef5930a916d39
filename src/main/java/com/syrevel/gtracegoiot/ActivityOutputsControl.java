/*
 * Shows four output toggles, fills them from DeviceStatus and XiobxStatus, and sends output
 * changes over BluetoothLink, either through the listeners set on the toggles or from recognized
 * speech. handleVoiceCommand turns a phrase into a four-character flag string, with 0 for off, 1
 * for on and 2 for leave as is. sendCommand writes that string to the XIOBX target when
 * XiobxStatus.enabled, and as a checksummed packet to the AS target when DeviceStatus.active.
 * While a command is being sent, polling through DelayedTaskRunner and the toggles are switched
 * off. A failed send switches both back on, and a successful one hands control to ResultCheckTask
 * after a delay. onCreate must build the views before any of these methods run.
 */
package com.syrevel.gtracegoiot;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.speech.RecognizerIntent;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import java.util.ArrayList;

/**
 * Screen with four output toggles. Their state is read from DeviceStatus or XiobxStatus, and
 * commands go out over BluetoothLink. Voice text can also set the outputs.
 */
public class ActivityOutputsControl extends Activity {
    private Intent intent;
    private SharedPreferences prefs = null;
    DelayedTaskRunner taskScheduler = null;
	Runnable pollTask = null;
	TextView outputLabel1 = null;
	TextView outputLabel2 = null;
	TextView outputLabel3 = null;
	TextView outputLabel4 = null;
	ToggleButton outputToggle1 = null;
	ToggleButton outputToggle2 = null;
	ToggleButton outputToggle3 = null;
	ToggleButton outputToggle4 = null;
	/**
	 * Phrase passed in the TEXT_SPEECH extra, possibly null when the extra is missing; onResume
	 * handles it once and then clears it.
	 */
	String speechText = "";
    /**
     * On/off state last shown for each output, rewritten on every refreshToggleStates call.
     */
    boolean output1On = false;
    boolean output2On = false;
    boolean output3On = false;
    boolean output4On = false;
	/**
	 * Request code that onActivityResult matches to recognize speech recognition results.
	 */
	static final int REQUEST_CODE_SPEECH = 7651;
	private ImageButton speakButton = null;
	private BluetoothLink connection = null;
    
    /**
     * Each output starts at 0. It takes the DeviceStatus value when the device is active, then the
     * XiobxStatus value when that is enabled and nonzero. Only a final value of exactly 1 shows
     * ON. Example: device output1 = 1 with remote output1 = 0 gives ON, but remote output1 = 2
     * gives OFF.
     */
    final void refreshToggleStates() {
        byte output1 = 0;
        byte output2 = 0;
        byte output3 = 0;
        byte output4 = 0;
        
        // Reset first so an output with no active source reads as off.
        output1On = false;
        output2On = false;
        output3On = false;
        output4On = false;

        if (DeviceStatus.active) {
            output1 = DeviceStatus.output1;
            output2 = DeviceStatus.output2;
            output3 = DeviceStatus.output3;
            output4 = DeviceStatus.output4;
        }
        
        // Remote values only override the device values when they are set
        if (XiobxStatus.enabled) {
            if (XiobxStatus.output1 != 0) {
                output1 = XiobxStatus.output1;
            }
            if (XiobxStatus.output2 != 0) {
                output2 = XiobxStatus.output2;
            }
            if (XiobxStatus.output3 != 0) {
                output3 = XiobxStatus.output3;
            }
            if (XiobxStatus.output4 != 0) {
                output4 = XiobxStatus.output4;
            }
        }

        if (output1 == 1) {
            output1On = true;
        }
        if (output2 == 1) {
            output2On = true;
        }
        if (output3 == 1) {
            output3On = true;
        }
        if (output4 == 1) {
            output4On = true;
        }

		setToggleState(outputToggle1, output1On);
		setToggleState(outputToggle2, output2On);
		setToggleState(outputToggle3, output3On);
		setToggleState(outputToggle4, output4On);
    }

	/**
	 * setChecked is called only when the state differs, but the ON or OFF styling is applied on
	 * every call.
	 */
	public void setToggleState(ToggleButton button, boolean flag) {
		if (button.isChecked() != flag) {
        	button.setChecked(flag);
        }

		if (flag) {
			button.setText("ON");
			button.setTextColor(Color.BLUE);
			button.setTextSize(22);
			button.setTypeface(null, Typeface.BOLD);
		}
		else { // OFF
			button.setText("OFF");
			button.setTextColor(Color.DKGRAY);
			button.setTextSize(22);
			button.setTypeface(null, Typeface.NORMAL);
		}
	}

	/**
	 * Takes one character per output, 1 to 4, where 0 is off, 1 is on and 2 keeps the current
	 * state. Polling and toggles stay disabled for the whole send, and the finally block decides
	 * how they come back.
	 */
	public void sendCommand(String outputsFlags) {
		boolean success = false;
		boolean adapterEnabled = false;

		setPollingEnabled(false);

		// flags[0] to flags[3] map to outputs 1 to 4 in that order.
		byte[] flags = HexCodec.binaryStringToBytes(outputsFlags);
		byte outputFlag1 = flags[0];
		byte outputFlag2 = flags[1];
		byte outputFlag3 = flags[2];
		byte outputFlag4 = flags[3];

		try {
			setTogglesEnabled(false);

			adapterEnabled = (connection != null) && connection.isAdapterEnabled();
			if (adapterEnabled) {
				if (XiobxStatus.enabled) {
					try {
						// The remote path sends the flag string as text after a DSSP|2| prefix,
						// with any 2s left in place.
						byte[] payload = ("DSSP|2|" + outputsFlags).getBytes();
						// Each target gets at most two write attempts.
						success = connection.write("", "XIOBX", payload);
						if (!success) {
							// Second try
							success = connection.write("", "XIOBX", payload);
						}
					}
					catch (Exception e) {
						// A failed remote write is reported through the result below
					}
				}

				// When the device path writes, its result replaces the remote result in success.
				if (DeviceStatus.active) {
					// Each 2 is replaced with the device's current value, so the packet carries a
					// full state for all four outputs.
					if (outputFlag1 == 2) {
						outputFlag1 = DeviceStatus.output1;
					}
					if (outputFlag2 == 2) {
                        outputFlag2 = DeviceStatus.output2;
					}
					if (outputFlag3 == 2) {
                        outputFlag3 = DeviceStatus.output3;
					}
					if (outputFlag4 == 2) {
                        outputFlag4 = DeviceStatus.output4;
					}
					
					// Builds the bit text with output 4 first, followed by four zero digits.
					// Example: outputs 1 to 4 = 1, 0, 1, 0 give "0101 0000".
					byte outputs = HexCodec.binaryStringToByte(String.valueOf(outputFlag4) + outputFlag3 + outputFlag2 + outputFlag1 + " 0000");
					String hexString = String.format(" %02X", outputs);
					
					byte[] content = HexCodec.hexStringToBytes("41 53 01 06" + hexString);
					if (content != null) {
						// The checksum is the sum of all content bytes, and it wraps at 8 bits
						// because crc is a byte. Example: 0xF0 + 0x20 leaves 0x10. %02X on a byte
						// prints it unsigned, so a negative sum still gives two hex digits.
						byte crc = 0;
						for (byte b : content) {
							crc += (byte) (b & 0xFF);
						}
						String crcText = String.format("%02X", crc);
						String texto = HexCodec.bytesToHex(content);
						byte[] packet = HexCodec.hexStringToBytes(texto + crcText);
						
						success = connection.write("", "AS", packet);
						if (!success) {
							// Second try
							success = connection.write("", "AS", packet);
						}
					}
				}
			}
		}
		finally {
			// Reached after a result or any exception. A missing connection or a disabled adapter
			// gets a different message from a failed write.
			if (!success) {
	                if (!adapterEnabled) {
		                Toast.makeText(ActivityOutputsControl.this, "*ERRO* Bluetooth desabilitado!", Toast.LENGTH_SHORT).show();
		            }
		            else {
		                Toast.makeText(ActivityOutputsControl.this, "*ERRO* Comando não enviado!", Toast.LENGTH_SHORT).show();
		            }
		            // On failure the screen is given back at once, with the toggles re-enabled and
		            // polling rescheduled.
		            setTogglesEnabled(true);
				    setPollingEnabled(true);
			}
			else {
				// On success the toggles and polling stay off here; ResultCheckTask runs 1500 ms
				// later on the calling thread's looper.
				new Handler().postDelayed(new ResultCheckTask(ActivityOutputsControl.this), 1500);
			}
		}
	}

	public void setTogglesEnabled(boolean flag) {
		outputToggle1.setEnabled(flag);
		outputToggle2.setEnabled(flag);
		outputToggle3.setEnabled(flag);
		outputToggle4.setEnabled(flag);
	}

	/**
	 * Accepts a phrase starting with DESATIVAR or DESLIGAR (turn off), or with ATIVAR or LIGAR
	 * (turn on); any other phrase does nothing. An output is selected when the text contains SAÍDA
	 * plus its digit or number word, or contains its label. Unselected outputs get 2. Matching is
	 * by substring. Example: "LIGAR SAÍDA 2" with empty labels gives 2122.
	 */
	public void handleVoiceCommand(String commandText) {
		String tmpVoiceText = "";
		String voiceCommand = "";
		tmpVoiceText = commandText.toUpperCase();
		if (!TextUtils.isEmpty(tmpVoiceText)) {
			if ((tmpVoiceText.startsWith("DESATIVAR")) || (commandText.toUpperCase().startsWith("ATIVAR")) || (tmpVoiceText.startsWith("DESLIGAR")) || (commandText.toUpperCase().startsWith("LIGAR"))) {
				// Hyphens become spaces in both the phrase and the labels, so hyphenated labels
				// still match.
				tmpVoiceText = commandText.toUpperCase().replace("-", " ");
				// These are the same texts shown in the output labels. An empty one selects
				// nothing.
				String tempOutputText1 = TrackerApplication.output1Label.toUpperCase();
				String tempOutputText2 = TrackerApplication.output2Label.toUpperCase();
				String tempOutputText3 = TrackerApplication.output3Label.toUpperCase();
				String tempOutputText4 = TrackerApplication.output4Label.toUpperCase();
				tempOutputText1 = tempOutputText1.replace("-", " ");
				tempOutputText2 = tempOutputText2.replace("-", " ");
				tempOutputText3 = tempOutputText3.replace("-", " ");
				tempOutputText4 = tempOutputText4.replace("-", " ");
				String[] outputsFlags = new String[4];
				// The off words are tested first because DESATIVAR also contains ATIVAR, which the
				// branch below checks.
				if ((tmpVoiceText.startsWith("DESATIVAR")) || (tmpVoiceText.startsWith("DESLIGAR"))) {
					if (((tmpVoiceText.contains("SAÍDA")) && ((tmpVoiceText.contains("1")) || (tmpVoiceText.contains("UM")))) || (!tempOutputText1.isEmpty() && tmpVoiceText.contains(tempOutputText1))) {
						outputsFlags[0] = "0";
					} else {
						outputsFlags[0] = "2";
					}
					if (((tmpVoiceText.contains("SAÍDA")) && ((tmpVoiceText.contains("2")) || (tmpVoiceText.contains("DOIS")))) || (!tempOutputText2.isEmpty() && tmpVoiceText.contains(tempOutputText2))) {
						outputsFlags[1] = "0";
					} else {
						outputsFlags[1] = "2";
					}
					if (((tmpVoiceText.contains("SAÍDA")) && ((tmpVoiceText.contains("3")) || (tmpVoiceText.contains("TRÊS")))) || (!tempOutputText3.isEmpty() && tmpVoiceText.contains(tempOutputText3))) {
						outputsFlags[2] = "0";
					} else {
						outputsFlags[2] = "2";
					}
					if (((tmpVoiceText.contains("SAÍDA")) && ((tmpVoiceText.contains("4")) || (tmpVoiceText.contains("QUATRO")))) || (!tempOutputText4.isEmpty() && tmpVoiceText.contains(tempOutputText4))) {
						outputsFlags[3] = "0";
					} else {
						outputsFlags[3] = "2";
					}
					voiceCommand = outputsFlags[0] + "" + outputsFlags[1] + "" + outputsFlags[2] + "" + outputsFlags[3];
					sendCommand(voiceCommand);
				} 
				else if (tmpVoiceText.contains("ATIVAR") || commandText.toUpperCase().startsWith("LIGAR")) {
					if (((tmpVoiceText.contains("SAÍDA")) && ((tmpVoiceText.contains("1")) || (tmpVoiceText.contains("UM")))) || (!tempOutputText1.isEmpty() && tmpVoiceText.contains(tempOutputText1))) {
						outputsFlags[0] = "1";
					} else {
						outputsFlags[0] = "2";
					}
					if (((tmpVoiceText.contains("SAÍDA")) && ((tmpVoiceText.contains("2")) || (tmpVoiceText.contains("DOIS")))) || (!tempOutputText2.isEmpty() && tmpVoiceText.contains(tempOutputText2))) {
						outputsFlags[1] = "1";
					} else {
						outputsFlags[1] = "2";
					}
					if (((tmpVoiceText.contains("SAÍDA")) && ((tmpVoiceText.contains("3")) || (tmpVoiceText.contains("TRÊS")))) || (!tempOutputText3.isEmpty() && tmpVoiceText.contains(tempOutputText3))) {
						outputsFlags[2] = "1";
					} else {
						outputsFlags[2] = "2";
					}
					if (((tmpVoiceText.contains("SAÍDA")) && ((tmpVoiceText.contains("4")) || (tmpVoiceText.contains("QUATRO")))) || (!tempOutputText4.isEmpty() && tmpVoiceText.contains(tempOutputText4))) {
						outputsFlags[3] = "1";
					} else {
						outputsFlags[3] = "2";
					}
					voiceCommand = outputsFlags[0] + "" + outputsFlags[1] + "" + outputsFlags[2] + "" + outputsFlags[3];
					sendCommand(voiceCommand);
				}
			}
		}
	}

	/**
	 * true schedules pollTask after 1000 ms and false cancels it; the method does nothing until
	 * onCreate has created taskScheduler.
	 */
	public void setPollingEnabled(boolean flag) {
		if (taskScheduler != null) {
    		if (flag) {
	    		taskScheduler.schedule(pollTask, 1000);
	    	}
	    	else {
	    		taskScheduler.cancel(pollTask);
	    	}
    	}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_CODE_SPEECH) {
            if (resultCode == RESULT_OK) {
            	// Only the first recognition result is used.
            	ArrayList<String> validCommands = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
				if (validCommands.size() > 0) {
					String command = validCommands.get(0);
					handleVoiceCommand(command);
				}
            }
        }
	}

		/**
		 * Back always goes to ActivityMessenger, using CLEAR_TOP to return to an existing
		 * instance, and finishes this screen.
		 */
		@Override
		public void onBackPressed() {
			Intent startActivityIntent = new Intent(ActivityOutputsControl.this, ActivityMessenger.class);
			startActivityIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(startActivityIntent);
			finish();
			super.onBackPressed();
		}

		@Override
		@SuppressLint("NewApi")
		protected void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			setContentView(R.layout.activity_outputs_control);
			
			intent = getIntent();
			if(intent != null) {
			    // Null when the extra is absent; the isEmpty check in onResume covers that case.
			    speechText = intent.getStringExtra("TEXT_SPEECH");
			}
			
			prefs = getSharedPreferences("com.syrevel.gtracegoiot.prefs", Context.MODE_PRIVATE);
			
			// A null link is treated as a disabled adapter by sendCommand.
			connection = BluetoothLink.getInstance(this, null, "ActivityOutputs");

			outputLabel1 = (TextView) findViewById(R.id.m_lblTextOutput1);
			outputLabel1.setText(TrackerApplication.output1Label);

            outputLabel2 = (TextView) findViewById(R.id.m_lblTextOutput2);
			outputLabel2.setText(TrackerApplication.output2Label);

            outputLabel3 = (TextView) findViewById(R.id.m_lblTextOutput3);
			outputLabel3.setText(TrackerApplication.output3Label);
			
			outputLabel4 = (TextView) findViewById(R.id.m_lblTextOutput4);
			outputLabel4.setText(TrackerApplication.output4Label);
			
			outputToggle1 = (ToggleButton) findViewById(R.id.m_tbtOutput1Status);
			outputToggle2 = (ToggleButton) findViewById(R.id.m_tbtOutput2Status);
			outputToggle3 = (ToggleButton) findViewById(R.id.m_tbtOutput3Status);
			outputToggle4 = (ToggleButton) findViewById(R.id.m_tbtOutput4Status);
			
			// Draws the initial state before the listeners and polling are set up.
			refreshToggleStates();
			
			outputToggle1.setOnClickListener(new OutputToggleListener1(this));

			outputToggle2.setOnClickListener(new OutputToggleListener2(this));

			outputToggle3.setOnClickListener(new OutputToggleListener3(this));

			outputToggle4.setOnClickListener(new OutputToggleListener4(this));
			
			speakButton = (ImageButton) findViewById(R.id.m_imbSpeak);
			// The speak button is wired only when the layout has one.
			if (speakButton != null) {
				speakButton.setOnClickListener(new SpeakClickListener(this));
			}

			// Poll task controls

			// Initialize task scheduler
			taskScheduler = new DelayedTaskRunner(this);

			// Define runnable task for scheduler
			pollTask = new PollTask(this);

			// Enable polling
			setPollingEnabled(true);
		}

		@Override
		protected void onDestroy() {
			// Disable polling
			setPollingEnabled(false);

			super.onDestroy();
		}

	@Override

	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Below API level 5 the platform does not call onBackPressed, so the first back key press
		// is routed to it here.
		if ((Build.VERSION.SDK_INT < Build.VERSION_CODES.ECLAIR) && (keyCode == KeyEvent.KEYCODE_BACK) && (event.getRepeatCount() == 0)) {
			// Take care of calling this method on earlier versions of the platform where it doesn't exist.
			onBackPressed();
			return true;
		}

		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onResume() {
		super.onResume();
		
		// A phrase passed in by intent is handled here, after onCreate has built the views, and
		// then cleared so it runs only once.
		if (!TextUtils.isEmpty(speechText)) {
            handleVoiceCommand(speechText);
            speechText = "";
		}
	}
}
