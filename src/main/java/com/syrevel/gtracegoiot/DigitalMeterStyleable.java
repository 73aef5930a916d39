/*
 * Maps each attribute name of DigitalMeterSyrevelTeslaView to a position in the array of the same
 * name, so code that reads styled values can look each one up by name.
 */
package com.syrevel.gtracegoiot;

/**
 * Each index constant points into DigitalMeterSyrevelTeslaView: 18 constants, 0 through 17, for 18
 * array entries. Adding or reordering an attribute means changing both the array and the indices
 * together.
 */
public final class DigitalMeterStyleable {

	/**
	 * Indices 0 to 3 cover speed and RPM limits and current values, 4 to 7 the on and off colors,
	 * and 8 to 17 the scale and dial text sizes and colors, in the same order as the array.
	 */
	public static final int DigitalMeterSyrevelTeslaView_maxSpeed = 0x00000000;
	public static final int DigitalMeterSyrevelTeslaView_currentSpeed = 0x00000001;
	public static final int DigitalMeterSyrevelTeslaView_maxRPM = 0x00000002;
	public static final int DigitalMeterSyrevelTeslaView_currentRPM = 0x00000003;
	public static final int DigitalMeterSyrevelTeslaView_onSpeedColor = 0x00000004;
	public static final int DigitalMeterSyrevelTeslaView_offSpeedColor = 0x00000005;
	public static final int DigitalMeterSyrevelTeslaView_onRPMColor = 0x00000006;
	public static final int DigitalMeterSyrevelTeslaView_offRPMColor = 0x00000007;
	public static final int DigitalMeterSyrevelTeslaView_scaleTextColor = 0x00000008;
	public static final int DigitalMeterSyrevelTeslaView_scaleTextSize = 0x00000009;
	public static final int DigitalMeterSyrevelTeslaView_dialSpeedTextSize = 0x0000000a;
	public static final int DigitalMeterSyrevelTeslaView_dialSpeedTextColor = 0x0000000b;
	public static final int DigitalMeterSyrevelTeslaView_dialSpeedUnitTextSize = 0x0000000c;
	public static final int DigitalMeterSyrevelTeslaView_dialSpeedUnitTextColor = 0x0000000d;
	public static final int DigitalMeterSyrevelTeslaView_dialRPMTextSize = 0x0000000e;
	public static final int DigitalMeterSyrevelTeslaView_dialRPMTextColor = 0x0000000f;
	public static final int DigitalMeterSyrevelTeslaView_dialRPMUnitTextSize = 0x00000010;
	public static final int DigitalMeterSyrevelTeslaView_dialRPMUnitTextColor = 0x00000011;
	/**
	 * Ids in index order: entry 0 is read through DigitalMeterSyrevelTeslaView_maxSpeed and entry
	 * 17 through DigitalMeterSyrevelTeslaView_dialRPMUnitTextColor; each id is one more than the
	 * one before it.
	 */
	public static final int[] DigitalMeterSyrevelTeslaView = {
		2130771968, 2130771969, 2130771970, 2130771971, 2130771972, 2130771973, 2130771974, 2130771975,
		2130771976, 2130771977, 2130771978, 2130771979, 2130771980, 2130771981,
		2130771982, 2130771983, 2130771984, 2130771985
	};
}
