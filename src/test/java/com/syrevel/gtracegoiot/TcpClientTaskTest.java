/*
 * Tests MyService's gateway link (its tcpClient) against a GatewayStandIn on a free local port.
 * The GatewayStandIn records each line and media payload it receives, can withhold its
 * acknowledgement, and can push lines to the app. Each test starts with a new DatabaseHelper
 * singleton, a service made by serviceFor, and a client already connected. The queue is sent only
 * after networkConnected, so tests fill the database first and then call it. tearDown resets the
 * link, stops its worker and closes the gateway.
 */
package com.syrevel.gtracegoiot;

import static com.syrevel.gtracegoiot.TestSupport.bind;
import static com.syrevel.gtracegoiot.TestSupport.clear;
import static com.syrevel.gtracegoiot.TestSupport.disconnect;
import static com.syrevel.gtracegoiot.TestSupport.networkConnected;
import static com.syrevel.gtracegoiot.TestSupport.serviceFor;
import static com.syrevel.gtracegoiot.TestSupport.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import gateway.GatewayStandIn;
import java.io.File;
import java.io.FileOutputStream;
import java.util.List;
import java.util.concurrent.TimeUnit;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
public class TcpClientTaskTest {
    private GatewayStandIn gateway;
    private ServiceController<MyService> controller;
    private DatabaseHelper db;

    @Before
    public void serviceConnectsToTheGateway() throws Exception {
        // Clears the singleton so getInstance builds a helper for this test's application rather
        // than reusing one from an earlier test.
        clear(DatabaseHelper.class, "instance");
        // Port 0 gives a free port, which serviceFor writes into the settings before the service
        // starts.
        gateway = new GatewayStandIn(0);
        controller = serviceFor(gateway);
        db = DatabaseHelper.getInstance(RuntimeEnvironment.getApplication());
        // Creating the service alone must make it connect; the test fails if no client arrives
        // within 5 s.
        assertTrue(gateway.awaitClient(5000));
    }

    @After
    public void stop() throws Exception {
        disconnect(controller.get(), gateway);
    }

    @Test
    public void eventsThenMediaReachTheGatewayInOrderAndLeaveTheQueue() throws Exception {
        MyService service = controller.get();
        // Queued while the network is still reported down, so nothing is sent until
        // networkConnected.
        service.sendMessage("MSG", "one");
        service.sendMessage("MSG", "two");
        byte[] bytes = {1, 2, 3, 4};
        File file = new File(service.getFilesDir(), "sig.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(bytes);
        }
        // One media task with one item. mediaPath is the file's folder and mediaFilename its name.
        MediaTask task = new MediaTask();
        task.mediaCount = 1;
        MediaItem item = new MediaItem();
        item.taskId = db.insertMediaTask(task);
        item.mediaType = "SIGNATURE";
        item.mediaPath = file.getParent();
        item.mediaFilename = file.getName();
        db.insertMediaItem(item);

        networkConnected(controller);
        // Three lines in order, the two events first and the media header last, so events go out
        // before media.
        assertTrue(gateway.awaitLines(3, 5000));
        assertTrue(gateway.lines.get(0).endsWith("|one"));
        assertTrue(gateway.lines.get(1).endsWith("|two"));
        // After the task id, the header carries 0, 1, the type, the file name and the size (4
        // bytes); more fields follow the last bar.
        assertTrue(gateway.lines.get(2).startsWith("MEDIA|" + item.taskId + "|0|1|SIGNATURE|sig.png|4|"));
        assertArrayEquals(bytes, gateway.media.get(0));
        // The rows are removed after the sends, off the test thread, so the test polls for up to
        // 20 s.
        waitFor(() -> db.countEvents() == 0 && db.countMediaTasks() == 0 && db.countMediaItems() == 0);
    }

    @Test
    public void anUnacknowledgedEventIsSentAgainAfterTheReconnect() throws Exception {
        // With ack off, the gateway takes the line but never confirms it.
        gateway.ack = false;
        controller.get().sendMessage("PANIC", "");
        networkConnected(controller);
        assertTrue(gateway.awaitLines(1, 5000));

        // Advances the main looper by the reply timeout. The unconfirmed line is then sent a
        // second time, identical to the first.
        ShadowLooper.idleMainLooper(TcpClientTask.replyTimeoutMs, TimeUnit.MILLISECONDS);
        assertTrue(gateway.awaitLines(2, 8000));
        assertEquals(gateway.lines.get(0), gateway.lines.get(1));
        // The event is still queued, once, after the resend.
        assertEquals(1, db.countEvents());
    }

    @Test
    public void gatewayTextMessageAndCatalogueAreStoredAndTheOpenMessengerListsItDated() throws Exception {
        // AsyncTasks run inline, so the messenger's list loads inside the call that triggers it.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Makes any bindService for MyService reach this running service, which the messenger
        // needs.
        bind(controller.get());
        Robolectric.buildActivity(ActivityMessenger.class).setup();
        // Fields are split by |. The <-PP-> inside the text comes back as | in the stored message,
        // as checked below.
        gateway.send("MSG|2024-07-07 12:00:00|Central|42|Bom dia<-PP->motorista");
        waitFor(() -> ActivityMessenger.adapter.getCount() == 1);
        // Unread (no view date) on its first showing, it keeps its own date.
        assertTrue(((MessageRecord) ActivityMessenger.adapter.getItem(0)).messageDate.startsWith("07/07/2024"));
        // A catalogue in one line: <-LF-> separates entries, and INI_CAT opens a folder that
        // [/INI_CAT] closes. So Cheguei is stored under Avisos, which has father 0.
        gateway.send("DESC|[TITLE=Avisos;CODE=AV;INI_CAT]<-LF->[TITLE=Cheguei;CODE=CH]<-LF->[/INI_CAT]");
        waitFor(() -> db.countDescriptionsByType(DatabaseHelper.TYPE_FAST_MESSAGE) == 2);

        List messages = db.getAllMessages();
        assertEquals(1, messages.size());
        MessageRecord message = (MessageRecord) messages.get(0);
        assertEquals("Bom dia|motorista", message.message);
        assertEquals("Central", message.sender);
        // A message that came from the gateway is stored with direction 0.
        assertEquals(0, message.direction);
        Description folder = (Description) db.getDescriptionsByTypeAndFather(DatabaseHelper.TYPE_FAST_MESSAGE, 0).get(0);
        assertEquals("Avisos", folder.caption);
        Description leaf = (Description) db.getDescriptionsByTypeAndFather(DatabaseHelper.TYPE_FAST_MESSAGE, folder.id).get(0);
        assertEquals("Cheguei", leaf.caption);
    }
}
