package com.syrevel.gtracegoiot;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.ComponentName;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.widget.EditText;
import com.syrevel.gtracegoiot.stubs.IoBox;
import java.lang.reflect.Field;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class OutputsTest {
    private Application app;
    private ServiceController<MyService> service;
    private IoBox as;
    private IoBox xiobx;

    private static Object field(Object owner, Class<?> type, String name) {
        try {
            Field f = type.getDeclaredField(name);
            f.setAccessible(true);
            return f.get(owner);
        } catch (Exception e) {
            return null;
        }
    }

    private static void clear(Class<?> type, String name) throws Exception {
        Field f = type.getDeclaredField(name);
        f.setAccessible(true);
        f.set(null, null);
    }

    /** Runs the main looper's due work until the condition holds. */
    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    @Before
    public void resetStatics() throws Exception {
        // App statics outlive a test in Robolectric's sandbox.
        clear(BluetoothLink.class, "instance");
        clear(DatabaseHelper.class, "instance");
        DeviceStatus.reset();
        RemoteConfigFlags.reset();
        app = RuntimeEnvironment.getApplication();
    }

    @After
    public void unplug() {
        if (service != null) service.destroy();
    }

    /**
     * The parameters screen names both boxes, the output labels and the outputs password; the
     * service, created afterwards, loads them.
     */
    private void saveParametersAndStartService() {
        ActivityController<ActivitySettingsParameters> controller = Robolectric.buildActivity(ActivitySettingsParameters.class).setup();
        String[][] values = {{"bt_dev1_name", "AS-BOX"}, {"bt_dev1_proto", "AS"}, {"bt_dev2_name", "XIOBX-BOX"},
                {"bt_dev2_proto", "XIOBX"}, {"output1_label", "Farol"}, {"output2_label", "Buzina"},
                {"output3_label", "Trava"}, {"output4_label", "Sirene"}, {"sms_pwd", "4321"}};
        for (String[] value : values) {
            for (int i = 0; i < ActivitySettingsParameters.SETTINGS.length; i++) {
                if (ActivitySettingsParameters.SETTINGS[i][0].equals(value[0]))
                    ((EditText) controller.get().fields[i]).setText(value[1]);
            }
        }
        controller.pause().stop().destroy();
        service = Robolectric.buildService(MyService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, MyService.class), service.get().onBind(null));
        service.create();
    }

    /** Both boxes are paired, start with these outputs, and answer the service's connections. */
    private void connectBoxes(int... outputs) throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN,
                Manifest.permission.ACCESS_FINE_LOCATION);
        BluetoothDevice asDevice = ShadowBluetoothDevice.newInstance("00:1D:A5:00:00:01");
        shadowOf(asDevice).setName("AS-BOX");
        BluetoothDevice xiobxDevice = ShadowBluetoothDevice.newInstance("00:1D:A5:00:00:02");
        shadowOf(xiobxDevice).setName("XIOBX-BOX");
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        shadowOf(adapter).setBondedDevices(Set.of(asDevice, xiobxDevice));
        saveParametersAndStartService();
        List<?> threads = (List<?>) field(service.get().link, BluetoothLink.class, "connectionThreads");
        for (int n = 0; n < 2; n++) {
            int index = n;
            waitFor(() -> threads.size() > index && field(threads.get(index), BluetoothConnectionThread.class, "socket") != null);
            BluetoothConnectionThread thread = (BluetoothConnectionThread) threads.get(index);
            BluetoothSocket socket = (BluetoothSocket) field(thread, BluetoothConnectionThread.class, "socket");
            IoBox box = new IoBox(thread.getDeviceType(), shadowOf(socket).getOutputStreamSink(), shadowOf(socket).getInputStreamFeeder());
            System.arraycopy(outputs, 0, box.outputs, 0, 4);
            box.start();
            if (box.proto.equals("AS")) as = box;
            else xiobx = box;
        }
        waitFor(() -> DeviceStatus.lastUpdateTime > 0 && RemoteConfigFlags.sessionTimeout > 0);
    }

    private boolean queued(String type, String text) {
        try (Cursor c = DatabaseHelper.getInstance(app).getReadableDatabase().rawQuery("SELECT DS_EVENT FROM events_queue", null)) {
            while (c.moveToNext()) {
                if (c.getString(0).startsWith(type + "|") && c.getString(0).contains(text)) return true;
            }
        }
        return false;
    }

    @Test
    public void outputTwoSwitchedOnFromTheScreenReachesBothBoxesAndShows() throws Exception {
        connectBoxes(0, 0, 0, 0);
        ActivityOutputsControl screen = Robolectric.buildActivity(ActivityOutputsControl.class).setup().get();
        assertEquals("Buzina", screen.outputLabel2.getText().toString());
        assertFalse(screen.outputToggle2.isChecked());
        screen.outputToggle2.performClick();
        waitFor(() -> DeviceStatus.output2 == 1 && RemoteConfigFlags.sensorB1 == 1);
        assertArrayEquals(new int[] {0, 1, 0, 0}, as.outputs);
        assertArrayEquals(new int[] {0, 1, 0, 0}, xiobx.outputs);
        // The status request goes out once after the box's acknowledgement.
        assertEquals(List.of("415301079C", "4153010620BB", "415301079C"), as.received);
        assertEquals(List.of("DSSP|1", "DSSP|2|2122"), xiobx.received);
        ShadowLooper.idleMainLooper(1500, TimeUnit.MILLISECONDS);
        assertTrue(screen.outputToggle2.isChecked());
        assertEquals("ON", screen.outputToggle2.getText().toString());
        assertFalse(screen.outputToggle1.isChecked());
    }

    @Test
    public void voiceCommandSwitchesOnlyTheNamedOutputOff() throws Exception {
        connectBoxes(1, 1, 1, 1);
        Intent voice = new Intent(app, ActivityOutputsControl.class).putExtra("TEXT_SPEECH", "DESLIGAR SA\u00cdDA 2");
        Robolectric.buildActivity(ActivityOutputsControl.class, voice).setup();
        waitFor(() -> DeviceStatus.output2 == 0 && RemoteConfigFlags.sensorB1 == 0);
        assertArrayEquals(new int[] {1, 0, 1, 1}, as.outputs);
        assertArrayEquals(new int[] {1, 0, 1, 1}, xiobx.outputs);
    }

    @Test
    public void inputChangesAndTagReadsBecomeQueuedEvents() throws Exception {
        connectBoxes(0, 0, 0, 0);
        as.setInput(3, 1);
        waitFor(() -> queued("AS", "io_input3=1"));
        xiobx.setInput(4, 1);
        waitFor(() -> queued("XIOBX", "io_input4=1"));
        xiobx.readTag(3, "04A1B2C3");
        waitFor(() -> queued("XIOBX", "io_rdif=04A1B2C3<-CM->io_rdif_event=3"));
    }

    @Test
    public void savedPasswordOpensTheOutputsScreenAndAnotherIsRefused() {
        saveParametersAndStartService();
        ActivityMessenger hub = Robolectric.buildActivity(ActivityMessenger.class).setup().get();
        for (String typed : new String[] {"", "432", "4321"}) {
            shadowOf(hub).clickMenuItem(R.id.item_menu_outputs);
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            ((EditText) shadowOf(dialog).getView()).setText(typed);
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            Intent started = shadowOf(hub).getNextStartedActivity();
            if (!typed.equals("4321")) assertNull(typed, started);
            else assertEquals(ActivityOutputsControl.class.getName(), started.getComponent().getClassName());
        }
    }
}
