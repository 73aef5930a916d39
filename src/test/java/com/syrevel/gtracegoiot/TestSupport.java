/*
 * Gives the Robolectric tests shared steps: running the main looper, reading app settings and the
 * event queue, starting MyService against a GatewayStandIn, and faking paired Bluetooth devices.
 * Every helper works on RuntimeEnvironment's one application, so prefs, rows and bind see the same
 * settings, database and bindings as the app. Private fields are reached by reflection through
 * declared: clear uses it to reset statics, and field uses it to read BluetoothLink's threads and
 * their sockets. waitFor is the shared way to wait for work on other threads; it keeps running the
 * main looper so posted results can land.
 */
package com.syrevel.gtracegoiot;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Looper;
import gateway.GatewayStandIn;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.function.BooleanSupplier;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowBluetoothDevice;

/** Helpers the test classes share (no tests of its own). */
final class TestSupport {
    /**
     * Raised for each delivered start, so every startCommand gets a new id. It is static, so it
     * keeps counting across tests.
     */
    private static int startId = 1;

    private TestSupport() {
    }

    /** Runs the main looper's due work. */
    static void idle() {
        // Runs only work that is due now; delayed messages need the looper's clock moved on.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper's due work, with short sleeps, until the condition holds; fails after 20 s. */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            // The condition is tested before each pass, so one that already holds returns without
            // idling. The 20 s limit is wall-clock time, not looper time.
            assertTrue("timed out", System.currentTimeMillis() < end);
            idle();
            Thread.sleep(20);
        }
    }

    private static Field declared(Class<?> type, String name) throws NoSuchFieldException {
        Field f = type.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    /** Sets a static field to null (app statics outlive a test in Robolectric's sandbox). */
    static void clear(Class<?> type, String name) throws Exception {
        // A null receiver works only for a static field.
        declared(type, name).set(null, null);
    }

    /** The value of a private field of {@code owner}, declared in {@code type}. */
    static Object field(Object owner, Class<?> type, String name) {
        try {
            return declared(type, name).get(owner);
        } catch (ReflectiveOperationException e) {
            // Rethrown unchecked so field can be called inside lambdas, such as the waitFor
            // condition in connected.
            throw new IllegalStateException(e);
        }
    }

    /** The app's settings. */
    static SharedPreferences prefs() {
        // Mode 0 is MODE_PRIVATE. The file name must match the one the app reads, or tests would
        // write settings the app never sees.
        return RuntimeEnvironment.getApplication().getSharedPreferences("com.syrevel.gtracegoiot.prefs", 0);
    }

    /** The queued event lines (events_queue's DS_EVENT), oldest first. */
    static List<String> rows() {
        List<String> rows = new ArrayList<>();
        // Reads through the app's own DatabaseHelper singleton, so it sees the rows the service
        // wrote. SEQ_EVENT order is queue order.
        try (Cursor c = DatabaseHelper.getInstance(RuntimeEnvironment.getApplication()).getReadableDatabase()
                .rawQuery("SELECT DS_EVENT FROM events_queue ORDER BY SEQ_EVENT", null)) {
            while (c.moveToNext()) rows.add(c.getString(0));
        }
        return rows;
    }

    /** The queued event lines of this type, oldest first. */
    static List<String> rows(String type) {
        List<String> rows = rows();
        // Matches the type plus the bar, so a type that is a prefix of another, such as MSG
        // against MSGX, is not counted.
        rows.removeIf(row -> !row.startsWith(type + "|"));
        return rows;
    }

    /** Lets the app's bindService reach this service. */
    static void bind(MyService service) {
        Application app = RuntimeEnvironment.getApplication();
        // onBind(null) supplies the service's binder, which Robolectric then returns to any
        // bindService for MyService's component.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, MyService.class), service.onBind(null));
    }

    /** Hands the services the app started to the running service, as Android would. */
    static void deliverStarts(ServiceController<MyService> service) {
        // Idles first so starts posted to the main looper are recorded before they are taken.
        idle();
        Intent intent;
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            // Each delivered start gets ++startId, which begins at 2 on the first call, above the
            // fixed 1 that networkConnected uses.
            service.withIntent(intent).startCommand(0, ++startId);
        }
    }

    /** Creates the service set to reach the gateway stand-in on 127.0.0.1. */
    static ServiceController<MyService> serviceFor(GatewayStandIn gateway) {
        // Written before create, so the service reads this host and port when it starts.
        prefs().edit().putString("server_host", "127.0.0.1").putInt("server_port", gateway.port()).commit();
        return Robolectric.buildService(MyService.class).create();
    }

    /** Tells the service the network is up: its link looks at the queue at once. */
    static void networkConnected(ServiceController<MyService> service) {
        // Always start id 1. The OPTION extra NETWORK_CONNECTED is what makes the link look at its
        // queue.
        service.withIntent(new Intent().putExtra("OPTION", "NETWORK_CONNECTED")).startCommand(0, 1);
    }

    /** Drops the service's gateway link, ends its worker and closes the stand-in. */
    static void disconnect(MyService service, GatewayStandIn gateway) throws Exception {
        service.tcpClient.resetConnection("test end");
        service.tcpClient.worker.stopLooper();
        gateway.close();
    }

    /** Bluetooth is on, the app may use it and these devices (address, name, ...) are paired. */
    static void pair(String... devices) {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT,
                Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.ACCESS_FINE_LOCATION);
        // Arguments come in pairs of address then name. Integer division drops an odd last string,
        // so 5 strings give 2 devices.
        BluetoothDevice[] bonded = new BluetoothDevice[devices.length / 2];
        for (int i = 0; i < bonded.length; i++) {
            bonded[i] = ShadowBluetoothDevice.newInstance(devices[2 * i]);
            shadowOf(bonded[i]).setName(devices[2 * i + 1]);
        }
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        // Set.of throws on duplicates, and devices with the same address are equal, so passing an
        // address twice fails here.
        shadowOf(adapter).setBondedDevices(Set.of(bonded));
    }

    /** Waits until the link's connection thread {@code index} has its socket, and returns the thread. */
    static BluetoothConnectionThread connected(BluetoothLink link, int index) throws InterruptedException {
        // The live list is fetched once, and waitFor re-reads its size and the thread's socket, so
        // the thread may be added later.
        List<?> threads = (List<?>) field(link, BluetoothLink.class, "connectionThreads");
        waitFor(() -> threads.size() > index && socket(threads.get(index)) != null);
        return (BluetoothConnectionThread) threads.get(index);
    }

    /** The socket the connection thread has opened (null before). */
    static BluetoothSocket socket(Object thread) {
        // Null until the thread has opened its socket.
        return (BluetoothSocket) field(thread, BluetoothConnectionThread.class, "socket");
    }
}
