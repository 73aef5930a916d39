/*
 * Tests of the outputs and inputs on two Bluetooth I/O boxes, one using protocol AS and the other
 * XIOBX. Settings are typed into the parameters screen and MyService is created. Each of the
 * link's two connection threads then gets an IoBox on its socket streams that holds four output
 * states, records what it receives and can report input and tag changes. Tests drive the outputs
 * screen, a voice intent or the box inputs, then wait on the DeviceStatus and XiobxStatus statics
 * or on queued rows. Those statics and the link and database singletons are reset before every
 * test.
 */
package com.syrevel.gtracegoiot;

import static com.syrevel.gtracegoiot.TestSupport.bind;
import static com.syrevel.gtracegoiot.TestSupport.clear;
import static com.syrevel.gtracegoiot.TestSupport.connected;
import static com.syrevel.gtracegoiot.TestSupport.idle;
import static com.syrevel.gtracegoiot.TestSupport.pair;
import static com.syrevel.gtracegoiot.TestSupport.rows;
import static com.syrevel.gtracegoiot.TestSupport.socket;
import static com.syrevel.gtracegoiot.TestSupport.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.widget.EditText;
import com.syrevel.gtracegoiot.stubs.IoBox;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;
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
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class OutputsTest {
    private Application app;
    private ServiceController<MyService> service;
    private IoBox as;
    private IoBox xiobx;

    @Before
    public void resetStatics() throws Exception {
        // App statics outlive a test in Robolectric's sandbox.
        clear(BluetoothLink.class, "instance");
        clear(DatabaseHelper.class, "instance");
        DeviceStatus.reset();
        XiobxStatus.reset();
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
        // setup takes the screen through create, start and resume so that its fields exist.
        ActivityController<ActivitySettingsParameters> controller = Robolectric.buildActivity(ActivitySettingsParameters.class).setup();
        String[][] values = {{"bt_dev1_name", "AS-BOX"}, {"bt_dev1_proto", "AS"}, {"bt_dev2_name", "XIOBX-BOX"},
                {"bt_dev2_proto", "XIOBX"}, {"output1_label", "Farol"}, {"output2_label", "Buzina"},
                {"output3_label", "Trava"}, {"output4_label", "Sirene"}, {"sms_pwd", "4321"}};
        for (String[] value : values) {
            // Each value goes to the field whose SETTINGS row has the same key in column 0; a key
            // that is not in SETTINGS sets nothing.
            for (int i = 0; i < ActivitySettingsParameters.SETTINGS.length; i++) {
                if (ActivitySettingsParameters.SETTINGS[i][0].equals(value[0]))
                    ((EditText) controller.get().fields[i]).setText(value[1]);
            }
        }
        // The screen is fully closed before the service is built, the order the javadoc describes.
        controller.pause().stop().destroy();
        service = Robolectric.buildService(MyService.class);
        bind(service.get());
        service.create();
    }

    /** Both boxes are paired, start with these outputs, and answer the service's connections. */
    private void connectBoxes(int... outputs) throws Exception {
        // Addresses and names pair up in order: AS-BOX first, then XIOBX-BOX.
        pair("00:1D:A5:00:00:01", "AS-BOX", "00:1D:A5:00:00:02", "XIOBX-BOX");
        saveParametersAndStartService();
        answer(outputs);
    }

    /** Both boxes answer the service's connections, starting with these outputs. */
    private void answer(int... outputs) throws Exception {
        // One connection thread per configured box, indexes 0 and 1; the protocol comes from the
        // thread, so as and xiobx are assigned correctly whichever box is at which index.
        for (int n = 0; n < 2; n++) {
            BluetoothConnectionThread thread = connected(service.get().link, n);
            BluetoothSocket socket = socket(thread);
            IoBox box = new IoBox(thread.getDeviceType(), shadowOf(socket).getOutputStreamSink(), shadowOf(socket).getInputStreamFeeder());
            // Copies the first four values into the box; fewer than four arguments throws.
            System.arraycopy(outputs, 0, box.outputs, 0, 4);
            box.start();
            if (box.proto.equals("AS")) as = box;
            else xiobx = box;
        }
        // Returns once both status statics have a non-zero update time after the reset, so tests
        // start with both boxes reported.
        waitFor(() -> DeviceStatus.lastUpdateTime > 0 && XiobxStatus.lastUpdateTime > 0);
    }

    private static boolean queued(String type, String text) {
        // True if any queued row of that type contains the text anywhere.
        return rows(type).stream().anyMatch(row -> row.contains(text));
    }

    @Test
    public void boxesFoundByDiscoveryArePairedThenConnectPastAnUnconfiguredDevice() throws Exception {
        // Nothing is bonded at the start, so the boxes can only be reached by discovery.
        pair();
        saveParametersAndStartService();
        // Bonding walks the found devices from the last one: the speaker, found first, comes last.
        String[][] nearby = {{"00:1D:A5:00:00:09", "SPEAKER"}, {"00:1D:A5:00:00:01", "AS-BOX"}, {"00:1D:A5:00:00:02", "XIOBX-BOX"}};
        List<BluetoothDevice> found = new ArrayList<>();
        for (String[] device : nearby) {
            found.add(ShadowBluetoothDevice.newInstance(device[0]));
            shadowOf(found.get(found.size() - 1)).setName(device[1]);
            app.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, found.get(found.size() - 1)));
        }
        // Idling runs the receivers for the found and finished broadcasts.
        app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
        idle();
        // Each bond the app started completes, as Android reports it.
        Set<BluetoothDevice> bonded = new HashSet<>();
        // Bonds complete for index 2, then index 1; the speaker at index 0 is never bonded, and
        // the bonded set grows so the adapter's list matches each broadcast.
        for (int i = 2; i >= 1; i--) {
            shadowOf(found.get(i)).setBondState(BluetoothDevice.BOND_BONDED);
            bonded.add(found.get(i));
            shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(bonded);
            app.sendBroadcast(new Intent(BluetoothDevice.ACTION_BOND_STATE_CHANGED).putExtra(BluetoothDevice.EXTRA_DEVICE, found.get(i))
                    .putExtra(BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.BOND_BONDED));
            idle();
        }
        // Both connection threads end up on a box, so the unconfigured speaker was passed over.
        answer(0, 0, 0, 0);
    }

    @Test
    public void outputTwoSwitchedOnFromTheScreenReachesBothBoxesAndShows() throws Exception {
        connectBoxes(0, 0, 0, 0);
        ActivityOutputsControl screen = Robolectric.buildActivity(ActivityOutputsControl.class).setup().get();
        assertEquals("Buzina", screen.outputLabel2.getText().toString());
        assertFalse(screen.outputToggle2.isChecked());
        screen.outputToggle2.performClick();
        // A single click on output 2 must reach both boxes before either array is checked.
        waitFor(() -> DeviceStatus.output2 == 1 && XiobxStatus.output2 == 1);
        assertArrayEquals(new int[] {0, 1, 0, 0}, as.outputs);
        assertArrayEquals(new int[] {0, 1, 0, 0}, xiobx.outputs);
        // The status request goes out once after the box's acknowledgement.
        assertEquals(List.of("415301079C", "4153010620BB", "415301079C"), as.received);
        assertEquals(List.of("DSSP|1", "DSSP|2|2122"), xiobx.received);
        // 1500 ms of looper time lets the screen's polling read the new state and show the toggle
        // as ON.
        ShadowLooper.idleMainLooper(1500, TimeUnit.MILLISECONDS);
        assertTrue(screen.outputToggle2.isChecked());
        assertEquals("ON", screen.outputToggle2.getText().toString());
        assertFalse(screen.outputToggle1.isChecked());
    }

    @Test
    public void voiceCommandSwitchesOnlyTheNamedOutputOff() throws Exception {
        // All four outputs start on, so any output that changes other than output 2 would show up.
        connectBoxes(1, 1, 1, 1);
        // Output 3 has no label: no voice command names it.
        TrackerApplication.output3Label = "";
        Intent voice = new Intent(app, ActivityOutputsControl.class).putExtra("TEXT_SPEECH", "DESLIGAR SA\u00cdDA 2");
        Robolectric.buildActivity(ActivityOutputsControl.class, voice).setup();
        waitFor(() -> DeviceStatus.output2 == 0 && XiobxStatus.output2 == 0);
        // Only output 2 goes off, on both boxes.
        assertArrayEquals(new int[] {1, 0, 1, 1}, as.outputs);
        assertArrayEquals(new int[] {1, 0, 1, 1}, xiobx.outputs);
    }

    @Test
    public void pollingTurnedOnTwiceStillStopsWhenTheScreenCloses() {
        ActivityController<ActivityOutputsControl> controller = Robolectric.buildActivity(ActivityOutputsControl.class).setup();
        ActivityOutputsControl screen = controller.get();
        // Two commands' result checks each turn polling on.
        screen.setPollingEnabled(true);
        // Polling is checked after the screen is destroyed.
        controller.pause().stop().destroy();
        DeviceStatus.active = true;
        DeviceStatus.output1 = 1;
        // Output 1 is set on after destroy; polling that still ran would check the toggle within
        // these two seconds, so an unchecked toggle shows polling stopped.
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        assertFalse(screen.outputToggle1.isChecked());
    }

    @Test
    public void inputChangesAndTagReadsBecomeQueuedEvents() throws Exception {
        connectBoxes(0, 0, 0, 0);
        // An input change on the AS box becomes an AS row carrying io_input3=1.
        as.setInput(3, 1);
        waitFor(() -> queued("AS", "io_input3=1"));
        xiobx.setInput(4, 1);
        waitFor(() -> queued("XIOBX", "io_input4=1"));
        // A tag read at index 3 becomes one row holding both the tag and the index, joined by
        // <-CM->.
        xiobx.readTag(3, "04A1B2C3");
        waitFor(() -> queued("XIOBX", "io_rdif=04A1B2C3<-CM->io_rdif_event=3"));
    }

    @Test
    public void savedPasswordOpensTheOutputsScreenAndAnotherIsRefused() {
        TrackerApplication.running = false;
        saveParametersAndStartService();
        ActivityMessenger hub = Robolectric.buildActivity(ActivityMessenger.class).setup().get();
        // An empty entry, a prefix of the password and then the saved 4321; the prefix is refused
        // like any other wrong text.
        for (String typed : new String[] {"", "432", "4321"}) {
            shadowOf(hub).clickMenuItem(R.id.item_menu_outputs);
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            ((EditText) shadowOf(dialog).getView()).setText(typed);
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            idle();
            // getNextStartedActivity consumes the intent, so each round sees only its own start.
            Intent started = shadowOf(hub).getNextStartedActivity();
            if (!typed.equals("4321")) {
                assertNull(typed, started);
                assertEquals("*ERRO* Senha inv\u00e1lida!", ShadowToast.getTextOfLatestToast());
                // Resetting keeps the next round's toast check from reading this round's toast.
                ShadowToast.reset();
            }
            else assertEquals(ActivityOutputsControl.class.getName(), started.getComponent().getClassName());
        }
    }
}
