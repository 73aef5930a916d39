/*
 * OBD tests at three levels. VehicleState.parseResponse receives adapter replies directly and its
 * decoded values are checked, and BluetoothLink is checked loading its settings from preferences.
 * Full runs pair an adapter and create MyService, then attach an Elm327Adapter to the connected
 * socket's streams so the service polls it while the dashboard, mode 01 list, DTC screen and
 * text-to-speech are checked. VehicleState and TrackerApplication keep their data in statics that
 * service threads and screens share. Each test therefore resets them first and uses waitFor on
 * them before asserting.
 */
package com.syrevel.gtracegoiot;

import static com.syrevel.gtracegoiot.TestSupport.bind;
import static com.syrevel.gtracegoiot.TestSupport.clear;
import static com.syrevel.gtracegoiot.TestSupport.connected;
import static com.syrevel.gtracegoiot.TestSupport.pair;
import static com.syrevel.gtracegoiot.TestSupport.prefs;
import static com.syrevel.gtracegoiot.TestSupport.rows;
import static com.syrevel.gtracegoiot.TestSupport.socket;
import static com.syrevel.gtracegoiot.TestSupport.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothSocket;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.speech.tts.TextToSpeech;
import android.view.View;
import com.syrevel.gtracegoiot.stubs.Elm327Adapter;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ObdTest {
    private Application app;
    private SharedPreferences prefs;
    private ServiceController<MyService> service;
    private Elm327Adapter car;

    /**
     * Replies are written as the adapter prints them, ending in CR CR and the > prompt, and are
     * parsed as ASCII bytes; every reply below must return true.
     */
    private static boolean parse(String reply) {
        return VehicleState.parseResponse(reply.getBytes(StandardCharsets.US_ASCII));
    }

    @Before
    public void resetStatics() throws Exception {
        // App statics outlive a test in Robolectric's sandbox.
        clear(BluetoothLink.class, "instance");
        clear(DatabaseHelper.class, "instance");
        VehicleState.reset();
        VehicleState.resetTripData();
        VehicleState.runState = 0;
        // A previous test in the same sandbox can leave these anywhere, so they are set back to
        // fixed values.
        VehicleState.initStep = 2;
        VehicleState.initSubStep = 0;
        TrackerApplication.speedAlertLatch = 0;
        app = RuntimeEnvironment.getApplication();
        prefs = prefs();
    }

    @After
    public void unplug() {
        // Only some tests build the service; destroying it ends it before the next test resets the
        // statics.
        if (service != null) service.destroy();
    }

    @Test
    public void decodesAdapterReplies() {
        // RPM is (256A + B) / 4: 0x1AF8 is 6904, and 6904 / 4 gives 1726.
        assertTrue(parse("41 0C 1A F8\r\r>"));
        assertEquals("1726 rpm", VehicleState.formatPidValue(1, 0x0C));
        // Speed is A in km/h: 0x32 is 50.
        assertTrue(parse("41 0D 32\r\r>"));
        assertEquals("50 km/h", VehicleState.formatPidValue(1, 0x0D));
        // 2 s later at 100 km/h: the trip grows at the mean speed, 75 km/h.
        VehicleState.currentTime -= 2000;
        // 0x64 is 100 km/h; at the mean of 75 km/h, 20.83 m/s for 2 s gives 41.67 m.
        assertTrue(parse("41 0D 64\r\r>"));
        assertEquals(41.67, VehicleState.distanceMeters, 0.5);
        // Fuel pressure is 3A kPa: 0x64 gives 300 kPa, which is 43.51 psi.
        assertTrue(parse("41 0A 64\r\r>"));
        assertEquals("43.51 psi", VehicleState.formatPidValue(1, 0x0A));
        // Coolant is A - 40: 0x7B is 123, giving 83 °C.
        assertTrue(parse("41 05 7B\r\r>"));
        assertEquals("83 \u00b0C", VehicleState.formatPidValue(1, 0x05));
        // J1979 scaling: O2 sensor A / 200 V, control module (256A + B) / 1000 V.
        assertTrue(parse("41 14 B4 80\r\r>"));
        assertEquals("0.90 V / 0%", VehicleState.formatPidValue(1, 0x14));
        // 0x368F is 13967, and 13967 / 1000 gives 13.967 V.
        assertTrue(parse("41 42 36 8F\r\r>"));
        assertEquals(13.967f, VehicleState.controlModuleVoltage, 0.0005f);

        // After the count 02, bytes 01 33 have top bits 00 and give P0133; C1 00 has top bits 11,
        // which select U, leaving U0100.
        assertTrue(parse("43 02 01 33 C1 00\r\r>"));
        assertArrayEquals(new String[] {"P0133", "U0100"}, VehicleState.storedDtcList);
        assertEquals("Resposta lenta da sonda lambda banco 1 sensor 1", VehicleState.dtcDescriptions.get("P0133"));
        // No codes stored any more: the list empties.
        assertTrue(parse("43 00\r\r>"));
        assertEquals(0, VehicleState.storedDtcList.length);
    }

    @Test
    public void linkLoadsHourMeterIgnitionVoltageAndDevicesApart() {
        // All values are stored as strings, and building the link turns them into the numeric
        // statics on TrackerApplication.
        prefs.edit().putString("can_secmeter", "7200").putString("ign_obd_voltage", "13.5").putString("bt_dev1_name", "OBDII")
                .putString("bt_dev1_proto", "OBD").putString("bt_dev2_name", "SPEAKER").commit();
        BluetoothLink link = BluetoothLink.getInstance(app, null, "test");
        assertEquals(7200, TrackerApplication.canSecondsMeter, 0);
        assertEquals(13.5, TrackerApplication.ignitionVoltage, 0);
        // A device with no protocol is not taken for one.
        assertEquals("OBDII", link.findConfig("", "OBD").name);
    }

    /** The configured OBDII adapter is paired and the service can be bound. */
    private void pairCar() {
        // The bonded name matches bt_dev1_name below, so the paired device and the configured
        // device are the same one.
        pair("00:1D:A5:68:98:8B", "OBDII");
        prefs.edit().putString("bt_dev1_name", "OBDII").putString("bt_dev1_proto", "OBD").commit();
        // The service is built and bound but not yet created; startServiceWithCar decides when
        // create runs.
        service = Robolectric.buildService(MyService.class);
        bind(service.get());
    }

    /** The service connects the adapter and the stand-in answers. */
    private void startServiceWithCar() throws Exception {
        service.create();
        // create starts the link, connected waits for its connection thread 0, and that socket's
        // shadow streams are joined to the adapter so commands and replies flow both ways.
        BluetoothSocket socket = socket(connected(service.get().link, 0));
        car = new Elm327Adapter(shadowOf(socket).getOutputStreamSink(), shadowOf(socket).getInputStreamFeeder());
        car.start();
    }

    @Test
    public void serviceConnectsDashboardShowsRpmAndSpeedAndStartIsPublished() throws Exception {
        pairCar();
        // The dashboard is already shown when the first readings arrive.
        ActivityOBDDashboard dashboard = Robolectric.buildActivity(ActivityOBDDashboard.class).setup().get();
        startServiceWithCar();
        // Blocks until speed and oil temperature are polled and PIDs 0x05 and 0x5C are marked
        // supported, so the screen has every value it shows.
        waitFor(() -> VehicleState.vehicleSpeed == 50 && VehicleState.isPidSupported(0x05)
                && VehicleState.isPidSupported(0x5C) && VehicleState.engineOilTemp == 93);
        // 150 ms of looper time lets the dashboard's main-thread refresh read the statics.
        ShadowLooper.idleMainLooper(150, TimeUnit.MILLISECONDS);
        assertEquals(1726f, dashboard.speedMeter.getCurrentRPM(), 0f);
        assertEquals(50f, dashboard.speedMeter.getCurrentSpeed(), 0f);
        assertEquals("83 \u00b0C", dashboard.infoBox04Data.getText().toString());
        assertEquals("93 \u00b0C", dashboard.infoBox02Data.getText().toString());
        assertEquals("Sucesso conex\u00e3o com dispositivo \"OBDII\"", ShadowToast.getTextOfLatestToast());

        // The engine starting is published: its readings become a queued OBD event.
        waitFor(() -> !rows("OBD").isEmpty());
        assertTrue(rows("OBD").get(0), rows("OBD").get(0).contains("<-CM->can_rpm=1726<-CM->"));
        // A meter built from code draws as well.
        new DigitalMeterSyrevelTeslaView(dashboard).draw(new Canvas(Bitmap.createBitmap(300, 300, Bitmap.Config.ARGB_8888)));
    }

    private static List<String> shown(ActivityOBDMode12Infos infos) {
        List<String> shown = new ArrayList<>();
        for (int i = 0; i < infos.adapter.getCount(); i++) {
            ObdPidItem item = (ObdPidItem) infos.adapter.getItem(i);
            shown.add(item.getCode() + ": " + item.getValue());
        }
        return shown;
    }

    @Test
    @Config(qualifiers = "xhdpi")
    public void mode01ListDtcScreenAndClear() throws Exception {
        pairCar();
        startServiceWithCar();
        // Waits until PID querying runs, the DTC list is set and coolant and fuel rate have
        // values, so the list screen opens complete.
        waitFor(() -> VehicleState.queryingPids && VehicleState.storedDtcList != null && VehicleState.coolantTemp == 83
                && VehicleState.fuelRate == 6);
        ActivityOBDMode12Infos infos = Robolectric.buildActivity(ActivityOBDMode12Infos.class).setup().get();
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        // Rows appear in this order as "code: value", each built by shown; the first row
        // summarises the two stored DTCs.
        assertEquals(List.of("C\u00f3digos de diagn\u00f3stico: LIM ligada. 2 problemas.", "Temperatura da \u00e1gua: 83 \u00b0C",
                "Rota\u00e7\u00e3o do motor: 1726 rpm", "Velocidade: 50 km/h", "N\u00edvel de combust\u00edvel: 60%",
                "Etanol: 27%", "Temperatura do \u00f3leo: 93 \u00b0C", "Consumo de combust\u00edvel: 6 L/h"), shown(infos));
        assertEquals("CHASSI (VIN): 9BWZZZ377VT004251", infos.vinLabel.getText().toString());
        // The list follows the car while it is shown.
        car.rpm = 2000;
        waitFor(() -> VehicleState.engineRpm == 2000);
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        assertEquals("Rota\u00e7\u00e3o do motor: 2000 rpm", shown(infos).get(2));

        ActivityOBDDTCs dtcs = Robolectric.buildActivity(ActivityOBDDTCs.class).setup().get();
        DtcEntry first = (DtcEntry) ActivityOBDDTCs.currentAdapter.getItem(0);
        assertEquals("P0133", first.getCode());
        assertEquals("Resposta lenta da sonda lambda banco 1 sensor 1", first.getValue());
        assertEquals("2 C\u00f3digos Recentes", ActivityOBDDTCs.currentLabel.getText().toString());
        // The list is as tall as its two rows, in pixels.
        View row = ActivityOBDDTCs.currentAdapter.getView(0, null, ActivityOBDDTCs.currentList);
        row.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        // The height is two rows plus one pixel; the xhdpi qualifier on this test fixes the pixel
        // values.
        assertEquals(2 * row.getMeasuredHeight() + 1, ActivityOBDDTCs.currentList.getLayoutParams().height);

        // Clear: 04 goes out after the next 03, 07 and 0A.
        int sent = car.received.size();
        dtcs.findViewById(R.id.m_btnClearDTCCodes).performClick();
        waitFor(() -> car.received.lastIndexOf("04") >= sent);
        List<String> commands = new ArrayList<>(car.received);
        int clear = commands.lastIndexOf("04");
        // The three commands sent just before the clear must be 03, 07 and 0A, in that order.
        assertEquals(List.of("03", "07", "0A"), commands.subList(clear - 3, clear));
        waitFor(() -> VehicleState.storedDtcList.length == 0);
        dtcs.findViewById(R.id.m_btnRefresh).performClick();
        // Four seconds of looper time let the refresh reach the adapter and the label.
        ShadowLooper.idleMainLooper(4, TimeUnit.SECONDS);
        assertEquals(0, ActivityOBDDTCs.currentAdapter.getCount());
        assertEquals("0 C\u00f3digos Recentes", ActivityOBDDTCs.currentLabel.getText().toString());
    }

    @Test
    public void speedAboveMaxSpeedIsSpoken() throws Exception {
        // A 40 km/h limit is below the 50 km/h the adapter reports, so a speed alert is due.
        prefs.edit().putString("max_speed", "40").putInt("max_speed_beep", 11).commit();
        // Robolectric reports a language as unavailable unless it is added, so pt-BR is registered
        // first.
        ShadowTextToSpeech.addLanguageAvailability(new Locale("pt", "br"));
        pairCar();
        // Drops any engine left by an earlier test, so the engine checked here is one this run
        // creates.
        TtsHelper.shutdown();
        startServiceWithCar();
        waitFor(() -> TtsHelper.tts != null);
        TextToSpeech engine = TtsHelper.tts;
        // Speaking again while the engine starts makes no second engine.
        TtsHelper.speak("Rota\u00e7\u00e3o m\u00e1xima");
        assertSame(engine, TtsHelper.tts);
        ShadowTextToSpeech tts = shadowOf(engine);
        assertEquals(app, tts.getContext());
        // Robolectric never calls onInit by itself, so SUCCESS is reported by hand to let speech
        // go out.
        tts.getOnInitListener().onInit(TextToSpeech.SUCCESS);
        waitFor(() -> tts.getLastSpokenText() != null);
        // The last spoken text is the speed alert, not the text passed to speak above.
        assertEquals("Velocidade m\u00e1xima", tts.getLastSpokenText());
    }
}
