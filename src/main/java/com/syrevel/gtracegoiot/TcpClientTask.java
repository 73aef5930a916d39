/*
 * Keeps one socket to the gateway and moves queued database rows onto it strictly one at a time.
 * Sends and timers run on the worker thread's handler, and a separate reader thread handles
 * replies. The shared state is the pending fields. sendFirstPending fills them under the object
 * lock, acknowledged deletes the matching row and clears them, and resetConnection clears them
 * after counting a media error. Each of these paths then schedules retryTask again. start must be
 * called once first, because the handler-based steps skip their work while worker.workerHandler is
 * null.
 */
package com.syrevel.gtracegoiot;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.text.TextUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/**
 * The link to the tracking gateway, created and started by MyService. Sending, the reply timeout
 * (DisconnectTask) and the retries (RetryConnectTask) run on its own LooperThread; run() is the
 * thread that reads the gateway's lines.
 *
 * Address: after a logon (GatewayCheckTask writes reg_validation 8) pref gtrace_server_host on
 * port TrackerApplication.serverPort (2808); otherwise prefs server_host / server_port from the
 * server settings screen (ServerConnectTask writes reg_validation 3). Whichever of the two was
 * saved last wins, as each writes its own reg_validation.
 *
 * Lines are UTF-8, CRLF-terminated, fields '|'-separated; inside a text field '|', ';', CR and LF
 * are written as <-PP->, <-CM->, <-CR->, <-LF->. One item waits for its ACK at a time: the oldest
 * events_queue row first, then the oldest media task's items in NR_SEQUENCE order.
 *
 * To the gateway:
 *   an event:     the DS_EVENT line as queued (format in MyService)
 *   a media item: MEDIA|TASK_ID|SEQUENCE|MEDIA_COUNT|MEDIA_TYPE|FILENAME|SIZE|OPTION|PARAM1|PARAM2|
 *                 PARAM3|GROUP_TYPE|GPS_DATE|SYS_UTC|LATITUDE|LONGITUDE|MCC|MNC|LAC|CELL_ID
 *                 then exactly SIZE bytes of the file
 * From the gateway:
 *   ACK                                 the item in flight arrived: it is deleted, the next is sent
 *   MSG|DATE|SENDER|SENDER_ID|TEXT      a text message for the driver (DATE UTC
 *                                       "yyyy-MM-dd HH:mm:ss", empty = now), stored as incoming
 *   BEEP|VOLUME|COUNT|TONE|DURATION_MS  VOLUME 0..100, TONE 1..10 (HexCodec.getAlertTone)
 *   VIBRATE|COUNT|DURATION_MS
 *   DESC|CATALOGUE                      the fast messages, entries separated by <-LF-> in the
 *                                       form importDescriptions reads ([TITLE=..;CODE=..;INI_CAT])
 * Without an ACK within replyTimeoutMs the link is reset and, after reconnecting, the same item is
 * sent again; a media item that fails also gets NR_SEND_ERRORS_COUNT + 1 on it and on its task.
 * A media item whose file is gone leaves the queue, and the next one goes out.
 */
class TcpClientTask implements Runnable {

    /** The reply timeout; a static field so tests can shorten it. */
    static long replyTimeoutMs = 30000;
    /** How often an empty queue is looked at again. */
    static final long POLL_MS = 5000;
    /** Told of each text message stored from the gateway: the messenger while it is shown. */
    static volatile MessageListener messageListener = null;

    Context context;
    /**
     * Worker thread whose handler runs sends, retries and the reply timer. The code treats a null
     * handler as not ready and skips the step.
     */
    final LooperThread worker = new LooperThread();
    private final RetryConnectTask retryTask = new RetryConnectTask(this);
    private final DisconnectTask disconnectTask = new DisconnectTask(this);
    /**
     * Volatile so the reader thread's identity check sees a reset immediately. It is set only
     * after a connect succeeds and is cleared by resetConnection.
     */
    private volatile Socket socket = null;
    /**
     * Written together with socket under the object lock. sendFirstPending copies it under the
     * lock and writes to the copy outside the lock.
     */
    private OutputStream out = null;
    /** The item waiting for its ACK: an event, or a media item with its task. */
    private StoredMessage pendingEvent = null;
    /**
     * At most one of pendingEvent and pendingItem is set at a time, and pendingTask is set exactly
     * when pendingItem is. Nothing new is sent while either is set.
     */
    private MediaItem pendingItem = null;
    private MediaTask pendingTask = null;

    TcpClientTask(Context context) {
        this.context = context;
    }

    /** Starts the worker thread and connects. */
    void start() {
        worker.start();
        // Blocks until the worker thread releases readySemaphore, before anything is posted to it.
        worker.readySemaphore.acquireUninterruptibly();
        worker.postTask(retryTask);
    }

    /**
     * The level argument is ignored, and every entry goes to LogBuffer under one tag.
     */
    void logMessage(String text, int level) {
        LogBuffer.add("TcpClientTask", text);
    }

    public void postStatus(Handler handler, String text, int level) {
        if (handler != null) {
            // Posting a PostStatusTask defers the status to the handler's thread; with a null
            // handler the status is dropped.
            handler.post(new PostStatusTask(this, text, level));
        }
    }

    static String unescape(String text) {
        // Each marker is replaced on its own. For example, "a<-PP->b<-LF->" becomes "a|b" followed
        // by a newline.
        return text.replace("<-PP->", "|").replace("<-CM->", ";").replace("<-CR->", "\r").replace("<-LF->", "\n");
    }

    /**
     * Opens the link to the address chosen as the class comment says and starts reading it; on
     * failure another attempt is scheduled.
     */
    void connect() throws IOException {
        // When already connected this returns at once, so a retry never opens a second socket.
        if (socket != null) return;
        Handler handler = worker.workerHandler;
        SharedPreferences prefs = context.getSharedPreferences("com.syrevel.gtracegoiot.prefs", Context.MODE_PRIVATE);
        String host = prefs.getString("server_host", "");
        int port = prefs.getInt("server_port", 0);
        // reg_validation 8 overrides the settings-screen host and port. Without it, an unset
        // server_port is 0.
        if (prefs.getInt("reg_validation", -1) == 8) {
            host = prefs.getString("gtrace_server_host", "");
            port = TrackerApplication.serverPort;
        }
        try {
            // An empty host is raised as an IOException, so it takes the same retry path as a
            // refused connection.
            if (TextUtils.isEmpty(host)) throw new IOException("no gateway address set");
            Socket s = new Socket();
            // Waits at most 15000 ms for the connection to open.
            s.connect(new InetSocketAddress(host, port), 15000);
            // out is published before socket under the lock. Code that finds socket non-null and
            // then takes the lock therefore gets a usable stream.
            synchronized (this) {
                out = s.getOutputStream();
                socket = s;
            }
            TrackerApplication.gatewayConnected = true;
        } catch (IOException e) {
            postStatus(handler, "connect " + host + ":" + port + " FAILED: " + e.getMessage(), 0);
            // The next attempt comes after replyTimeoutMs, 30000 ms by default. The exception is
            // still rethrown to the caller.
            if (handler != null) handler.postDelayed(retryTask, replyTimeoutMs);
            throw e;
        }
        postStatus(handler, "connected to " + host + ":" + port, 0);
        // The reader thread starts only after socket is set, because run returns at once while
        // socket is null.
        new Thread(this, "TcpClientTask").start();
        worker.postTask(retryTask);
    }

    /**
     * Closes the link; the item in flight stays queued (a media item gets an error counted).
     */
    void resetConnection(String reason) {
        Socket s;
        // The socket and pending fields are swapped out under the lock, so acknowledged and
        // sendFirstPending never see a half-reset state. The socket is closed later, outside the
        // lock.
        synchronized (this) {
            s = socket;
            socket = null;
            TrackerApplication.gatewayConnected = false;
            out = null;
            // Only a media item in flight gets an error counted, on both the item and its task. An
            // event simply stays in events_queue and is picked first again on the next send.
            if (pendingItem != null) {
                DatabaseHelper db = DatabaseHelper.getInstance(context);
                pendingItem.sendErrorsCount++;
                db.updateMediaItem(pendingItem);
                pendingTask.sendErrorsCount++;
                db.updateMediaTask(pendingTask);
            }
            pendingEvent = null;
            pendingItem = null;
            pendingTask = null;
        }
        Handler handler = worker.workerHandler;
        // Cancelling the reply timer stops a timeout meant for the dropped item from firing
        // against a later link.
        if (handler != null) handler.removeCallbacks(disconnectTask);
        postStatus(handler, "resetConnection: " + reason, 0);
        try {
            // Closing makes the reader thread's readLine fail. Because socket is already null, the
            // reader does not reset a second time.
            if (s != null) s.close();
        } catch (IOException e) {
        }
    }

    /**
     * Sends the oldest queued event, else the next media item of the oldest media task; with
     * nothing queued it looks again after POLL_MS. Runs on the worker thread.
     */
    void sendFirstPending() {
        Handler handler = worker.workerHandler;
        // Without a worker handler nothing can be scheduled, so the call does nothing.
        if (handler == null) return;
        if (socket == null) {
            try {
                // connect already scheduled its own retry on failure, so the exception is dropped
                // and nothing is sent this round.
                connect();
            } catch (Exception e) {
            }
            return;
        }
        DatabaseHelper db = DatabaseHelper.getInstance(context);
        byte[] header;
        InputStream file = null;
        OutputStream o;
        synchronized (this) {
            // An item is already waiting for its ACK; returning here keeps a single item in
            // flight.
            if (pendingEvent != null || pendingItem != null) return;
            StoredMessage event = db.getEvent("FIRST");
            // An id above zero marks a found event; anything else falls through to the media
            // queue.
            if (event.id > 0) {
                pendingEvent = event;
                header = (event.event + "\r\n").getBytes(StandardCharsets.UTF_8);
            } else {
                MediaTask task = db.getMediaTask("FIRST");
                // items is null when no media task exists, and then the queue is looked at again
                // after POLL_MS.
                List items = task.id > 0 ? db.getMediaItems(task.id) : null;
                if (items == null) {
                    handler.removeCallbacks(retryTask);
                    handler.postDelayed(retryTask, POLL_MS);
                    return;
                }
                // A task with no items left is deleted, and the next candidate is tried at once.
                if (items.isEmpty()) {
                    db.deleteMediaTask(task.id);
                    worker.postTask(retryTask);
                    return;
                }
                MediaItem item = (MediaItem) items.get(0);
                File f = new File(item.mediaPath, item.mediaFilename);
                try {
                    file = new FileInputStream(f);
                } catch (IOException e) {
                    postStatus(handler, "media " + f + " unreadable", 0);
                    // A missing file drops its item and moves on. A file that exists but cannot be
                    // opened counts an error on the item and its task and is tried again after
                    // POLL_MS.
                    if (!f.exists()) {
                        db.deleteMediaItem(item.id);
                        worker.postTask(retryTask);
                        return;
                    }
                    item.sendErrorsCount++;
                    db.updateMediaItem(item);
                    task.sendErrorsCount++;
                    db.updateMediaTask(task);
                    handler.removeCallbacks(retryTask);
                    handler.postDelayed(retryTask, POLL_MS);
                    return;
                }
                // The pending fields are set before the bytes go out, so an ACK that arrives
                // quickly finds them.
                pendingItem = item;
                pendingTask = task;
                // SIZE is f.length() taken now, and the loop below then streams the file until end
                // of stream.
                String[] fields = {"MEDIA", String.valueOf(task.id), String.valueOf(item.sequence), String.valueOf(task.mediaCount),
                        item.mediaType, item.mediaFilename, String.valueOf(f.length()), task.option, task.param1, task.param2,
                        task.param3, task.mediaGroupType, task.gpsDate, task.sysUtc, task.latitude, task.longitude,
                        task.mcc, task.mnc, task.gsmLac, task.gsmCellId};
                StringBuilder line = new StringBuilder();
                for (String field : fields) {
                    // Every field is escaped and joined by '|' with no leading separator, giving a
                    // line such as MEDIA|12|1|3|... followed by CRLF.
                    line.append(line.length() > 0 ? "|" : "").append(MyService.escape(field));
                }
                header = line.append("\r\n").toString().getBytes(StandardCharsets.UTF_8);
            }
            // Only the stream reference is taken under the lock. The write happens outside it, so
            // a slow transfer does not block acknowledged on the reader thread.
            o = out;
        }
        // The reply timer starts before the write, so it covers the upload time of a large file as
        // well as the wait for the ACK.
        handler.postDelayed(disconnectTask, replyTimeoutMs);
        try {
            o.write(header);
            if (file != null) {
                byte[] buffer = new byte[8192];
                // Copies in 8192-byte chunks; read returns -1 at end of file, which ends the loop.
                for (int n; (n = file.read(buffer)) > 0; ) {
                    o.write(buffer, 0, n);
                }
            }
            o.flush();
        } catch (Exception e) {
            // A failed write resets the link, which also cancels the reply timer, and schedules
            // another attempt after replyTimeoutMs.
            resetConnection("send FAILED: " + e.getMessage());
            handler.postDelayed(retryTask, replyTimeoutMs);
        } finally {
            try {
                // The file is closed whether or not the send succeeded, and a failing close is
                // ignored.
                if (file != null) file.close();
            } catch (IOException e) {
            }
        }
    }

    /** The gateway acknowledged the item in flight. */
    private synchronized void acknowledged() {
        DatabaseHelper db = DatabaseHelper.getInstance(context);
        // An event is deleted by its id. For a media item, its task is deleted too once the last
        // item is gone.
        if (pendingEvent != null) {
            db.deleteEvent(String.valueOf(pendingEvent.id));
        } else if (pendingItem != null) {
            db.deleteMediaItem(pendingItem.id);
            if (db.getMediaItems(pendingTask.id).isEmpty()) db.deleteMediaTask(pendingTask.id);
        }
        pendingEvent = null;
        pendingItem = null;
        pendingTask = null;
        Handler handler = worker.workerHandler;
        // Cancels the reply timer and posts retryTask. This happens even if nothing was pending.
        if (handler != null) handler.removeCallbacks(disconnectTask);
        worker.postTask(retryTask);
    }

    /** One line from the gateway (formats in the class comment). */
    private void received(String line) {
        // The -1 limit keeps trailing empty fields, so "MSG||sys|7|" still has five fields, with
        // f[4] empty.
        String[] f = line.split("\\|", -1);
        // A line whose first field matches no case falls through the switch and is ignored.
        switch (f[0]) {
            case "ACK":
                acknowledged();
                break;
            case "MSG":
                MessageRecord message = new MessageRecord();
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
                sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
                // An empty DATE becomes the current time, formatted in UTC in the same pattern as
                // a supplied date.
                message.messageDate = TextUtils.isEmpty(f[1]) ? sdf.format(new Date()) : f[1];
                message.sender = unescape(f[2]);
                message.senderId = unescape(f[3]);
                message.message = f[4];
                // Incoming: ActivityForms stores the driver's own messages with 1.
                message.direction = 0;
                DatabaseHelper.getInstance(context).insertMessage(message);
                // The volatile field is read once into a local, so a concurrent clear cannot null
                // it between the check and the call.
                MessageListener listener = messageListener;
                if (listener != null) listener.onMessage(message.message);
                break;
            case "BEEP":
                // The fields are parsed with Integer.valueOf. A malformed or short line throws
                // here, and run logs it as a bad line and keeps reading.
                new Thread(new BeepPatternTask(this, Integer.valueOf(f[1]), Integer.valueOf(f[2]),
                        HexCodec.getAlertTone(Integer.valueOf(f[3])), Integer.valueOf(f[4]))).start();
                break;
            case "VIBRATE":
                new Thread(new VibrateTask(this, Integer.valueOf(f[1]), Integer.valueOf(f[2]))).start();
                break;
            case "DESC":
                DatabaseHelper.getInstance(context).importDescriptions(DatabaseHelper.TYPE_FAST_MESSAGE, unescape(f[1]));
                break;
        }
    }

    /** Reads the gateway's lines until the link closes; a close by the gateway reconnects later. */
    @Override
    public void run() {
        // The socket is captured once. The loop stops as soon as resetConnection replaces it, even
        // if the old stream still has lines.
        Socket s = socket;
        if (s == null) return;
        try {
            BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8));
            String line;
            // readLine strips the CRLF, so received gets the bare fields.
            while ((line = in.readLine()) != null && s == socket) {
                postStatus(worker.workerHandler, "received: " + line, 0);
                try {
                    received(line);
                } catch (Exception e) {
                    postStatus(worker.workerHandler, "bad line: " + e, 0);
                }
            }
        } catch (IOException e) {
        }
        // If the captured socket is still current, the link ended by an end of stream or a read
        // error rather than by resetConnection. In that case this thread resets the link itself
        // and schedules a reconnect.
        if (s == socket) {
            resetConnection("closed by the gateway");
            Handler handler = worker.workerHandler;
            if (handler != null) handler.postDelayed(retryTask, replyTimeoutMs);
        }
    }
}
