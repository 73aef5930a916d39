/*
 * Keeps the vehicle's live OBD-II readings, trip statistics and the adapter command sequence in
 * static fields that every caller shares. nextCommand picks the next adapter request from initStep
 * and initSubStep and advances them. parseResponse then decodes the reply to that request: mode 01
 * and 02 PIDs go to setters that scale the raw bytes, trouble-code and VIN replies become strings
 * and arrays, and speed and run-state checks update trip distance, duration and idle time. The two
 * calls must alternate, because a reply is tied to its request only by the slot nextCommand has
 * already moved to. formatPidValue and the summary texts turn stored values into display strings,
 * partly in Portuguese.
 */
package com.syrevel.gtracegoiot;

import android.text.TextUtils;

import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Every member is static, so the whole process shares one copy of this state. The setters,
 * parseResponse, nextCommand and resetTripData all write the same fields, and nothing here is
 * synchronized.
 */
public class VehicleState {
    // number of consecutive responses that carried no OBD data
    public static int emptyReplyCount = 0;
    public static boolean connected = false;
    /**
     * While this is false, nextCommand returns an empty string and leaves initStep and initSubStep
     * as they are; reset sets it back to true.
     */
    public static boolean sendEnabled = true;
    /**
     * Set false at the AT Z slot of stage 1, and true once stage 4 starts sending one request per
     * supported PID.
     */
    public static boolean queryingPids = false;
    // when set, a mode 04 (clear DTCs) request follows the next DTC read
    public static boolean clearDtcPending = false;
    /**
     * Cleared at the start of every parseResponse call and set only when the run-state test flips
     * runState, so it describes the latest reply alone.
     */
    public static boolean stateChanged = false;
    /**
     * Cleared at the start of every parseResponse call; set when a speed reply carries a value
     * different from the stored vehicleSpeed.
     */
    public static boolean speedChanged = false;
    /**
     * overSpeedCount, overRpmCount and longStopCount are only cleared in this file, in
     * resetTripData.
     */
    public static int overSpeedCount = 0;
    public static int overRpmCount = 0;
    public static int longStopCount = 0;
    /**
     * Copy of TrackerApplication.canOdometer taken when a trip opens; resetTripData sets it to
     * zero.
     */
    public static double tripStartDistance = 0;
    /**
     * Refreshed from TrackerApplication.canOdometer on each speed sample that adds distance, so it
     * holds the running meter total rather than a per-trip value.
     */
    public static double distanceTotal = 0;
    /**
     * TrackerApplication.canSecondsMeter in hours, taken when a trip opens. elapsedHours is the
     * same meter read on every later running pass, so the difference between the two is the
     * meter's growth since the trip opened.
     */
    public static double tripStartHours = 0;
    public static double elapsedHours = 0;
    /**
     * rpmSampleCount, sumRpm, averageRpm and maxRpm count only replies with a non-zero rpm, so
     * engine-off samples do not pull the average down.
     */
    public static int rpmSampleCount = 0;
    public static double averageRpm = 0;
    public static double maxRpm = 0;
    public static double sumRpm = 0;
    /**
     * Metres integrated from speed samples since the last resetTripData, whatever the ignition
     * status; averageSpeed divides this by tripDurationSeconds.
     */
    public static double distanceMeters = 0;
    /**
     * Epoch milliseconds. A tripStartTime of 0 means no trip is open; a non-zero tripEndTime means
     * the last trip was closed and has not been reopened.
     */
    public static Long tripStartTime = 0L;
    public static Long tripEndTime = 0L;
    /**
     * Time of the previous running pass of the run-state test; the gap from it to now is what gets
     * added to tripDurationSeconds.
     */
    public static Long lastUpdateTime = 0L;
    public static double tripDurationSeconds = 0;
    /**
     * idleStartTime is the time of the last stopped-while-running speed sample, or 0 when not
     * idling. idleSeconds covers the current stop, and idleDuration is the sum of all stops in the
     * trip.
     */
    public static Long idleStartTime = 0L;
    public static double idleSeconds = 0;
    public static double idleDuration = 0;
    /**
     * runState is 1 while the engine counts as running and 0 otherwise; prevRunState keeps the
     * value from the pass before, so the edges between them can open and close trips.
     */
    public static int prevRunState = 0;
    public static int runState = 0;
    /**
     * maxSpeed and previousSpeed are in km/h. previousTime and currentTime are the epoch
     * milliseconds of the last two speed replies, and 0 before the first.
     */
    public static double averageSpeed = 0;
    public static double maxSpeed = 0;
    public static double previousSpeed = 0;
    public static Long previousTime = 0L;
    public static Long currentTime = 0L;
    /**
     * Set when stage 5 issues its 0A request, the last of the three DTC reads.
     */
    public static Long lastDtcReadTime = 0L;
    // Time of the last reply parseResponse processed (0 = none yet), with the texts saved to
    // pref can_pdis at that moment
    public static long lastCommandTime = 0L;
    /**
     * Display strings that parseResponse rebuilds after each processed reply, from PIDs 01, 21, 41
     * and 61 to 63.
     */
    public static String mode01Text = "", milDistanceText = "", readinessText = "", torqueDataText = "";
    /**
     * First number read from the AT RV reply in step-2 slot 1, or 0 after a failed read. It is
     * compared with TrackerApplication.ignitionVoltage to decide the run state.
     */
    public static double batteryVoltage = 0;
    /**
     * Mode byte and PID byte of the last decoded reply. Both are reset to 0 at the start of
     * parseResponse, so a reply that cannot be decoded leaves them at 0.
     */
    public static int responseMode = 0;
    public static int responsePid = 0;
    /**
     * Space-separated two-digit hex PID numbers, each followed by a space, for example "01 03 0C
     * ", built by bitmaskToPidList from a PID 00 reply.
     */
    public static String supportedPids01To20 = "";
    /**
     * milStatus is bit 7 of byte A of PID 01 (1 when the lamp is on); dtcCount is the low seven
     * bits of the same byte.
     */
    public static int milStatus = 0;
    public static int dtcCount = 0;
    /**
     * A code letter plus four hex digits from PID 02, such as "P0133"; "P0000" is stored as it is.
     */
    public static String freezeDtc = "";
    /**
     * Raw fuel-system codes from PID 03, turned into names through fuelSystemStatusNames only when
     * formatted.
     */
    public static int fuelSystem1Status = 0;
    public static int fuelSystem2Status = 0;
    /**
     * Values after scaling by the setters below. Temperatures are in degrees Celsius, pressures in
     * psi and speed in km/h, matching the units formatPidValue appends.
     */
    public static float engineLoad = 0;
    public static float coolantTemp = 0;
    public static float shortFuelTrim1 = 0;
    public static float longFuelTrim1 = 0;
    public static float shortFuelTrim2 = 0;
    public static float longFuelTrim2 = 0;
    public static float fuelPressure = 0;
    public static float manifoldPressure = 0;
    public static float engineRpm = 0;
    public static float vehicleSpeed = 0;
    public static float timingAdvance = 0;
    public static float intakeAirTemp = 0;
    public static float mafRate = 0;
    public static float throttlePosition = 0;
    /**
     * Raw PID 12 byte, turned into a name through secondaryAirStatusNames when formatted.
     */
    public static int secondaryAirCode = 0;
    public static int bank1Sensor1Present = 0;
    public static int bank1Sensor2Present = 0;
    public static int bank1Sensor3Present = 0;
    public static int bank1Sensor4Present = 0;
    public static int bank2Sensor1Present = 0;
    public static int bank2Sensor2Present = 0;
    public static int bank2Sensor3Present = 0;
    public static int bank2Sensor4Present = 0;
    public static float o2B1S1Voltage = 0;
    public static float o2B1S1FuelTrim = 0;
    public static float o2B1S2Voltage = 0;
    public static float o2B1S2FuelTrim = 0;
    public static float o2B1S3Voltage = 0;
    public static float o2B1S3FuelTrim = 0;
    public static float o2B1S4Voltage = 0;
    public static float o2B1S4FuelTrim = 0;
    public static float o2B2S1Voltage = 0;
    public static float o2B2S1FuelTrim = 0;
    public static float o2B2S2Voltage = 0;
    public static float o2B2S2FuelTrim = 0;
    public static float o2B2S3Voltage = 0;
    public static float o2B2S3FuelTrim = 0;
    public static float o2B2S4Voltage = 0;
    public static float o2B2S4FuelTrim = 0;
    /**
     * Raw PID 1C byte, turned into a name through obdStandardNames when formatted.
     */
    public static int obd_standard = 0;
    public static int o2B1S1Present = 0;
    public static int o2B1S2Present = 0;
    public static int o2B2S1Present = 0;
    public static int o2B2S2Present = 0;
    public static int o2B3S1Present = 0;
    public static int o2B3S2Present = 0;
    public static int o2B4S1Present = 0;
    public static int o2B4S2Present = 0;
    public static int auxInputStatus = 0;
    public static float runtimeSeconds = 0;
    public static String supportedPids21To40 = "";
    public static float distanceWithMil = 0;
    public static float fuelRailPressure = 0;
    public static float fuelRailGaugePressure = 0;
    public static float o2S1LambdaRatio = 0;
    public static float o2S1LambdaVoltage = 0;
    public static float o2S2LambdaRatio = 0;
    public static float o2S2LambdaVoltage = 0;
    public static float o2S3LambdaRatio = 0;
    public static float o2S3LambdaVoltage = 0;
    public static float o2S4LambdaRatio = 0;
    public static float o2S4LambdaVoltage = 0;
    public static float o2S5LambdaRatio = 0;
    public static float o2S5LambdaVoltage = 0;
    public static float o2S6LambdaRatio = 0;
    public static float o2S6LambdaVoltage = 0;
    public static float o2S7LambdaRatio = 0;
    public static float o2S7LambdaVoltage = 0;
    public static float o2S8LambdaRatio = 0;
    public static float o2S8LambdaVoltage = 0;
    public static float commandedEgr = 0;
    public static float egrError = 0;
    public static float evapPurge = 0;
    public static float fuelLevelPercent = 0;
    public static float warmUpsSinceCleared = 0;
    public static float distanceSinceCleared = 0;
    public static float evapVaporPressure = 0;
    public static float barometricPressure = 0;
    public static float o2S1CurrentRatio = 0;
    public static float o2S1Current = 0;
    public static float o2S2CurrentRatio = 0;
    public static float o2S2Current = 0;
    public static float o2S3CurrentRatio = 0;
    public static float o2S3Current = 0;
    public static float o2S4CurrentRatio = 0;
    public static float o2S4Current = 0;
    public static float o2S5CurrentRatio = 0;
    public static float o2S5Current = 0;
    public static float o2S6CurrentRatio = 0;
    public static float o2S6Current = 0;
    public static float o2S7CurrentRatio = 0;
    public static float o2S7Current = 0;
    public static float o2S8CurrentRatio = 0;
    public static float o2S8Current = 0;
    public static float catalystTempB1S1 = 0;
    public static float catalystTempB2S1 = 0;
    public static float catalystTempB1S2 = 0;
    public static float catalystTempB2S2 = 0;
    public static String supportedPids41To60 = "";
    /**
     * Readiness flags from PID 41 keep their bit weight, so a set flag can be 0x80 rather than 1;
     * formatPidValue tests only zero versus non-zero.
     */
    public static int compressionIgnition = 0;
    public static int comprehensiveAvail = 0;
    public static int comprehensiveIncomplete = 0;
    public static int fuelSystemAvail = 0;
    public static int fuelSystemIncomplete = 0;
    public static int misfireAvail = 0;
    public static int misfireIncomplete = 0;
    public static int egrAvail = 0;
    public static int egrIncomplete = 0;
    public static int o2HeaterAvail = 0;
    public static int o2HeaterIncomplete = 0;
    public static int o2SensorAvail = 0;
    public static int o2SensorIncomplete = 0;
    public static int acRefrigerantAvail = 0;
    public static int acRefrigerantIncomplete = 0;
    public static int secondaryAirAvail = 0;
    public static int secondaryAirIncomplete = 0;
    public static int evapSystemAvail = 0;
    public static int evapSystemIncomplete = 0;
    public static int heatedCatalystAvail = 0;
    public static int heatedCatalystIncomplete = 0;
    public static int catalystAvail = 0;
    public static int catalystIncomplete = 0;
    public static float controlModuleVoltage = 0;
    public static float absoluteLoad = 0;
    public static float commandedEquivalenceRatio = 0;
    public static float relativeThrottlePosition = 0;
    public static float ambientAirTemp = 0;
    public static float absoluteThrottleB = 0;
    public static float absoluteThrottleC = 0;
    public static float acceleratorPedalD = 0;
    public static float acceleratorPedalE = 0;
    public static float acceleratorPedalF = 0;
    public static float throttleActuatorPercent = 0;
    public static float milRunTime = 0;
    public static float timeSinceCleared = 0;
    public static float maxEquivalenceRatio = 0;
    public static float maxO2Voltage = 0;
    public static float maxO2Current = 0;
    public static float maxIntakePressure = 0;
    public static float maxMafRate = 0;
    public static int fuelTypeCode = 0;
    public static float fuelEthanolPercent = 0;
    public static float absEvapVaporPressure = 0;
    public static float evapVaporPressure2 = 0;
    public static float shortSecondaryO2TrimBank1 = 0;
    public static float shortSecondaryO2TrimBank3 = 0;
    public static float longSecondaryO2TrimBank1 = 0;
    public static float longSecondaryO2TrimBank3 = 0;
    public static float shortSecondaryO2TrimBank2 = 0;
    public static float shortSecondaryO2TrimBank4 = 0;
    public static float longSecondaryO2TrimBank2 = 0;
    public static float longSecondaryO2TrimBank4 = 0;
    public static float fuelRailAbsPressure = 0;
    public static float relativeAcceleratorPosition = 0;
    public static float hybridBatteryPercent = 0;
    public static float engineOilTemp = 0;
    public static float fuelInjectionTiming = 0;
    public static float fuelRate = 0;
    public static float emissionRequirements = 0;
    public static String supportedPids61To80 = "";
    public static float driverDemandTorque = 0;
    public static float actualTorque = 0;
    public static float referenceTorque = 0;
    public static float pid64Value = 0;
    public static float pid65Value = 0;
    public static float pid66Value = 0;
    public static float pid67Value = 0;
    public static float pid68Value = 0;
    public static float pid69Value = 0;
    public static float pid6AValue = 0;
    public static float pid6BValue = 0;
    public static float pid6CValue = 0;
    public static float pid6DValue = 0;
    public static float pid6EValue = 0;
    public static float pid6FValue = 0;
    public static float pid70Value = 0;
    public static float pid71Value = 0;
    public static float pid72Value = 0;
    public static float pid73Value = 0;
    public static float pid74Value = 0;
    public static float pid75Value = 0;
    public static float pid76Value = 0;
    public static float pid77Value = 0;
    public static float pid78Value = 0;
    public static float pid79Value = 0;
    public static float pid7AValue = 0;
    public static float pid7BValue = 0;
    public static float pid7CValue = 0;
    public static float pid7DValue = 0;
    public static float pid7EValue = 0;
    public static float pid7FValue = 0;
    public static String supportedPids81ToA0 = "";
    public static float pid81Value = 0;
    public static float pid82Value = 0;
    public static float pid83Value = 0;
    public static float pid84Value = 0;
    public static float pid85Value = 0;
    public static float pid86Value = 0;
    public static float pid87Value = 0;
    public static float pid88Value = 0;
    public static float pid89Value = 0;
    public static float pid8AValue = 0;
    public static float pid8BValue = 0;
    public static float pid8CValue = 0;
    public static float pid8DValue = 0;
    public static float pid8EValue = 0;
    public static float pid8FValue = 0;
    public static float pid90Value = 0;
    public static float pid91Value = 0;
    public static float pid92Value = 0;
    public static float pid93Value = 0;
    public static float pid94Value = 0;
    public static float pid95Value = 0;
    public static float pid96Value = 0;
    public static float pid97Value = 0;
    public static float pid98Value = 0;
    public static float pid99Value = 0;
    public static float pid9AValue = 0;
    public static float pid9BValue = 0;
    public static float pid9CValue = 0;
    public static float pid9DValue = 0;
    public static float pid9EValue = 0;
    public static float pid9FValue = 0;
    public static String supportedPidsA1ToC0 = "";
    public static float pidA1Value = 0;
    public static float pidA2Value = 0;
    public static float pidA3Value = 0;
    public static float pidA4Value = 0;
    public static float pidA5Value = 0;
    public static float pidA6Value = 0;
    public static float pidA7Value = 0;
    public static float pidA8Value = 0;
    public static float pidA9Value = 0;
    public static float pidAAValue = 0;
    public static float pidABValue = 0;
    public static float pidACValue = 0;
    public static float pidADValue = 0;
    public static float pidAEValue = 0;
    public static float pidAFValue = 0;
    public static float pidB0Value = 0;
    public static float pidB1Value = 0;
    public static float pidB2Value = 0;
    public static float pidB3Value = 0;
    public static float pidB4Value = 0;
    public static float pidB5Value = 0;
    public static float pidB6Value = 0;
    public static float pidB7Value = 0;
    public static float pidB8Value = 0;
    public static float pidB9Value = 0;
    public static float pidBAValue = 0;
    public static float pidBBValue = 0;
    public static float pidBCValue = 0;
    public static float pidBDValue = 0;
    public static float pidBEValue = 0;
    public static float pidBFValue = 0;
    /**
     * Codes from the last 03, 07 and 0A replies, each followed by a space, for example "P0133
     * C0123 "; empty when the reply held no codes.
     */
    public static String storedDtcs = "";
    public static String pendingDtcs = "";
    public static String permanentDtcs = "";
    /**
     * Printable characters of the last 09 02 reply.
     */
    public static String vehicleIdNumber = "";
    /**
     * The same codes as the strings above, one per element. Each is null until its mode is first
     * answered and again after reset, and an empty array when the reply held no codes.
     */
    static String[] storedDtcList = null;
    static String[] pendingDtcList = null;
    static String[] permanentDtcList = null;
    static int[] defaultMode07TestIDDefaultSupported = {1, 2, 3, 4, 5, 6, 7, 8, 9};
    /**
     * Numbers of every PID the vehicle reported, rebuilt from the six range strings. While it is
     * null, nextCommand runs discovery (stage 3) before the per-PID loop.
     */
    static int[] supportedPids = null;
    /**
     * initStep is the command stage: 1 adapter setup, 2 the polling round of voltage, rpm, speed
     * and the three DTC modes, 3 PID discovery plus VIN, 4 one request per supported PID, 5 DTC
     * reads, 6 the clear-codes request, 7 AT PC. initSubStep is the slot inside the stage, and in
     * stage 4 the index into supportedPids.
     */
    public static int initStep = 0;
    public static int initSubStep = 0;
    private static String[] mode09Labels = {"Supported PIDs", "VIN Count", "Vehicle ID Number", "Cal ID Count", "Calibration ID",
            "Cal Version Count", "Cal Version", "IPT Count", "IPT", "Control System count", "Control System ID"};
    /**
     * Lookup tables for raw codes shown by formatPidValue, queried with boxed ints.
     */
    public static HashMap fuelSystemStatusNames = new FuelSystemStatusMap();
    public static HashMap secondaryAirStatusNames = new SecondaryAirStatusMap();
    public static HashMap obdStandardNames = new ObdStandardMap();
    public static HashMap fuelTypeNames = new FuelTypeMap();
    public static HashMap dtcDescriptions = new DtcDescriptionMap();

    /**
     * Integer percent of 255: A = 200 gives 20000 / 255 = 78, with the fraction dropped before the
     * value is stored as a float.
     */
    public static void setAbsoluteThrottleB(int throttleA) {
        absoluteThrottleB = throttleA * 100 / 255;
    }

    /**
     * Minutes from the two bytes, high byte first: A = 1, B = 44 gives 256 + 44 = 300.
     */
    public static void setMilRunTime(int timeA, int timeB) {
        milRunTime = timeA * 256 + timeB;
    }

    /**
     * Same integer scaling as setAbsoluteThrottleB: A = 255 gives 100, and A = 1 gives 0.
     */
    public static void setAbsoluteThrottleC(int throttleA) {
        absoluteThrottleC = throttleA * 100 / 255;
    }

    /**
     * Minutes, high byte first: A = 0x02, B = 0x58 gives 512 + 88 = 600.
     */
    public static void setTimeSinceCleared(int timeA, int timeB) {
        timeSinceCleared = timeA * 256 + timeB;
    }

    /**
     * A = 64 gives 6400 / 255 = 25 after integer division.
     */
    public static void setAcceleratorPedalD(int pedalA) {
        acceleratorPedalD = pedalA * 100 / 255;
    }

    /**
     * The raw value is divided by 200 in integer arithmetic before the psi conversion. For
     * example, A = 0x9C, B = 0x40 gives 40000 / 200 = 200 kPa, about 29.01 psi.
     */
    public static void setAbsEvapVaporPressure(int pressureA, int pressureB) {
        absEvapVaporPressure = kpaToPsi((pressureA * 256 + pressureB) / 200);
    }

    /**
     * A = 51 gives 5100 / 255 = 20.
     */
    public static void setAcceleratorPedalE(int pedalA) {
        acceleratorPedalE = pedalA * 100 / 255;
    }

    /**
     * Offset by 32767 and treated as pascals: A = 0x80, B = 0x00 gives 1 Pa, about 0.000145 psi.
     * Raw values below 0x7FFF give negative pressures.
     */
    public static void setEvapVaporPressure2(int pressureA, int pressureB) {
        evapVaporPressure2 = paToPsi(pressureA * 256 + pressureB - 32767);
    }

    public static void setAcceleratorPedalF(int pedalA) {
        acceleratorPedalF = pedalA * 100 / 255;
    }

    public static void setShortSecondaryO2Trim13(int trimA, int trimB) {
        shortSecondaryO2TrimBank1 = trimA * 0 - 100;
        shortSecondaryO2TrimBank3 = trimB * 0 - 100;
    }

    /**
     * A = 128 gives 12800 / 255 = 50.
     */
    public static void setThrottleActuatorPercent(int throttleActuatorA) {
        throttleActuatorPercent = throttleActuatorA * 100 / 255;
    }

    public static void setLongSecondaryO2Trim13(int trimA, int trimB) {
        longSecondaryO2TrimBank1 = trimA * 0 - 100;
        longSecondaryO2TrimBank3 = trimB * 0 - 100;
    }

    public static void setFuelTypeCode(int fuelTypeA) {
        fuelTypeCode = fuelTypeA;
    }

    public static void setShortSecondaryO2Trim24(int trimA, int trimB) {
        shortSecondaryO2TrimBank2 = trimA * 0 - 100;
        shortSecondaryO2TrimBank4 = trimB * 0 - 100;
    }

    /**
     * A = 26 gives 2600 / 255 = 10.
     */
    public static void setFuelEthanolPercent(int ethanolA) {
        fuelEthanolPercent = ethanolA * 100 / 255;
    }

    public static void setLongSecondaryO2Trim24(int trimA, int trimB) {
        longSecondaryO2TrimBank2 = trimA * 0 - 100;
        longSecondaryO2TrimBank4 = trimB * 0 - 100;
    }

    /**
     * A = 102 gives 10200 / 255 = 40.
     */
    public static void setRelativeAcceleratorPosition(int pedalA) {
        relativeAcceleratorPosition = pedalA * 100 / 255;
    }

    /**
     * The raw value times 10 is kPa: A = 0, B = 100 gives 1000 kPa, about 145.04 psi.
     */
    public static void setFuelRailAbsPressure(int pressureA, int pressureB) {
        fuelRailAbsPressure = kpaToPsi((pressureA * 256 + pressureB) * 10);
    }

    /**
     * A = 204 gives 20400 / 255 = 80.
     */
    public static void setHybridBatteryPercent(int batteryA) {
        hybridBatteryPercent = batteryA * 100 / 255;
    }

    /**
     * Integer division by 128 happens before the offset. A = 0x69, B = 0 gives 26880 / 128 = 210,
     * minus 210 = 0 degrees; A = 0x6A, B = 0 gives 212 - 210 = 2.
     */
    public static void setFuelInjectionTiming(int timingA, int timingB) {
        fuelInjectionTiming = (timingA * 256 + timingB) / 128 - 210;
    }

    /**
     * Offset of 40: A = 130 gives 90 °C, and A = 0 gives -40 °C.
     */
    public static void setEngineOilTemp(int oilTempA) {
        engineOilTemp = oilTempA - 40;
    }

    /**
     * Integer division by 20: A = 0, B = 200 gives 10 L/h, and B = 219 also gives 10.
     */
    public static void setFuelRate(int fuelH, int fuelL) {
        fuelRate = (fuelH * 256 + fuelL) / 20;
    }

    public static void resetEmissionRequirements(int requirementsA) {
        emissionRequirements = 0.0F;
    }

    /**
     * Newton-metres, high byte first, converted to kgf·m: A = 1, B = 0x2C gives 300 N·m, about
     * 30.59 kgfm, which is shown as 31.
     */
    public static void setReferenceTorque(int torqueH, int torqueL) {
        referenceTorque = nmToKgfm(torqueH * 256 + torqueL);
    }

    /**
     * Percent offset by 125: A = 200 gives 75, and A = 100 gives -25.
     */
    public static void setDriverDemandTorque(int drivenPercent) {
        driverDemandTorque = drivenPercent - 125;
    }

    /**
     * Same offset as the driver demand: A = 125 gives 0.
     */
    public static void setActualTorque(int referencePercent) {
        actualTorque = referencePercent - 125;
    }

    /**
     * One newton-metre is about 0.101972 kgf·m, so 100 N·m gives 10.20.
     */
    private static float nmToKgfm(double torqueNm) {
        return (float) (0.101972 * torqueNm);
    }

    /**
     * Builds the display text for a mode and PID from the stored fields; a request mode and its
     * reply mode (request plus 0x40) pick the same branch. Modes 03, 07 and 0A return the matching
     * DTC string, and mode 09 returns the VIN whatever the PID. Modes 01 and 02 share one switch.
     * Any other mode, and any PID without a case, gives an empty string.
     */
    public static String formatPidValue(int mode, int pid) {
        String value = "";
        StringBuilder builder = new StringBuilder();
        if (mode != 1 && mode != 65 && mode != 2 && mode != 66) {
            if (mode != 3 && mode != 67) {
                if (mode != 7 && mode != 71) {
                    if (mode != 10 && mode != 74) {
                        if (mode == 9 || mode == 73) {
                            value = vehicleIdNumber;
                        }
                    } else {
                        value = permanentDtcs;
                    }
                } else {
                    value = pendingDtcs;
                }
            } else {
                value = storedDtcs;
            }
        } else {
            // Case labels are decimal PID numbers: case 33 is PID 0x21, case 65 is PID 0x41 and
            // case 160 is PID 0xA0, so PIDs 0x64 to 0x7F and the others without a case fall to the
            // empty default.
            switch (pid) {
                case 0:
                    value = supportedPids01To20;
                    break;
                case 1:
                    // milStatus 1 with dtcCount 3 gives "LIM ligada. 3 problemas."; a count of 0
                    // adds nothing after the lamp text.
                    if (milStatus == 1) {
                        builder.append("LIM ligada. ");
                    } else {
                        builder.append("LIM desligada. ");
                    }
                    if (dtcCount > 1) {
                        builder.append(dtcCount + " problemas.");
                    } else if (dtcCount == 1) {
                        builder.append("1 problema.");
                    }
                    value = builder.toString();
                    break;
                case 2:
                    value = freezeDtc;
                    break;
                case 3:
                    // Both status names are appended with no separator. A code missing from the
                    // map adds nothing, so two unknown codes give an empty string.
                    if (fuelSystemStatusNames.containsKey(fuelSystem1Status)) {
                        builder.append((String) fuelSystemStatusNames.get(fuelSystem1Status));
                    }
                    if (fuelSystemStatusNames.containsKey(fuelSystem2Status)) {
                        builder.append((String) fuelSystemStatusNames.get(fuelSystem2Status));
                    }
                    value = builder.toString();
                    break;
                case 4:
                    // %.0f rounds to a whole number for display, so a stored 49.6 would show as
                    // "50%".
                    value = String.format("%.0f", engineLoad) + "%";
                    break;
                case 5:
                    value = String.format("%.0f", coolantTemp) + " \u00b0C";
                    break;
                case 6:
                    value = String.format("%.0f", shortFuelTrim1) + "%";
                    break;
                case 7:
                    value = String.format("%.0f", longFuelTrim1) + "%";
                    break;
                case 8:
                    value = String.format("%.0f", shortFuelTrim2) + "%";
                    break;
                case 9:
                    value = String.format("%.0f", longFuelTrim2) + "%";
                    break;
                case 10:
                    // %.2f keeps two decimals: 43.511 psi shows as "43.51 psi".
                    value = String.format("%.2f", fuelPressure) + " psi";
                    break;
                case 11:
                    value = String.format("%.2f", manifoldPressure) + " psi";
                    break;
                case 12:
                    value = String.format("%.0f", engineRpm) + " rpm";
                    break;
                case 13:
                    value = String.format("%.0f", vehicleSpeed) + " km/h";
                    break;
                case 14:
                    value = String.format("%.0f", timingAdvance) + "\u00ba";
                    break;
                case 15:
                    value = String.format("%.0f", intakeAirTemp) + " \u00b0C";
                    break;
                case 16:
                    value = String.format("%.0f", mafRate) + " g/s";
                    break;
                case 17:
                    value = String.format("%.0f", throttlePosition) + "%";
                    break;
                case 18:
                    // A secondary-air code missing from the map gives an empty string.
                    if (secondaryAirStatusNames.containsKey(secondaryAirCode)) {
                        builder.append((String) secondaryAirStatusNames.get(secondaryAirCode));
                    }
                    value = builder.toString();
                    break;
                case 19:
                    // Each present sensor appends its bank and sensor label in bit order: a PID 13
                    // byte of 0x11 lists "B1S1. B2S1. ".
                    if (bank1Sensor1Present != 0) {
                        builder.append("B1S1. ");
                    }
                    if (bank1Sensor2Present != 0) {
                        builder.append("B1S2. ");
                    }
                    if (bank1Sensor3Present != 0) {
                        builder.append("B1S3. ");
                    }
                    if (bank1Sensor4Present != 0) {
                        builder.append("B1S4. ");
                    }
                    if (bank2Sensor1Present != 0) {
                        builder.append("B2S1. ");
                    }
                    if (bank2Sensor2Present != 0) {
                        builder.append("B2S2. ");
                    }
                    if (bank2Sensor3Present != 0) {
                        builder.append("B2S3. ");
                    }
                    if (bank2Sensor4Present != 0) {
                        builder.append("B2S4. ");
                    }
                    value = builder.toString();
                    break;
                case 20:
                    // Voltage is shown to two decimals and trim as a whole percent: 0.45 V with a
                    // trim of 0 gives "0.45 V / 0%".
                    value = String.format("%.2f V / %.0f%%", o2B1S1Voltage, o2B1S1FuelTrim);
                    break;
                case 21:
                    value = String.format("%.2f V / %.0f%%", o2B1S2Voltage, o2B1S2FuelTrim);
                    break;
                case 22:
                    value = String.format("%.2f V / %.0f%%", o2B1S3Voltage, o2B1S3FuelTrim);
                    break;
                case 23:
                    value = String.format("%.2f V / %.0f%%", o2B1S4Voltage, o2B1S4FuelTrim);
                    break;
                case 24:
                    value = String.format("%.2f V / %.0f%%", o2B2S1Voltage, o2B2S1FuelTrim);
                    break;
                case 25:
                    value = String.format("%.2f V / %.0f%%", o2B2S2Voltage, o2B2S2FuelTrim);
                    break;
                case 26:
                    value = String.format("%.2f V / %.0f%%", o2B2S3Voltage, o2B2S3FuelTrim);
                    break;
                case 27:
                    value = String.format("%.2f V / %.0f%%", o2B2S4Voltage, o2B2S4FuelTrim);
                    break;
                case 28:
                    if (obdStandardNames.containsKey(obd_standard)) {
                        builder.append((String) obdStandardNames.get(obd_standard));
                    }
                    value = builder.toString();
                    break;
                case 29:
                    // PID 1D has four banks of two sensors, so the byte 0x41 gives "B1S1. B4S1. ".
                    if (o2B1S1Present != 0) {
                        builder.append("B1S1. ");
                    }
                    if (o2B1S2Present != 0) {
                        builder.append("B1S2. ");
                    }
                    if (o2B2S1Present != 0) {
                        builder.append("B2S1. ");
                    }
                    if (o2B2S2Present != 0) {
                        builder.append("B2S2. ");
                    }
                    if (o2B3S1Present != 0) {
                        builder.append("B3S1. ");
                    }
                    if (o2B3S2Present != 0) {
                        builder.append("B3S2. ");
                    }
                    if (o2B4S1Present != 0) {
                        builder.append("B4S1. ");
                    }
                    if (o2B4S2Present != 0) {
                        builder.append("B4S2. ");
                    }
                    value = builder.toString();
                    break;
                case 30:
                    value = String.valueOf(auxInputStatus);
                    break;
                case 31:
                    value = String.format("%.0f", runtimeSeconds) + " s";
                    break;
                case 32:
                    value = supportedPids21To40;
                    break;
                case 33:
                    value = String.format("%.0f", distanceWithMil) + " km";
                    break;
                case 34:
                    value = String.format("%.2f", fuelRailPressure) + " psi";
                    break;
                case 35:
                    value = String.format("%.2f", fuelRailGaugePressure) + " psi";
                    break;
                case 36:
                    // Ratio to two decimals and voltage rounded to whole volts: 1.0 and 4.0 give
                    // "1.00 / 4V".
                    value = String.format("%.2f / %.0fV", o2S1LambdaRatio, o2S1LambdaVoltage);
                    break;
                case 37:
                    value = String.format("%.2f / %.0fV", o2S2LambdaRatio, o2S2LambdaVoltage);
                    break;
                case 38:
                    value = String.format("%.2f / %.0fV", o2S3LambdaRatio, o2S3LambdaVoltage);
                    break;
                case 39:
                    value = String.format("%.2f / %.0fV", o2S4LambdaRatio, o2S4LambdaVoltage);
                    break;
                case 40:
                    value = String.format("%.2f / %.0fV", o2S5LambdaRatio, o2S5LambdaVoltage);
                    break;
                case 41:
                    value = String.format("%.2f / %.0fV", o2S6LambdaRatio, o2S6LambdaVoltage);
                    break;
                case 42:
                    value = String.format("%.2f / %.0fV", o2S7LambdaRatio, o2S7LambdaVoltage);
                    break;
                case 43:
                    value = String.format("%.2f / %.0fV", o2S8LambdaRatio, o2S8LambdaVoltage);
                    break;
                case 44:
                    value = String.format("%.0f", commandedEgr) + "%";
                    break;
                case 45:
                    value = String.format("%.0f", egrError) + "%";
                    break;
                case 46:
                    value = String.format("%.0f", evapPurge) + "%";
                    break;
                case 47:
                    value = String.format("%.0f", fuelLevelPercent) + "%";
                    break;
                case 48:
                    value = String.format("%.0f", warmUpsSinceCleared);
                    break;
                case 49:
                    value = String.format("%.0f", distanceSinceCleared) + " km";
                    break;
                case 50:
                    value = String.format("%.2f", evapVaporPressure) + " psi";
                    break;
                case 51:
                    value = String.format("%.2f", barometricPressure) + " psi";
                    break;
                case 52:
                    // Ratio to two decimals and current rounded to whole milliamps: a ratio of 1.0
                    // with 1 mA gives "1.00 / 1 mA".
                    value = String.format("%.2f / %.0f mA", o2S1CurrentRatio, o2S1Current);
                    break;
                case 53:
                    value = String.format("%.2f / %.0f mA", o2S2CurrentRatio, o2S2Current);
                    break;
                case 54:
                    value = String.format("%.2f / %.0f mA", o2S3CurrentRatio, o2S3Current);
                    break;
                case 55:
                    value = String.format("%.2f / %.0f mA", o2S4CurrentRatio, o2S4Current);
                    break;
                case 56:
                    value = String.format("%.2f / %.0f mA", o2S5CurrentRatio, o2S5Current);
                    break;
                case 57:
                    value = String.format("%.2f / %.0f mA", o2S6CurrentRatio, o2S6Current);
                    break;
                case 58:
                    value = String.format("%.2f / %.0f mA", o2S7CurrentRatio, o2S7Current);
                    break;
                case 59:
                    value = String.format("%.2f / %.0f mA", o2S8CurrentRatio, o2S8Current);
                    break;
                case 60:
                    value = String.format("%.0f", catalystTempB1S1) + " \u00b0C";
                    break;
                case 61:
                    value = String.format("%.0f", catalystTempB2S1) + " \u00b0C";
                    break;
                case 62:
                    value = String.format("%.0f", catalystTempB1S2) + " \u00b0C";
                    break;
                case 63:
                    value = String.format("%.0f", catalystTempB2S2) + " \u00b0C";
                    break;
                case 64:
                    value = supportedPids41To60;
                    break;
                case 65:
                    {
                        // Each of the eleven monitors prints its label and then "não." when its
                        // availability flag is 0, "SIM; OK." when it is available and complete, or
                        // "SIM; ocupado." when its incomplete flag is set.
                        builder.append("Componentes: ");
                        if (comprehensiveAvail != 0) {
                            builder.append("SIM; ");
                            if (comprehensiveIncomplete == 0) {
                                builder.append("OK. ");
                            } else {
                                builder.append("ocupado. ");
                            }
                        } else {
                            builder.append("n\u00e3o. ");
                        }
                        builder.append("Combust\u00edvel: ");
                        if (fuelSystemAvail != 0) {
                            builder.append("SIM; ");
                            if (fuelSystemIncomplete == 0) {
                                builder.append("OK. ");
                            } else {
                                builder.append("ocupado. ");
                            }
                        } else {
                            builder.append("n\u00e3o. ");
                        }
                        builder.append(": ");
                        if (misfireAvail != 0) {
                            builder.append("SIM; ");
                            if (misfireIncomplete == 0) {
                                builder.append("OK. ");
                            } else {
                                builder.append("ocupado. ");
                            }
                        } else {
                            builder.append("n\u00e3o. ");
                        }
                        // From the EGR monitor on, the label depends on compressionIgnition: zero
                        // uses the spark-ignition names, and non-zero uses the
                        // compression-ignition names such as "Filtro PM" and "Monitor NOx/SCR".
                        if (compressionIgnition == 0) {
                            builder.append("EGR: ");
                        } else {
                            builder.append("EGR e VVT: ");
                        }
                        if (egrAvail != 0) {
                            builder.append("SIM; ");
                            if (egrIncomplete == 0) {
                                builder.append("OK. ");
                            } else {
                                builder.append("ocupado. ");
                            }
                        } else {
                            builder.append("n\u00e3o. ");
                        }
                        if (compressionIgnition == 0) {
                            builder.append("Aquecedor SO2: ");
                        } else {
                            builder.append("Filtro PM: ");
                        }
                        if (o2HeaterAvail != 0) {
                            builder.append("SIM; ");
                            if (o2HeaterIncomplete == 0) {
                                builder.append("OK. ");
                            } else {
                                builder.append("ocupado. ");
                            }
                        } else {
                            builder.append("n\u00e3o. ");
                        }
                        if (compressionIgnition == 0) {
                            builder.append("SO2: ");
                        } else {
                            builder.append("Sensor escape: ");
                        }
                        if (o2SensorAvail != 0) {
                            builder.append("SIM; ");
                            if (o2SensorIncomplete == 0) {
                                builder.append("OK. ");
                            } else {
                                builder.append("ocupado. ");
                            }
                        } else {
                            builder.append("n\u00e3o. ");
                        }
                        if (compressionIgnition == 0) {
                            builder.append("Ar Cond.: ");
                        } else {
                            builder.append("- Reservado -: ");
                        }
                        if (acRefrigerantAvail != 0) {
                            builder.append("SIM; ");
                            if (acRefrigerantIncomplete == 0) {
                                builder.append("OK. ");
                            } else {
                                builder.append("ocupado. ");
                            }
                        } else {
                            builder.append("n\u00e3o. ");
                        }
                        if (compressionIgnition == 0) {
                            builder.append("Ar Secund\u00e1rio: ");
                        } else {
                            builder.append("Press\u00e3o Impulso: ");
                        }
                        if (secondaryAirAvail != 0) {
                            builder.append("SIM; ");
                            if (secondaryAirIncomplete == 0) {
                                builder.append("OK. ");
                            } else {
                                builder.append("ocupado. ");
                            }
                        } else {
                            builder.append("n\u00e3o. ");
                        }
                        if (compressionIgnition == 0) {
                            builder.append("Sistema Evaporativo: ");
                        } else {
                            builder.append("- Reservado -: ");
                        }
                        if (evapSystemAvail != 0) {
                            builder.append("SIM; ");
                            if (evapSystemIncomplete == 0) {
                                builder.append("OK. ");
                            } else {
                                builder.append("ocupado. ");
                            }
                        } else {
                            builder.append("n\u00e3o. ");
                        }
                        if (compressionIgnition == 0) {
                            builder.append("Catalizador aquecido: ");
                        } else {
                            builder.append("Monitor NOx/SCR: ");
                        }
                        if (heatedCatalystAvail != 0) {
                            builder.append("SIM; ");
                            if (heatedCatalystIncomplete == 0) {
                                builder.append("OK. ");
                            } else {
                                builder.append("ocupado. ");
                            }
                        } else {
                            builder.append("n\u00e3o. ");
                        }
                        if (compressionIgnition == 0) {
                            builder.append("Catalisador: ");
                        } else {
                            builder.append("Catalisador (NMHC): ");
                        }
                        if (catalystAvail != 0) {
                            builder.append("SIM; ");
                            if (catalystIncomplete == 0) {
                                builder.append("OK. ");
                            } else {
                                builder.append("ocupado. ");
                            }
                        } else {
                            builder.append("n\u00e3o. ");
                        }
                        value = builder.toString();
                        break;
                    }
                case 66:
                    value = String.format("%.1f", controlModuleVoltage) + " V";
                    break;
                case 67:
                    value = String.format("%.0f", absoluteLoad) + "%";
                    break;
                case 68:
                    value = String.format("%.0f", commandedEquivalenceRatio);
                    break;
                case 69:
                    value = String.format("%.0f", relativeThrottlePosition) + "%";
                    break;
                case 70:
                    value = String.format("%.0f", ambientAirTemp) + " \u00b0C";
                    break;
                case 71:
                    value = String.format("%.0f", absoluteThrottleB) + "%";
                    break;
                case 72:
                    value = String.format("%.0f", absoluteThrottleC) + "%";
                    break;
                case 73:
                    value = String.format("%.0f", acceleratorPedalD) + "%";
                    break;
                case 74:
                    value = String.format("%.0f", acceleratorPedalE) + "%";
                    break;
                case 75:
                    value = String.format("%.0f", acceleratorPedalF) + "%";
                    break;
                case 76:
                    value = String.format("%.0f", throttleActuatorPercent) + "%";
                    break;
                case 77:
                    // milRunTime and timeSinceCleared are minutes taken straight from the two
                    // bytes.
                    value = String.format("%.0f", milRunTime) + " min.";
                    break;
                case 78:
                    value = String.format("%.0f", timeSinceCleared) + " min.";
                    break;
                case 79:
                    // Four PID 4F values on one line: equivalence ratio, O2 voltage and O2 current
                    // as whole raw numbers, and intake pressure in psi.
                    value = String.format("%.0f / %.0f V / %.0f mA / %.2f psi", maxEquivalenceRatio, maxO2Voltage,
                            maxO2Current, maxIntakePressure);
                    break;
                case 80:
                    value = String.format("%.0f", maxMafRate) + " g/s";
                    break;
                case 81:
                    // A fuel type code missing from the map gives an empty string.
                    if (fuelTypeNames.containsKey(fuelTypeCode)) {
                        builder.append((String) fuelTypeNames.get(fuelTypeCode));
                    }
                    value = builder.toString();
                    break;
                case 82:
                    value = String.format("%.0f", fuelEthanolPercent) + "%";
                    break;
                case 83:
                    value = String.format("%.2f", absEvapVaporPressure) + " psi";
                    break;
                case 84:
                    value = String.format("%.2f", evapVaporPressure2) + " psi";
                    break;
                case 85:
                    value = String.format("%.0f", shortSecondaryO2TrimBank1) + "%";
                    break;
                case 86:
                    value = String.format("%.0f", longSecondaryO2TrimBank1) + "%";
                    break;
                case 87:
                    value = String.format("%.0f", shortSecondaryO2TrimBank2) + "%";
                    break;
                case 88:
                    value = String.format("%.0f", longSecondaryO2TrimBank2) + "%";
                    break;
                case 89:
                    value = String.format("%.2f", fuelRailAbsPressure) + " psi";
                    break;
                case 90:
                    value = String.format("%.0f", relativeAcceleratorPosition) + "%";
                    break;
                case 91:
                    value = String.format("%.0f", hybridBatteryPercent) + "%";
                    break;
                case 92:
                    value = String.format("%.0f", engineOilTemp) + " \u00b0C";
                    break;
                case 93:
                    value = String.format("%.0f", fuelInjectionTiming) + " \u00b0";
                    break;
                case 94:
                    value = String.format("%.0f", fuelRate) + " L/h";
                    break;
                case 95:
                    value = String.format("%.0f", emissionRequirements);
                    break;
                case 96:
                    value = supportedPids61To80;
                    break;
                case 97:
                    value = String.format("%.0f", driverDemandTorque) + "%";
                    break;
                case 98:
                    value = String.format("%.0f", actualTorque) + "%";
                    break;
                case 99:
                    value = String.format("%.0f", referenceTorque) + " kgfm";
                    break;
                // Cases 128 and 160 return the supported-PID strings for 0x81 to 0xA0 and 0xA1 to
                // 0xC0. No PID between 0x64 and 0xC0 has a value case.
                case 128:
                    value = supportedPids81ToA0;
                    break;
                case 160:
                    value = supportedPidsA1ToC0;
                    break;
                default:
                    break;
            }
        }
        return value;
    }

    // turns a 32-bit support bitmask into a list of hex PID numbers starting at the given offset
    private static String bitmaskToPidList(int offset, int maskA, int maskB, int maskC, int maskD) {
        // Each byte becomes exactly eight binary digits, padded with zeros on the left, so the 32
        // characters line up with PIDs offset to offset + 31; 0x18 becomes "00011000". This holds
        // only for bytes from 0 to 255, which parseResponse ensures by masking.
        String bits = String.format("%8s", Integer.toBinaryString(maskA)).replace(' ', '0')
                + String.format("%8s", Integer.toBinaryString(maskB)).replace(' ', '0')
                + String.format("%8s", Integer.toBinaryString(maskC)).replace(' ', '0')
                + String.format("%8s", Integer.toBinaryString(maskD)).replace(' ', '0');
        StringBuilder pids = new StringBuilder();
        int length = bits.length();
        // Character i stands for PID i + offset. With offset 1 and maskA 0xBE (10111110), the
        // result starts "01 03 04 05 06 07 ".
        for (int i = 0; i < length; i++) {
            if (bits.charAt(i) == '1') {
                // Two uppercase hex digits and a space per PID, the format rebuildSupportedPids
                // splits and parses back.
                pids.append(String.format("%02X", i + offset) + " ");
            }
        }
        return pids.toString();
    }

    /**
     * Clears the live readings a new adapter connection starts from. Trip data is left to
     * resetTripData.
     */
    public static void reset() {
        // initStep, initSubStep, runState, the supported-PID lists and every reading not named
        // below keep their values, so the command sequence resumes from its current stage.
        sendEnabled = true;
        clearDtcPending = false;
        stateChanged = false;
        speedChanged = false;
        batteryVoltage = 0;
        responseMode = 0;
        responsePid = 0;
        engineRpm = 0;
        vehicleSpeed = 0;
        controlModuleVoltage = 0;
        milStatus = 0;
        dtcCount = 0;
        freezeDtc = "";
        storedDtcs = "";
        pendingDtcs = "";
        permanentDtcs = "";
        storedDtcList = null;
        pendingDtcList = null;
        permanentDtcList = null;
        vehicleIdNumber = "";
        // A lastCommandTime of zero marks that no reply has been processed since this reset.
        lastCommandTime = 0L;
    }

    /**
     * Offset 1 maps the 32 bits of the PID 00 reply to PIDs 01 to 20. The combined list is rebuilt
     * at once, so isPidSupported sees the new bits on the next nextCommand call.
     */
    public static void applyMode01Bitmask(int a, int b, int c, int d) {
        supportedPids01To20 = bitmaskToPidList(1, a, b, c, d);
        rebuildSupportedPids();
    }

    /**
     * Linear search over a copy of supportedPids. It returns false while the list is null or
     * empty, and any exception also yields false.
     */
    public static boolean isPidSupported(int pid) {
        boolean supported = false;
        try {
            if (supportedPids != null && supportedPids.length > 0) {
                int[] pids = supportedPids.clone();
                if (pids != null && pids.length > 0) {
                    for (int supportedPid : pids) {
                        if (supportedPid == pid) {
                            return true;
                        }
                    }
                    return false;
                }
            }
            supported = false;
        } catch (Exception e) {
        }
        return supported;
    }

    /**
     * Decodes one adapter reply to the request nextCommand sent last, and returns whether the
     * reply was recognised. Which fields it writes depends on the reply's mode byte, and for text
     * replies on initStep and initSubStep, which nextCommand has already moved past the request. A
     * null or undecodable byte array is treated as empty text.
     */
    public static boolean parseResponse(byte[] data) {
        boolean processed = false;

        // These four describe only the current reply, so they are cleared before any decoding.
        responseMode = 0;
        responsePid = 0;
        stateChanged = false;
        speedChanged = false;

        String buffer = "";
        // Bytes are read as UTF-8. If the input is null or decoding throws, buffer stays empty and
        // the reply takes the text path.
        if (data != null) {
            try {
                buffer = new String(data, "UTF-8");
            } catch (Exception e) {
            }
        }
        // The > prompt is removed and the text is split at carriage returns, so each adapter line
        // is handled on its own.
        String[] lines = buffer.replace(">", "").split("\\r");
        if (lines.length > 0) {
            StringBuilder combuff = new StringBuilder();
            for (String line : lines) {
                // All whitespace is removed, so "41 0C 1A F8" becomes "410C1AF8".
                line = line.replaceAll("\\s*|\\n*|\\r*", "").trim();
                if (line.length() > 0) {
                    // A line with a colon, such as "0:490201314434", adds only the text after the
                    // colon, whatever that text starts with; such parts are joined in arrival
                    // order.
                    int idx = line.indexOf(":");
                    if (idx >= 0) {
                        combuff.append(line.substring(idx + 1));
                    } else {
                        // Other lines are kept only when they start with a reply mode byte from 41
                        // to 4A other than 44. Any line with a different start, such as status
                        // text or an echo, is ignored.
                        if (line.startsWith("41") || line.startsWith("42") || line.startsWith("43")
                                || line.startsWith("45") || line.startsWith("46")
                                || line.startsWith("47") || line.startsWith("48")
                                || line.startsWith("49") || line.startsWith("4A")) {
                            combuff.append(line);
                        }
                    }
                }
            }

            if (combuff.length() > 0) {
                // Any kept line counts as an OBD reply and restarts the empty-reply count.
                emptyReplyCount = 0;
                // The joined hex text goes to HexCodec.hexStringToBytes. A result shorter than two
                // bytes leaves responseMode at 0 and processed false.
                byte[] cbuff = HexCodec.hexStringToBytes(combuff.toString());
                if (cbuff != null && cbuff.length > 1) {
                    // Masking with 0xff turns the signed Java byte into 0..255, so 0xC1 reads as
                    // 193 rather than -63.
                    responseMode = cbuff[0] & 0xff;
                    // Replies to modes 01 and 02 run through the same PID switch, so freeze-frame
                    // data overwrites the live fields.
                    if (responseMode == 0x41 || responseMode == 0x42) {
                        processed = true;
                        responsePid = cbuff[1] & 0xff;
                        int a = 0;
                        int b = 0;
                        int c = 0;
                        int d = 0;
                        // Up to four data bytes follow the mode and PID. Missing ones stay 0, and
                        // bytes after the sixth, such as a second ECU's answer joined to the
                        // first, are not read.
                        if (cbuff.length == 3) {
                            a = cbuff[2] & 0xff;
                        } else if (cbuff.length == 4) {
                            a = cbuff[2] & 0xff;
                            b = cbuff[3] & 0xff;
                        } else if (cbuff.length == 5) {
                            a = cbuff[2] & 0xff;
                            b = cbuff[3] & 0xff;
                            c = cbuff[4] & 0xff;
                        } else if (cbuff.length >= 6) {
                            a = cbuff[2] & 0xff;
                            b = cbuff[3] & 0xff;
                            c = cbuff[4] & 0xff;
                            d = cbuff[5] & 0xff;
                        }
                        // Each case hands the bytes to a setter that scales them; the bitmask PIDs
                        // 00, 20, 40, 60, 80 and A0 also rebuild supportedPids.
                        switch (responsePid) {
                            case 0x00: // PID list (PIDs 01-20)
                                applyMode01Bitmask(a, b, c, d);
                                break;
                            case 0x01: // monitor status
                                setMonitorStatus(a, b, c, d);
                                break;
                            case 0x02: // freeze DTC
                                setFreezeDtc(a, b);
                                break;
                            case 0x03: // fuel system status
                                setFuelSystemStatus(a, b);
                                break;
                            case 0x04: // engine load
                                setEngineLoad(a);
                                break;
                            case 0x05: // coolant temp
                                setCoolantTemp(a);
                                break;
                            case 0x06: // short term fuel trim 1
                                setShortFuelTrim1(a);
                                break;
                            case 0x07: // long term fuel trim 1
                                setLongFuelTrim1(a);
                                break;
                            case 0x08: // short term fuel trim 2
                                setShortFuelTrim2(a);
                                break;
                            case 0x09: // long term fuel trim 2
                                setLongFuelTrim2(a);
                                break;
                            case 0x0A: // fuel pressure
                                setFuelPressure(a);
                                break;
                            case 0x0B: // intake manifold pressure
                                setManifoldPressure(a);
                                break;
                            case 0x0C: // engine RPM
                                setEngineRpm(a, b);
                                // Only non-zero rpm is counted: samples of 800, 0 and 1200 give
                                // rpmSampleCount 2, sumRpm 2000, averageRpm 1000 and maxRpm 1200.
                                if (engineRpm > 0) {
                                    rpmSampleCount++;
                                    if (engineRpm > maxRpm) maxRpm = engineRpm;
                                    sumRpm = sumRpm + engineRpm;
                                    averageRpm = sumRpm / rpmSampleCount;
                                }
                                break;
                            case 0x0D: // vehicle speed, also drives the trip distance and idle time
                                {
                                    // One clock reading serves both the distance step and the idle
                                    // timer, so both use the same instant.
                                    long nowDuration = System.currentTimeMillis();

                                    // The comparison is made before setVehicleSpeed overwrites the
                                    // stored value.
                                    if (a != vehicleSpeed) speedChanged = true;
                                    // The previous sample's time and speed move down before the
                                    // new ones are stored. The first sample leaves previousTime at
                                    // 0 and so adds no distance.
                                    previousTime = currentTime;
                                    currentTime = nowDuration;
                                    previousSpeed = vehicleSpeed;

                                    setVehicleSpeed(a);
                                    if (vehicleSpeed > maxSpeed) maxSpeed = vehicleSpeed;
                                    if (previousTime > 0L) {
                                        double travDuration = (currentTime - previousTime) / 1000.0;
                                        double fasterSpeed = vehicleSpeed;
                                        // fasterSpeed is the larger of the previous and current
                                        // speed, and the distance uses the mean of both speeds.
                                        // Example: previous 40 km/h, current 20 km/h, 2 s apart.
                                        // (40 + 20) / 2 = 30 km/h, / 3.6 = 8.33 m/s, x 2 s =
                                        // 16.67 m. When both speeds are 0 the step is skipped.
                                        if (previousSpeed > fasterSpeed) fasterSpeed = previousSpeed;
                                        if (fasterSpeed > 0.0) {
                                            // average of both speeds in m/s times the elapsed seconds
                                            double travDist = (previousSpeed + vehicleSpeed) / 2.0 / 3.6 * travDuration;
                                            distanceMeters = distanceMeters + travDist;
                                            // The TrackerApplication totals grow only while
                                            // TrackerApplication.ignitionStatus is 1, but
                                            // distanceMeters grows regardless. distanceTotal is
                                            // copied from TrackerApplication.canOdometer either
                                            // way.
                                            if (TrackerApplication.ignitionStatus == 1) {
                                                TrackerApplication.canOdometer = travDist + TrackerApplication.canOdometer;
                                                TrackerApplication.gpsOdometer = TrackerApplication.canOdometer;
                                            }
                                            distanceTotal = TrackerApplication.canOdometer;
                                        }
                                    }
                                    // runState here is the value from the last run-state test,
                                    // because that test runs after this switch. Each stopped
                                    // sample adds the time since the previous stopped sample:
                                    // samples at 0 s, 5 s and 8 s add 0, then 5, then 3, for a
                                    // total of 8 s.
                                    if (runState == 1 && vehicleSpeed == 0.0F) {
                                        if (idleStartTime > 0L) {
                                            double idleTime = (nowDuration - idleStartTime) / 1000.0;
                                            idleSeconds = idleSeconds + idleTime;
                                            idleDuration = idleTime + idleDuration;
                                        }
                                        idleStartTime = nowDuration;
                                    }

                                    // reset the idle time when the vehicle starts moving
                                    if (previousSpeed == 0.0 && vehicleSpeed > 0.0F) {
                                        idleStartTime = 0L;
                                        idleSeconds = 0.0;
                                    }

                                    // tripDurationSeconds holds seconds, so dividing by 3600 gives
                                    // hours. Example: 1000 m over 120 s is 1 km / 0.0333 h = 30
                                    // km/h. averageSpeed keeps its last value while either factor
                                    // is 0.
                                    double distanceKm = distanceMeters / 1000.0;
                                    double durationHours = tripDurationSeconds / 3600.0;
                                    if (distanceKm > 0.0 && durationHours > 0.0)
                                        averageSpeed = distanceKm / durationHours;
                                    break;
                                }
                            case 0x0E: // timing advance
                                setTimingAdvance(a);
                                break;
                            case 0x0F: // intake air temp
                                setIntakeAirTemp(a);
                                break;
                            case 0x10: // MAF air flow rate
                                setMafRate(a, b);
                                break;
                            case 0x11: // throttle position
                                setThrottlePosition(a);
                                break;
                            case 0x12: // secondary air status
                                setSecondaryAirCode(a);
                                break;
                            case 0x13: // O2 sensors present
                                setO2SensorsPresent(a);
                                break;
                            case 0x14:
                                setO2B1S1VoltageAndTrim(a, b);
                                break;
                            case 0x15:
                                setO2B1S2VoltageAndTrim(a, b);
                                break;
                            case 0x16:
                                setO2B1S3VoltageAndTrim(a, b);
                                break;
                            case 0x17:
                                setO2B1S4VoltageAndTrim(a, b);
                                break;
                            case 0x18:
                                setO2B2S1VoltageAndTrim(a, b);
                                break;
                            case 0x19:
                                setO2B2S2VoltageAndTrim(a, b);
                                break;
                            case 0x1A:
                                setO2B2S3VoltageAndTrim(a, b);
                                break;
                            case 0x1B:
                                setO2B2S4VoltageAndTrim(a, b);
                                break;
                            case 0x1C: // OBD standard
                                setObdStandard(a);
                                break;
                            case 0x1D: // O2 sensors present (4 banks)
                                setO2SensorsPresentFourBanks(a);
                                break;
                            case 0x1E: // auxiliary input
                                setAuxInputStatus(a);
                                break;
                            case 0x1F: // runtime seconds since the engine started
                                setRunTimeSeconds(a, b);
                                break;
                            case 0x20: // PID list (PIDs 21-40)
                                setSupportedPids21To40(a, b, c, d);
                                break;
                            case 0x21:
                                setDistanceWithMil(a, b);
                                break;
                            case 0x22:
                                setFuelRailPressure(a, b);
                                break;
                            case 0x23:
                                setFuelRailGaugePressure(a, b);
                                break;
                            case 0x24: // O2S1_WR_lambda
                                setO2S1LambdaVoltage(a, b, c, d);
                                break;
                            case 0x25: // O2S2_WR_lambda
                                setO2S2LambdaVoltage(a, b, c, d);
                                break;
                            case 0x26: // O2S3_WR_lambda
                                setO2S3LambdaVoltage(a, b, c, d);
                                break;
                            case 0x27: // O2S4_WR_lambda
                                setO2S4LambdaVoltage(a, b, c, d);
                                break;
                            case 0x28: // O2S5_WR_lambda
                                setO2S5LambdaVoltage(a, b, c, d);
                                break;
                            case 0x29: // O2S6_WR_lambda
                                setO2S6LambdaVoltage(a, b, c, d);
                                break;
                            case 0x2A: // O2S7_WR_lambda
                                setO2S7LambdaVoltage(a, b, c, d);
                                break;
                            case 0x2B: // O2S8_WR_lambda
                                setO2S8LambdaVoltage(a, b, c, d);
                                break;
                            case 0x2C: // commanded EGR
                                setCommandedEgr(a);
                                break;
                            case 0x2D: // EGR error
                                setEgrError(a);
                                break;
                            case 0x2E: // commanded evaporative purge
                                setEvapPurge(a);
                                break;
                            case 0x2F: // fuel level input
                                setFuelLevel(a);
                                break;
                            case 0x30: // # of warm-ups since codes cleared
                                setWarmUpCount(a);
                                break;
                            case 0x31:
                                setDistanceSinceCleared(a, b);
                                break;
                            case 0x32:
                                setEvapVaporPressure(a, b);
                                break;
                            case 0x33: // barometric pressure
                                setBarometricPressure(a);
                                break;
                            case 0x34:
                                setO2S1LambdaCurrent(a, b, c, d);
                                break;
                            case 0x35:
                                setO2S2LambdaCurrent(a, b, c, d);
                                break;
                            case 0x36:
                                setO2S3LambdaCurrent(a, b, c, d);
                                break;
                            case 0x37:
                                setO2S4LambdaCurrent(a, b, c, d);
                                break;
                            case 0x38:
                                setO2S5LambdaCurrent(a, b, c, d);
                                break;
                            case 0x39:
                                setO2S6LambdaCurrent(a, b, c, d);
                                break;
                            case 0x3A:
                                setO2S7LambdaCurrent(a, b, c, d);
                                break;
                            case 0x3B:
                                setO2S8LambdaCurrent(a, b, c, d);
                                break;
                            case 0x3C:
                                setCatalystTempB1S1(a, b);
                                break;
                            case 0x3D:
                                setCatalystTempB2S1(a, b);
                                break;
                            case 0x3E:
                                setCatalystTempB1S2(a, b);
                                break;
                            case 0x3F:
                                setCatalystTempB2S2(a, b);
                                break;
                            case 0x40: // PID list (PIDs 41-60)
                                setSupportedPids41To60(a, b, c, d);
                                break;
                            case 0x41: // monitor status this drive cycle
                                setMonitorStatusThisCycle(a, b, c, d);
                                break;
                            case 0x42: // control module voltage
                                setControlModuleVoltage(a, b);
                                break;
                            case 0x43: // absolute engine load
                                setAbsoluteLoad(a, b);
                                break;
                            case 0x44: // commanded A/F ratio
                                setCommandedEquivalenceRatio(a, b);
                                break;
                            case 0x45: // relative throttle position
                                setRelativeThrottlePosition(a);
                                break;
                            case 0x46: // ambient air temperature
                                setAmbientAirTemp(a);
                                break;
                            case 0x47: // absolute throttle position B
                                setAbsoluteThrottleB(a);
                                break;
                            case 0x48: // absolute throttle position C
                                setAbsoluteThrottleC(a);
                                break;
                            case 0x49: // accelerator pedal position D
                                setAcceleratorPedalD(a);
                                break;
                            case 0x4A: // accelerator pedal position E
                                setAcceleratorPedalE(a);
                                break;
                            case 0x4B: // accelerator pedal position F
                                setAcceleratorPedalF(a);
                                break;
                            case 0x4C: // commanded throttle actuator
                                setThrottleActuatorPercent(a);
                                break;
                            case 0x4D: // MIL run time
                                setMilRunTime(a, b);
                                break;
                            case 0x4E: // time since codes cleared
                                setTimeSinceCleared(a, b);
                                break;
                            case 0x4F: // maximum values
                                setMaxValues(a, b, c, d);
                                break;
                            case 0x50: // maximum MAF rate
                                setMaxMafRate(a, b, c, d);
                                break;
                            case 0x51: // type of fuel
                                setFuelTypeCode(a);
                                break;
                            case 0x52: // fuel ethanol %
                                setFuelEthanolPercent(a);
                                break;
                            case 0x53:
                                setAbsEvapVaporPressure(a, b);
                                break;
                            case 0x54:
                                setEvapVaporPressure2(a, b);
                                break;
                            case 0x55:
                                setShortSecondaryO2Trim13(a, b);
                                break;
                            case 0x56:
                                setLongSecondaryO2Trim13(a, b);
                                break;
                            case 0x57:
                                setShortSecondaryO2Trim24(a, b);
                                break;
                            case 0x58:
                                setLongSecondaryO2Trim24(a, b);
                                break;
                            case 0x59:
                                setFuelRailAbsPressure(a, b);
                                break;
                            case 0x5A: // relative accelerator pedal position
                                setRelativeAcceleratorPosition(a);
                                break;
                            case 0x5B: // hybrid battery percentage
                                setHybridBatteryPercent(a);
                                break;
                            case 0x5C: // engine oil temp
                                setEngineOilTemp(a);
                                break;
                            case 0x5D:
                                setFuelInjectionTiming(a, b);
                                break;
                            case 0x5E:
                                setFuelRate(a, b);
                                break;
                            case 0x5F:
                                resetEmissionRequirements(a);
                                break;
                            case 0x60: // PID list (PIDs 61-80)
                                setSupportedPids61To80(a, b, c, d);
                                break;
                            case 0x61: // driver's demand torque
                                setDriverDemandTorque(a);
                                break;
                            case 0x62: // actual torque
                                setActualTorque(a);
                                break;
                            case 0x63:
                                setReferenceTorque(a, b);
                                break;
                            case 0x80: // PID list (PIDs 81-A0)
                                setSupportedPids81ToA0(a, b, c, d);
                                break;
                            case 0xA0: // PID list (PIDs A1-C0)
                                setSupportedPidsA1ToC0(a, b, c, d);
                                break;
                            default:
                                processed = true;
                                break;
                        }
                    } else if (responseMode == 0x42) {
                        processed = true;
                        responsePid = cbuff[1] & 0xff;
                    } else if (responseMode == 0x43 || responseMode == 0x47 || responseMode == 0x4A) {
                        // Replies to 03, 07 and 0A share one decoder. Each code is a pair of bytes
                        // starting at index 2, so byte 1 is not decoded and an odd trailing byte
                        // is ignored.
                        processed = true;
                        // get DTCs
                        StringBuilder tsb = new StringBuilder();
                        char[] dtcLetters = {'P', 'C', 'B', 'U'};
                        for (int i = 2; i < cbuff.length - 1; i += 2) {
                            int byteHigh = cbuff[i] & 0xff;
                            int byteLow = cbuff[i + 1] & 0xff;
                            // Builds the 16-bit value high byte first, the same as byteHigh * 256
                            // + byteLow: 0x01, 0x33 gives 0x0133, and 0x41, 0x23 gives 0x4123.
                            int dtcn = Integer.parseInt(String.format("%02X", byteHigh) + String.format("%02X", byteLow), 16);
                            String prefix;
                            switch (dtcn >> 14) { // first 2 bits P/C/B/U
                                case 0:
                                    prefix = "P";
                                    break;
                                case 1:
                                    prefix = "C";
                                    break;
                                case 2:
                                    prefix = "B";
                                    break;
                                case 3:
                                    prefix = "U";
                                    break;
                                default:
                                    prefix = "P";
                                    break;
                            }
                            // The low 14 bits become four hex digits: 0x0133 gives "P0133", and
                            // 0x4123, whose top two bits are 01, gives "C0123".
                            int code = dtcn & 0x3fff;
                            String dtc = prefix + String.format("%04X", code); // dtc letter and 4 digit code
                            // A pair of zero bytes decodes to P0000 and is left out, so padding
                            // does not show up as a code.
                            if (!dtc.equals("P0000")) {
                                tsb.append(dtc + " ");
                            }
                        }

                        String ts = tsb.toString();
                        // A reply without codes ("43 00" once they are cleared) empties the string
                        // and array for that mode.
                        // split drops trailing empty strings, so the trailing space adds no
                        // element: "P0133 C0123 " yields 2 entries.
                        String[] dtcs = ts.isEmpty() ? new String[0] : ts.split(" ");
                        int count = dtcs.length;
                        // Only the string and array of the mode that answered are replaced; the
                        // other two keep their last values.
                        if (responseMode == 0x43) {
                            storedDtcs = ts;
                            storedDtcList = new String[count];
                        } else if (responseMode == 0x47) {
                            pendingDtcs = ts;
                            pendingDtcList = new String[count];
                        } else if (responseMode == 0x4A) {
                            permanentDtcs = ts;
                            permanentDtcList = new String[count];
                        }
                        if (count > 0) {
                            for (int i = 0; i < count; i++) {
                                if (responseMode == 0x43) {
                                    storedDtcList[i] = dtcs[i];
                                } else if (responseMode == 0x47) {
                                    pendingDtcList[i] = dtcs[i];
                                } else if (responseMode == 0x4A) {
                                    permanentDtcList[i] = dtcs[i];
                                }
                            }
                        }
                    } else if (responseMode == 0x44) {
                        // Replies to modes 04, 06 and 08 are only marked as processed; nothing is
                        // stored from them.
                        processed = true;
                    } else if (responseMode == 0x45) {
                        // Mode 05 replies record the PID byte and store nothing else.
                        processed = true;
                        responsePid = cbuff[1] & 0xff;
                    } else if (responseMode == 0x46) {
                        processed = true;
                    } else if (responseMode == 0x48) {
                        processed = true;
                    } else if (responseMode == 0x49) {
                        processed = true;
                        responsePid = cbuff[1] & 0xff;
                        // Only PID 02 of mode 09 is decoded; other mode 09 replies record their
                        // PID and are marked as processed.
                        if (responsePid == 2) {
                            // vehicle identification number
                            StringBuilder vin = new StringBuilder();
                            // Every byte below 32 is dropped, which removes the count byte after
                            // the PID and any zero padding, so only printable characters form
                            // vehicleIdNumber.
                            for (int i = 2; i < cbuff.length; i++) {
                                int character = cbuff[i] & 0xff;
                                if (character >= 32) {
                                    vin.append((char) character);
                                }
                            }
                            vehicleIdNumber = vin.toString();
                        }
                    }
                }
            } else {
                // No OBD line was found. The count grows, and the raw lines, with their spaces
                // kept, are joined with spaces for text matching.
                emptyReplyCount++;
                for (String line : lines) {
                    combuff.append(line + " ");
                }
                if (combuff.length() > 0) {
                    // Upper-casing lets the checks below match "no data" as well as "NO DATA".
                    String response = combuff.toString().toUpperCase();
                    // Text replies are only read during the polling round; in any other stage they
                    // return false.
                    if (initStep == 2) {
                        // Slot 1 is the AT RV reply. Its first number becomes batteryVoltage, e.g.
                        // "12.6V" gives 12.6; no number gives 0.
                        if (initSubStep == 1) {
                            try {
                                Matcher matcher = Pattern.compile("([-+]?(\\d*\\.)?\\d+)").matcher(response);
                                if (matcher.find()) {
                                    batteryVoltage = Float.parseFloat(matcher.group());
                                    processed = true;
                                } else {
                                    batteryVoltage = 0.0;
                                    processed = false;
                                }
                            } catch (Exception e) {
                                batteryVoltage = 0.0;
                                processed = false;
                            }
                        } else {
                            // For any other slot a text reply starts as not processed; the error
                            // check below can still mark it processed.
                            processed = false;
                        }
                        // Both spellings are checked because this branch keeps the spaces. An
                        // error on slot 2 or 3 sets rpm or speed to 0, so a failed read counts as
                        // 0 in the run-state test below. On slots 4 to 6 it empties that mode's
                        // DTC string, while the matching array keeps its contents.
                        if (response.contains("NODATA") || response.contains("NO DATA") || response.contains("UNABLE")
                                || response.contains("ERR")) {
                            if (initSubStep == 1) {
                                processed = true;
                                batteryVoltage = 0.0;
                            } else if (initSubStep == 2) {
                                processed = true;
                                engineRpm = 0.0F;
                            } else if (initSubStep == 3) {
                                processed = true;
                                vehicleSpeed = 0.0F;
                            } else if (initSubStep == 4) {
                                processed = true;
                                storedDtcs = "";
                            } else if (initSubStep == 5) {
                                processed = true;
                                pendingDtcs = "";
                            } else if (initSubStep == 6) {
                                processed = true;
                                permanentDtcs = "";
                            }
                        }
                    } else {
                        processed = false;
                    }
                } else {
                    processed = false;
                }
            }
        }

        // Evaluated after the rpm reply (slot 2) and after the speed reply (slot 3). After the rpm
        // reply, the speed used is still the one from the previous round.
        // batteryVoltage is the voltage read in slot 1, or 0 after a failed read.
        if (initStep == 2 && (initSubStep == 2 || initSubStep == 3)) {
            // Voltage is tested first. If TrackerApplication.ignitionVoltage were 13.2, a reading
            // of 13.5 V would set runState 1 even with rpm and speed at 0, while 12.4 V with rpm 0
            // and speed 0 would give 0.
            int runTest = 0;
            prevRunState = runState;
            // the engine counts as running on voltage, rpm or speed
            if (batteryVoltage >= TrackerApplication.ignitionVoltage) {
                runTest = 1;
            } else if (engineRpm != 0.0F) {
                runTest = 1;
            } else if (vehicleSpeed != 0.0F) {
                runTest = 1;
            }

            runState = runTest;
            // stateChanged is true only on the reply that flips runState, in either direction.
            if (prevRunState != runState) {
                stateChanged = true;
            }

            if (runState == 1) {
                long durationCounter = System.currentTimeMillis();

                // A trip opens only on the 0-to-1 edge while no trip is open. It snapshots
                // TrackerApplication.canOdometer and TrackerApplication.canSecondsMeter at that
                // moment.
                if (tripStartTime.longValue() == 0L && prevRunState == 0) {
                    // tripEndTime is cleared so the close branch below can fire once the engine
                    // stops.
                    tripStartTime = durationCounter;
                    tripEndTime = 0L;
                    lastUpdateTime = durationCounter;
                    // Both snapshots come from the shared TrackerApplication meters, so the trip's
                    // distance and hours can be read later as growth over these starting values.
                    tripStartDistance = TrackerApplication.canOdometer;
                    tripStartHours = TrackerApplication.canSecondsMeter / 3600.0;
                }

                // Adds seconds, not milliseconds: 2500 ms between two evaluations adds 2.5 to
                // tripDurationSeconds. On the first evaluation of a trip lastUpdateTime equals now, so
                // 0 is added.
                if (lastUpdateTime > 0L) {
                    double tripDuration = (durationCounter - lastUpdateTime) / 1000.0;
                    tripDurationSeconds = tripDurationSeconds + tripDuration;
                    // TrackerApplication.canSecondsMeter grows only while
                    // TrackerApplication.ignitionStatus is 1. elapsedHours is recomputed from it
                    // either way.
                    if (TrackerApplication.ignitionStatus == 1) {
                        TrackerApplication.canSecondsMeter = tripDuration + TrackerApplication.canSecondsMeter;
                        TrackerApplication.gpsSecondsMeter = TrackerApplication.canSecondsMeter;
                    }
                    elapsedHours = TrackerApplication.canSecondsMeter / 3600.0;
                }
                // Stored on every running pass, so the next pass adds only the time since this
                // one.
                lastUpdateTime = durationCounter;
            } else if (tripEndTime.longValue() == 0L && prevRunState == 1) {
                resetTripData();
            }
        }
        // Any recognised reply, whether OBD data or adapter text, refreshes lastCommandTime and
        // the four summary texts from the current fields.
        if (processed) {
            lastCommandTime = System.currentTimeMillis();
            mode01Text = formatPidValue(1, 0x01);
            milDistanceText = formatPidValue(1, 0x21) + ". ";
            readinessText = formatPidValue(1, 0x41);
            torqueDataText = formatPidValue(1, 0x61) + " " + formatPidValue(1, 0x62) + " " + formatPidValue(1, 0x63);
        }
        return processed;
    }

    /**
     * One pascal is about 0.000145 psi, so 6895 Pa gives about 1.00 psi.
     */
    private static float paToPsi(double pressurePa) {
        return (float) (0.00014503773773020924 * pressurePa);
    }

    /**
     * Closes the open trip: it stamps tripEndTime and sets every trip counter and the run-state
     * pair to zero. It does nothing unless a trip is open (tripStartTime set and tripEndTime 0),
     * so a second call in a row changes nothing.
     */
    public static void resetTripData() {
        if (tripStartTime.longValue() != 0L && tripEndTime.longValue() == 0L) {
            tripEndTime = System.currentTimeMillis();
            tripStartDistance = 0.0;
            distanceTotal = 0.0;
            tripStartHours = 0.0;
            elapsedHours = 0.0;
            overSpeedCount = 0;
            overRpmCount = 0;
            longStopCount = 0;
            rpmSampleCount = 0;
            averageRpm = 0.0;
            maxRpm = 0.0;
            sumRpm = 0.0;
            distanceMeters = 0.0;
            // Setting tripStartTime back to 0 while tripEndTime is set is what lets the next
            // 0-to-1 edge in parseResponse open a new trip.
            tripStartTime = 0L;
            lastUpdateTime = 0L;
            tripDurationSeconds = 0.0;
            idleStartTime = 0L;
            idleSeconds = 0.0;
            idleDuration = 0.0;
            runState = 0;
            prevRunState = 0;
            averageSpeed = 0.0;
            maxSpeed = 0.0;
            previousSpeed = 0.0;
            previousTime = 0L;
            currentTime = 0L;
        }
    }

    /**
     * Integer percent: A = 128 gives 12800 / 255 = 50, and A = 255 gives 100.
     */
    public static void setEngineLoad(int engineLoadA) {
        engineLoad = engineLoadA * 100 / 255;
    }

    /**
     * Uses the same letter and digit decoding as the DTC replies, but 0x00 0x00 is stored as
     * "P0000" instead of being skipped.
     */
    public static void setFreezeDtc(int dtcA, int dtcB) {
        int dtcn = Integer.parseInt(String.format("%02X", dtcA) + String.format("%02X", dtcB), 16);
        String prefix;
        switch (dtcn >> 14) { // first 2 bits P/C/B/U
            case 0:
                prefix = "P";
                break;
            case 1:
                prefix = "C";
                break;
            case 2:
                prefix = "B";
                break;
            case 3:
                prefix = "U";
                break;
            default:
                prefix = "P";
                break;
        }
        int code = dtcn & 0x3fff;
        freezeDtc = prefix + String.format("%04X", code); // dtc letter and 4 digit code
    }

    /**
     * Bit 7 of A is the lamp and the low seven bits are the code count: A = 0x83 gives milStatus 1
     * and dtcCount 3. Bytes B to D are not read.
     */
    public static void setMonitorStatus(int statusA, int statusB, int statusC, int statusD) {
        milStatus = statusA >> 7;
        dtcCount = statusA & 0x7f;
    }

    /**
     * One kPa is about 0.145 psi, so 101 kPa gives about 14.65 psi.
     */
    private static float kpaToPsi(double pressureKpa) {
        return (float) (0.14503773773020923 * pressureKpa);
    }

    // returns the next command for the adapter, terminated by a carriage return
    public static String nextCommand() {
        // Each call returns one command and moves initStep and initSubStep to the request that
        // follows, so parseResponse sees the already-advanced slot. A stage with nothing to send
        // leaves handled false, and the next block in the chain runs in the same call, so a stage
        // change can still return a command.
        boolean done = true;
        String command = null;
        String result;
        // While sending is disabled, the stage and slot are not touched.
        if (!sendEnabled) {
            result = "";
        } else {
            boolean handled;
            if (initStep == 1) {
                // AT Z clears every supported-PID list and supportedPids, so discovery runs again
                // after the next setup.
                if (initSubStep == 0) {
                    queryingPids = false;
                    supportedPids01To20 = "";
                    supportedPids21To40 = "";
                    supportedPids41To60 = "";
                    supportedPids61To80 = "";
                    supportedPids81ToA0 = "";
                    supportedPidsA1ToC0 = "";
                    supportedPids = null;
                    command = "AT Z";
                } else if (initSubStep == 1) {
                    command = "AT D";
                } else if (initSubStep == 2) {
                    command = "AT E0";
                } else if (initSubStep == 3) {
                    command = "AT SP 0";
                }
                // After AT SP 0 the stage moves to the polling round at slot 0, whose first
                // command, AT RV, comes on the next call.
                if (initSubStep < 3) {
                    initSubStep++;
                    handled = true;
                } else {
                    initStep = 2;
                    initSubStep = 0;
                    handled = true;
                }
            } else {
                handled = false;
            }
            // Slots 0 to 5 send AT RV, 01 0C, 01 0D, 03, 07 and 0A in turn and advance the slot.
            // The AT RV reply is therefore parsed at slot 1, rpm at 2, speed at 3 and the three
            // DTC modes at 4 to 6.
            if (!handled && initStep == 2) {
                boolean advance;
                if (initSubStep == 0) {
                    command = "AT RV";
                    advance = true;
                    handled = true;
                } else if (initSubStep == 1) {
                    // "%02X" renders 12 as "0C", giving "01 0C".
                    command = String.format("%02X", 1) + " " + String.format("%02X", 12);
                    advance = true;
                    handled = true;
                } else if (initSubStep == 2) {
                    command = String.format("%02X", 1) + " " + String.format("%02X", 13);
                    advance = true;
                    handled = true;
                } else if (initSubStep == 3) {
                    command = String.format("%02X", 3);
                    advance = true;
                    handled = true;
                } else if (initSubStep == 4) {
                    command = String.format("%02X", 7);
                    advance = true;
                    handled = true;
                } else if (initSubStep == 5) {
                    command = String.format("%02X", 10);
                    advance = true;
                    handled = true;
                } else if (initSubStep == 6) {
                    // Slot 6 ends the round. While running, control passes in this same call to
                    // discovery if supportedPids is null, or to the per-PID loop otherwise. While
                    // stopped, AT RV is sent and the slot restarts at 0, then advances to 1 below,
                    // so only the short round repeats.
                    if (runState == 1) {
                        if (supportedPids == null) {
                            initStep = 3;
                            initSubStep = 0;
                            advance = false;
                            handled = false;
                        } else {
                            initStep = 4;
                            initSubStep = 0;
                            advance = false;
                            handled = false;
                        }
                    } else {
                        command = "AT RV";
                        initSubStep = 0;
                        advance = true;
                        handled = true;
                    }
                } else {
                    // A slot above 6 gets no command and is not advanced, so the call returns an
                    // empty string.
                    advance = true;
                    handled = true;
                }
                if (advance && initSubStep < 6) {
                    initSubStep++;
                }
            }
            // Discovery: slot 0 asks for 01 00, then each of 01 20, 40, 60, 80 and A0 is asked
            // only if the previous bitmask listed it, falling through to the next slot in the same
            // call otherwise. Slot 6 asks for 09 02, the VIN, and moves to stage 4. isPidSupported
            // relies on the previous reply having been parsed before this call.
            if (!handled && initStep == 3) {
                if (initSubStep == 0) {
                    command = String.format("%02X", 1) + " " + String.format("%02X", 0);
                } else if (initSubStep == 1) {
                    // PID 32 is 0x20, the last bit of the 01 00 bitmask, which bitmaskToPidList
                    // lists as "20".
                    if (isPidSupported(32)) {
                        command = String.format("%02X", 1) + " " + String.format("%02X", 32);
                    } else {
                        initSubStep = 2;
                    }
                }
                if (initSubStep == 2) {
                    if (isPidSupported(64)) {
                        command = String.format("%02X", 1) + " " + String.format("%02X", 64);
                    } else {
                        initSubStep = 3;
                    }
                }
                if (initSubStep == 3) {
                    if (isPidSupported(96)) {
                        command = String.format("%02X", 1) + " " + String.format("%02X", 96);
                    } else {
                        initSubStep = 4;
                    }
                }
                if (initSubStep == 4) {
                    if (isPidSupported(128)) {
                        command = String.format("%02X", 1) + " " + String.format("%02X", 128);
                    } else {
                        initSubStep = 5;
                    }
                }
                if (initSubStep == 5) {
                    if (isPidSupported(160)) {
                        command = String.format("%02X", 1) + " " + String.format("%02X", 160);
                    } else {
                        initSubStep = 6;
                    }
                }
                if (initSubStep == 6) {
                    command = String.format("%02X", 9) + " " + String.format("%02X", 2);
                }
                if (initSubStep < 6) {
                    initSubStep++;
                    handled = true;
                } else {
                    initStep = 4;
                    initSubStep = 0;
                    handled = true;
                }
            }
            // Per-PID loop: initSubStep indexes supportedPids, and each call sends 01 with the
            // next number, including the bitmask PIDs. After the last index the stage moves to 5,
            // while this call still returns that last request.
            if (!handled && initStep == 4) {
                boolean finished;
                if (supportedPids != null && supportedPids.length > 0) {
                    int lastIndex = supportedPids.length - 1;
                    queryingPids = true;
                    int pid = supportedPids[initSubStep];
                    command = String.format("%02X", 1) + " " + String.format("%02X", pid);
                    if (initSubStep < lastIndex) {
                        initSubStep++;
                        finished = false;
                        handled = true;
                    } else {
                        finished = true;
                        handled = true;
                    }
                } else {
                    // With no supported PIDs, nothing is sent here and stage 5 starts in this same
                    // call.
                    finished = true;
                    handled = false;
                }
                if (finished) {
                    initStep = 5;
                    initSubStep = 0;
                }
            }
            // Stage 5 reads stored, pending and permanent codes with 03, 07 and 0A. With the 0A
            // request the stage returns to the polling round, or goes to stage 6 when
            // clearDtcPending is set.
            if (!handled && initStep == 5) {
                if (initSubStep == 0) {
                    command = String.format("%02X", 3);
                } else if (initSubStep == 1) {
                    command = String.format("%02X", 7);
                } else if (initSubStep == 2) {
                    command = String.format("%02X", 10);
                }
                if (initSubStep < 2) {
                    initSubStep++;
                    handled = true;
                } else {
                    lastDtcReadTime = System.currentTimeMillis();
                    if (!clearDtcPending) {
                        initStep = 2;
                        initSubStep = 0;
                        handled = true;
                    } else {
                        // The 04 request follows in the next call, after this 0A.
                        clearDtcPending = false;
                        initStep = 6;
                        initSubStep = 0;
                        handled = true;
                    }
                }
            }
            // Stage 6 sends 04 once and returns to the polling round; done keeps its initial true
            // value on this path.
            if (!handled && initStep == 6) {
                command = String.format("%02X", 4);
                initStep = 2;
                initSubStep = 0;
            } else {
                // done is false only when no block claimed the call.
                done = handled;
            }
            // No block claims stage 7, so it reaches this line and sends AT PC on every call while
            // initStep stays at 7.
            if (!done && initStep == 7) {
                command = "AT PC";
            }
            // Every non-empty command gets a carriage return. No command, as in stage 0 or an
            // unknown stage, gives an empty string.
            result = command != null && !TextUtils.isEmpty(command) ? command + "\r" : "";
        }
        return result;
    }

    /**
     * Offset of 40: A = 120 gives 80 °C.
     */
    public static void setCoolantTemp(int coolantTempA) {
        coolantTemp = coolantTempA - 40;
    }

    /**
     * Raw codes; formatPidValue looks them up in fuelSystemStatusNames.
     */
    public static void setFuelSystemStatus(int statusA, int statusB) {
        fuelSystem1Status = statusA;
        fuelSystem2Status = statusB;
    }

    /**
     * Offset 33 is 0x21, so the bits map to PIDs 21 to 40.
     */
    public static void setSupportedPids21To40(int a, int b, int c, int d) {
        supportedPids21To40 = bitmaskToPidList(33, a, b, c, d);
        rebuildSupportedPids();
    }

    // rebuilds the list of supported PIDs from all known support bitmasks
    public static void rebuildSupportedPids() {
        // Each range string ends every PID with one space, so the joined string has no empty
        // tokens: "01 03 " + "21 " splits into 01, 03 and 21, which parse as hex 1, 3 and 33.
        String all = supportedPids01To20 + supportedPids21To40 + supportedPids41To60 + supportedPids61To80
                + supportedPids81ToA0 + supportedPidsA1ToC0;
        // When every range string is empty, supportedPids keeps its previous value instead of
        // being cleared.
        if (all.length() > 0) {
            String[] pids = all.split(" ");
            int length = pids.length;
            supportedPids = null;
            if (length > 0) {
                supportedPids = new int[length];
                for (int i = 0; i < length; i++) {
                    supportedPids[i] = Integer.parseInt(pids[i], 16);
                }
            }
        }
    }

    /**
     * Centred on 128 in integer arithmetic: A = 140 gives 14000 / 128 = 109, minus 100 = 9%.
     */
    public static void setShortFuelTrim1(int shortFuelTrim) {
        shortFuelTrim1 = shortFuelTrim * 100 / 128 - 100;
    }

    /**
     * Quarter-rpm units: A = 0x1A, B = 0xF8 gives 6904 / 4 = 1726 rpm, with the remainder dropped.
     */
    public static void setEngineRpm(int rpmH, int rpmL) {
        engineRpm = (rpmH * 256 + rpmL) / 4;
    }

    /**
     * The ratio is the first word times 2 / 65536 and the voltage the second word times 8 / 65536:
     * A = 0x80, B = 0 gives 1.0, and C = 0x80, D = 0 gives 4.0 V.
     */
    public static void setO2S1LambdaVoltage(int a, int b, int c, int d) {
        o2S1LambdaRatio = (a * 256 + b) * 2 / 65536f;
        o2S1LambdaVoltage = (c * 256 + d) * 8 / 65536f;
    }

    /**
     * Same scaling as the short-term trim: A = 115 gives 11500 / 128 = 89, minus 100 = -11%.
     */
    public static void setLongFuelTrim1(int longFuelTrim) {
        longFuelTrim1 = longFuelTrim * 100 / 128 - 100;
    }

    public static void setMafRate(int mafA, int mafB) {
        // A = 1, B = 0xF4 gives 500 / 100 = 5.00 g/s.
        mafRate = (mafA * 256 + mafB) / 100f;
    }

    public static void setO2S2LambdaVoltage(int a, int b, int c, int d) {
        o2S2LambdaRatio = (a * 256 + b) * 2 / 65536f;
        o2S2LambdaVoltage = (c * 256 + d) * 8 / 65536f;
    }

    public static void setShortFuelTrim2(int shortFuelTrim) {
        shortFuelTrim2 = shortFuelTrim * 100 / 128 - 100;
    }

    /**
     * Voltage is in 1/200 V steps, so A = 90 gives 0.45 V; the trim uses the same 128-centred
     * percent as the fuel trims.
     */
    public static void setO2B1S1VoltageAndTrim(int voltage, int fuelTrim) {
        o2B1S1Voltage = voltage / 200f;
        o2B1S1FuelTrim = fuelTrim * 100 / 128 - 100;
    }

    public static void setO2S3LambdaVoltage(int a, int b, int c, int d) {
        o2S3LambdaRatio = (a * 256 + b) * 2 / 65536f;
        o2S3LambdaVoltage = (c * 256 + d) * 8 / 65536f;
    }

    public static void setLongFuelTrim2(int longFuelTrim) {
        longFuelTrim2 = longFuelTrim * 100 / 128 - 100;
    }

    public static void setO2B1S2VoltageAndTrim(int voltage, int fuelTrim) {
        o2B1S2Voltage = voltage / 200f;
        o2B1S2FuelTrim = fuelTrim * 100 / 128 - 100;
    }

    public static void setO2S4LambdaVoltage(int a, int b, int c, int d) {
        o2S4LambdaRatio = (a * 256 + b) * 2 / 65536f;
        o2S4LambdaVoltage = (c * 256 + d) * 8 / 65536f;
    }

    /**
     * 3 kPa per unit: A = 100 gives 300 kPa, about 43.51 psi.
     */
    public static void setFuelPressure(int fuelPressureA) {
        fuelPressure = kpaToPsi(fuelPressureA * 3);
    }

    public static void setO2B1S3VoltageAndTrim(int voltage, int fuelTrim) {
        o2B1S3Voltage = voltage / 200f;
        o2B1S3FuelTrim = fuelTrim * 100 / 128 - 100;
    }

    public static void setO2S5LambdaVoltage(int a, int b, int c, int d) {
        o2S5LambdaRatio = (a * 256 + b) * 2 / 65536f;
        o2S5LambdaVoltage = (c * 256 + d) * 8 / 65536f;
    }

    /**
     * One kPa per unit, converted to psi.
     */
    public static void setManifoldPressure(int manifoldPressureA) {
        manifoldPressure = kpaToPsi(manifoldPressureA);
    }

    public static void setO2B1S4VoltageAndTrim(int voltage, int fuelTrim) {
        o2B1S4Voltage = voltage / 200f;
        o2B1S4FuelTrim = fuelTrim * 100 / 128 - 100;
    }

    public static void setO2S6LambdaVoltage(int a, int b, int c, int d) {
        o2S6LambdaRatio = (a * 256 + b) * 2 / 65536f;
        o2S6LambdaVoltage = (c * 256 + d) * 8 / 65536f;
    }

    /**
     * The byte is used as km/h directly, from 0 to 255.
     */
    public static void setVehicleSpeed(int vSpeed) {
        vehicleSpeed = vSpeed;
    }

    public static void setO2B2S1VoltageAndTrim(int voltage, int fuelTrim) {
        o2B2S1Voltage = voltage / 200f;
        o2B2S1FuelTrim = fuelTrim * 100 / 128 - 100;
    }

    public static void setO2S7LambdaVoltage(int a, int b, int c, int d) {
        o2S7LambdaRatio = (a * 256 + b) * 2 / 65536f;
        o2S7LambdaVoltage = (c * 256 + d) * 8 / 65536f;
    }

    /**
     * Half-degree units in integer arithmetic: A = 140 gives 70 - 64 = 6, and A = 129 gives 64 -
     * 64 = 0 because the half is dropped.
     */
    public static void setTimingAdvance(int timingA) {
        timingAdvance = timingA / 2 - 64;
    }

    public static void setO2B2S2VoltageAndTrim(int voltage, int fuelTrim) {
        o2B2S2Voltage = voltage / 200f;
        o2B2S2FuelTrim = fuelTrim * 100 / 128 - 100;
    }

    public static void setO2S8LambdaVoltage(int a, int b, int c, int d) {
        o2S8LambdaRatio = (a * 256 + b) * 2 / 65536f;
        o2S8LambdaVoltage = (c * 256 + d) * 8 / 65536f;
    }

    public static void setIntakeAirTemp(int intakeTempA) {
        intakeAirTemp = intakeTempA - 40;
    }

    public static void setO2B2S3VoltageAndTrim(int voltage, int fuelTrim) {
        o2B2S3Voltage = voltage / 200f;
        o2B2S3FuelTrim = fuelTrim * 100 / 128 - 100;
    }

    /**
     * The ratio uses the lambda scaling. The current divides the second word by 256 in integers
     * and subtracts 128: C = 0x81, D = 0 gives 129 - 128 = 1 mA, and C = 0x7F gives -1 mA.
     */
    public static void setO2S1LambdaCurrent(int a, int b, int c, int d) {
        o2S1CurrentRatio = (a * 256 + b) * 2 / 65536f;
        o2S1Current = (c * 256 + d) / 256 - 128;
    }

    /**
     * A = 255 gives 100, and A = 3 gives 1.
     */
    public static void setThrottlePosition(int throttleA) {
        throttlePosition = throttleA * 100 / 255;
    }

    public static void setO2B2S4VoltageAndTrim(int voltage, int fuelTrim) {
        o2B2S4Voltage = voltage / 200f;
        o2B2S4FuelTrim = fuelTrim * 100 / 128 - 100;
    }

    public static void setO2S2LambdaCurrent(int a, int b, int c, int d) {
        o2S2CurrentRatio = (a * 256 + b) * 2 / 65536f;
        o2S2Current = (c * 256 + d) / 256 - 128;
    }

    public static void setSecondaryAirCode(int secondaryAirA) {
        secondaryAirCode = secondaryAirA;
    }

    /**
     * Seconds, high byte first: A = 0x0E, B = 0x10 gives 3600.
     */
    public static void setRunTimeSeconds(int runA, int runB) {
        runtimeSeconds = runA * 256 + runB;
    }

    public static void setO2S3LambdaCurrent(int a, int b, int c, int d) {
        o2S3CurrentRatio = (a * 256 + b) * 2 / 65536f;
        o2S3Current = (c * 256 + d) / 256 - 128;
    }

    /**
     * Each flag keeps its bit weight: bank2Sensor4Present is 0x80 when present. formatPidValue
     * only tests for non-zero.
     */
    public static void setO2SensorsPresent(int o2Sensors) {
        bank1Sensor1Present = o2Sensors & 1;
        bank1Sensor2Present = o2Sensors & 2;
        bank1Sensor3Present = o2Sensors & 4;
        bank1Sensor4Present = o2Sensors & 8;
        bank2Sensor1Present = o2Sensors & 0x10;
        bank2Sensor2Present = o2Sensors & 0x20;
        bank2Sensor3Present = o2Sensors & 0x40;
        bank2Sensor4Present = o2Sensors & 0x80;
    }

    /**
     * Kilometres, high byte first: A = 0, B = 150 gives 150.
     */
    public static void setDistanceWithMil(int distanceA, int distanceB) {
        distanceWithMil = distanceA * 256 + distanceB;
    }

    public static void setO2S4LambdaCurrent(int a, int b, int c, int d) {
        o2S4CurrentRatio = (a * 256 + b) * 2 / 65536f;
        o2S4Current = (c * 256 + d) / 256 - 128;
    }

    public static void setObdStandard(int obdStandardA) {
        obd_standard = obdStandardA;
    }

    /**
     * 0.079 kPa per unit: A = 0x10, B = 0 gives 4096 x 0.079 = 323.58 kPa, about 46.93 psi.
     */
    public static void setFuelRailPressure(int pressureA, int pressureB) {
        fuelRailPressure = kpaToPsi(0.079 * (pressureA * 256 + pressureB));
    }

    public static void setO2S5LambdaCurrent(int a, int b, int c, int d) {
        o2S5CurrentRatio = (a * 256 + b) * 2 / 65536f;
        o2S5Current = (c * 256 + d) / 256 - 128;
    }

    /**
     * PID 1D layout, with two sensors per bank over four banks; each flag keeps its bit weight, as
     * in setO2SensorsPresent.
     */
    public static void setO2SensorsPresentFourBanks(int o2Sensors) {
        o2B1S1Present = o2Sensors & 1;
        o2B1S2Present = o2Sensors & 2;
        o2B2S1Present = o2Sensors & 4;
        o2B2S2Present = o2Sensors & 8;
        o2B3S1Present = o2Sensors & 0x10;
        o2B3S2Present = o2Sensors & 0x20;
        o2B4S1Present = o2Sensors & 0x40;
        o2B4S2Present = o2Sensors & 0x80;
    }

    /**
     * Ten kPa per unit, like setFuelRailAbsPressure.
     */
    public static void setFuelRailGaugePressure(int pressureA, int pressureB) {
        fuelRailGaugePressure = kpaToPsi((pressureA * 256 + pressureB) * 10);
    }

    public static void setO2S6LambdaCurrent(int a, int b, int c, int d) {
        o2S6CurrentRatio = (a * 256 + b) * 2 / 65536f;
        o2S6Current = (c * 256 + d) / 256 - 128;
    }

    /**
     * Only bit 0 is kept, so the value is 0 or 1.
     */
    public static void setAuxInputStatus(int auxInputA) {
        auxInputStatus = auxInputA & 1;
    }

    /**
     * Kilometres, high byte first.
     */
    public static void setDistanceSinceCleared(int distanceA, int distanceB) {
        distanceSinceCleared = distanceA * 256 + distanceB;
    }

    public static void setO2S7LambdaCurrent(int a, int b, int c, int d) {
        o2S7CurrentRatio = (a * 256 + b) * 2 / 65536f;
        o2S7Current = (c * 256 + d) / 256 - 128;
    }

    /**
     * A = 255 gives 100%.
     */
    public static void setCommandedEgr(int egrA) {
        commandedEgr = egrA * 100 / 255;
    }

    /**
     * Signed around A = 128 and divided by 4 in integers before conversion from pascals. A = 0x81,
     * B = 0 gives 256 / 4 = 64 Pa, about 0.0093 psi; A = 0x7F, B = 0 gives -64 Pa.
     */
    public static void setEvapVaporPressure(int pressureA, int pressureB) {
        evapVaporPressure = paToPsi(((pressureA - 128) * 256 + pressureB) / 4);
    }

    public static void setO2S8LambdaCurrent(int a, int b, int c, int d) {
        o2S8CurrentRatio = (a * 256 + b) * 2 / 65536f;
        o2S8Current = (c * 256 + d) / 256 - 128;
    }

    public static void setEgrError(int egrErrorA) {
        // 128 is the zero point: A = 128 gives 0%, A = 0 gives -100%, and A = 255 gives 99%.
        egrError = egrErrorA * 100 / 128 - 100;
    }

    /**
     * Tenths of a degree offset by 40, in integers: A = 0x13, B = 0x88 gives 5000 / 10 - 40 = 460
     * °C.
     */
    public static void setCatalystTempB1S1(int tempA, int tempB) {
        catalystTempB1S1 = (tempA * 256 + tempB) / 10 - 40;
    }

    /**
     * Offset 65 is 0x41, so the bits map to PIDs 41 to 60.
     */
    public static void setSupportedPids41To60(int a, int b, int c, int d) {
        supportedPids41To60 = bitmaskToPidList(65, a, b, c, d);
        rebuildSupportedPids();
    }

    public static void setEvapPurge(int purgeA) {
        evapPurge = purgeA * 100 / 255;
    }

    public static void setCatalystTempB2S1(int tempA, int tempB) {
        catalystTempB2S1 = (tempA * 256 + tempB) / 10 - 40;
    }

    /**
     * Byte A is not read. B holds the compression-ignition flag in bit 7, availability of the
     * misfire, fuel-system and comprehensive monitors in bits 0 to 2, and their incomplete flags
     * in bits 4 to 6. C holds availability of the other eight monitors, and D their incomplete
     * flags at the same bit positions. For example, C = 0x01, D = 0x01 marks the catalyst as
     * available but incomplete, shown as "SIM; ocupado.".
     */
    public static void setMonitorStatusThisCycle(int statusA, int statusB, int statusC, int statusD) {
        compressionIgnition = 0;
        comprehensiveAvail = 0;
        comprehensiveIncomplete = 0;
        fuelSystemAvail = 0;
        fuelSystemIncomplete = 0;
        misfireAvail = 0;
        misfireIncomplete = 0;
        egrAvail = 0;
        egrIncomplete = 0;
        o2HeaterAvail = 0;
        o2HeaterIncomplete = 0;
        o2SensorAvail = 0;
        o2SensorIncomplete = 0;
        acRefrigerantAvail = 0;
        acRefrigerantIncomplete = 0;
        secondaryAirAvail = 0;
        secondaryAirIncomplete = 0;
        evapSystemAvail = 0;
        evapSystemIncomplete = 0;
        heatedCatalystAvail = 0;
        heatedCatalystIncomplete = 0;
        catalystAvail = 0;
        catalystIncomplete = 0;
        compressionIgnition = statusB & 0x80;
        comprehensiveAvail = statusB & 4;
        comprehensiveIncomplete = statusB & 0x40;
        fuelSystemAvail = statusB & 2;
        fuelSystemIncomplete = statusB & 0x20;
        misfireAvail = statusB & 1;
        misfireIncomplete = statusB & 0x10;
        egrAvail = statusC & 0x80;
        egrIncomplete = statusD & 0x80;
        o2HeaterAvail = statusC & 0x40;
        o2HeaterIncomplete = statusD & 0x40;
        o2SensorAvail = statusC & 0x20;
        o2SensorIncomplete = statusD & 0x20;
        acRefrigerantAvail = statusC & 0x10;
        acRefrigerantIncomplete = statusD & 0x10;
        secondaryAirAvail = statusC & 8;
        secondaryAirIncomplete = statusD & 8;
        evapSystemAvail = statusC & 4;
        evapSystemIncomplete = statusD & 4;
        heatedCatalystAvail = statusC & 2;
        heatedCatalystIncomplete = statusD & 2;
        catalystAvail = statusC & 1;
        catalystIncomplete = statusD & 1;
    }

    /**
     * A = 128 gives 50%.
     */
    public static void setFuelLevel(int fuelLevelA) {
        fuelLevelPercent = fuelLevelA * 100 / 255;
    }

    public static void setCatalystTempB1S2(int tempA, int tempB) {
        catalystTempB1S2 = (tempA * 256 + tempB) / 10 - 40;
    }

    /**
     * The first three bytes are stored unscaled; byte D times 10 is kPa, so D = 25 gives 250 kPa,
     * about 36.26 psi.
     */
    public static void setMaxValues(int equivalenceRatio, int o2Voltage, int o2Current, int intakePressure) {
        maxEquivalenceRatio = equivalenceRatio;
        maxO2Voltage = o2Voltage;
        maxO2Current = o2Current;
        maxIntakePressure = kpaToPsi(intakePressure * 10);
    }

    public static void setWarmUpCount(int warmUpsA) {
        warmUpsSinceCleared = warmUpsA;
    }

    public static void setCatalystTempB2S2(int tempA, int tempB) {
        catalystTempB2S2 = (tempA * 256 + tempB) / 10 - 40;
    }

    /**
     * Only A is read, times 10 g/s: A = 30 gives 300.
     */
    public static void setMaxMafRate(int mafA, int byteB, int byteC, int byteD) {
        maxMafRate = mafA * 10;
    }

    /**
     * One kPa per unit: A = 90 gives about 13.05 psi.
     */
    public static void setBarometricPressure(int pressureA) {
        barometricPressure = kpaToPsi(pressureA);
    }

    public static void setControlModuleVoltage(int voltageA, int voltageB) {
        // A = 0x36, B = 0x8F gives 13967 / 1000, shown as 14.0 V.
        controlModuleVoltage = (voltageA * 256 + voltageB) / 1000f;
    }

    /**
     * Offset 97 is 0x61, so the bits map to PIDs 61 to 80.
     */
    public static void setSupportedPids61To80(int a, int b, int c, int d) {
        supportedPids61To80 = bitmaskToPidList(97, a, b, c, d);
        rebuildSupportedPids();
    }

    public static void setRelativeThrottlePosition(int throttleA) {
        relativeThrottlePosition = throttleA * 100 / 255;
    }

    public static void setAbsoluteLoad(int engineLoadA, int engineLoadB) {
        absoluteLoad = (engineLoadA * 256 + engineLoadB) * 0;
    }

    /**
     * Offset 129 is 0x81, so the bits map to PIDs 81 to A0.
     */
    public static void setSupportedPids81ToA0(int a, int b, int c, int d) {
        supportedPids81ToA0 = bitmaskToPidList(129, a, b, c, d);
        rebuildSupportedPids();
    }

    /**
     * Offset of 40: A = 65 gives 25 °C.
     */
    public static void setAmbientAirTemp(int ambientTempA) {
        ambientAirTemp = ambientTempA - 40;
    }

    public static void setCommandedEquivalenceRatio(int ratioA, int ratioB) {
        commandedEquivalenceRatio = (ratioA * 256 + ratioB) * 0;
    }

    /**
     * Offset 161 is 0xA1, so the last bit maps to PID 0xC0.
     */
    public static void setSupportedPidsA1ToC0(int a, int b, int c, int d) {
        supportedPidsA1ToC0 = bitmaskToPidList(161, a, b, c, d);
        rebuildSupportedPids();
    }
}
