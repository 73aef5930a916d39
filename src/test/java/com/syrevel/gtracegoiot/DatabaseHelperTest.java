/*
 * Exercises DatabaseHelper's event queue and message table on a fresh singleton per test. The
 * queue is read and deleted from its "FIRST" end. Stored messages have their escape tokens turned
 * back into text and keep their own view date.
 */
package com.syrevel.gtracegoiot;

import static com.syrevel.gtracegoiot.TestSupport.clear;
import static org.junit.Assert.assertEquals;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DatabaseHelperTest {
    private DatabaseHelper db;

    @Before
    public void openDatabase() throws Exception {
        // The helper is a singleton; each test gets one on its own application
        clear(DatabaseHelper.class, "instance");
        db = DatabaseHelper.getInstance(RuntimeEnvironment.getApplication());
    }

    @Test
    public void eventQueueIsFirstInFirstOut() {
        for (String text : new String[] {"EVT1", "EVT2"}) {
            StoredMessage event = new StoredMessage();
            event.event = text;
            db.insertEvent(event);
        }

        // "FIRST" names the oldest row, since EVT1 went in first; deleteEvent reports one row
        // removed each time.
        assertEquals("EVT1", db.getEvent("FIRST").event);
        assertEquals(1, db.deleteEvent("FIRST"));
        assertEquals("EVT2", db.getEvent("FIRST").event);
        assertEquals(1, db.deleteEvent("FIRST"));
        assertEquals(0, db.countEvents());
        // An empty queue yields an event with id -1 rather than null.
        assertEquals(-1, db.getEvent("FIRST").id);
    }

    @Test
    public void storesAnIncomingMessageWithItsEscapesReplacedAndNoViewDateOfAnother() {
        MessageRecord read = new MessageRecord();
        read.message = "Lida";
        read.viewDate = "2024-07-07 12:00:00";
        db.insertMessage(read);
        MessageRecord record = new MessageRecord();
        record.message = "Rota<-PP->Centro<-CR-><-LF->Chegada<-CM-> 10h";
        record.sender = "Central";
        db.insertMessage(record);

        List messages = db.getAllMessages();
        assertEquals(2, messages.size());
        // The list is in insertion order, so index 1 is the second message stored.
        MessageRecord stored = (MessageRecord) messages.get(1);
        // Each token is replaced: <-PP-> by a pipe, <-CR-><-LF-> by <br> and <-CM-> by a
        // semicolon.
        assertEquals("Rota|Centro<br>Chegada; 10h", stored.message);
        assertEquals("Central", stored.sender);
        // Not viewed yet: the epoch, not the date the message before it was viewed.
        assertEquals(new SimpleDateFormat("dd/MM/yyyy HH:mm:ss").format(new Date(0L)), stored.viewDate);
    }
}
