package com.syrevel.gtracegoiot;

import static com.syrevel.gtracegoiot.TestSupport.clear;
import static org.junit.Assert.assertEquals;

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

        assertEquals("EVT1", db.getEvent("FIRST").event);
        assertEquals(1, db.deleteEvent("FIRST"));
        assertEquals("EVT2", db.getEvent("FIRST").event);
        assertEquals(1, db.deleteEvent("FIRST"));
        assertEquals(0, db.countEvents());
        assertEquals(-1, db.getEvent("FIRST").id);
    }

    @Test
    public void storesAnIncomingMessageWithItsEscapesReplaced() {
        MessageRecord record = new MessageRecord();
        record.message = "Rota<-PP->Centro<-CR-><-LF->Chegada<-CM-> 10h";
        record.sender = "Central";
        db.insertMessage(record);

        List messages = db.getAllMessages();
        assertEquals(1, messages.size());
        MessageRecord stored = (MessageRecord) messages.get(0);
        assertEquals("Rota|Centro<br>Chegada; 10h", stored.message);
        assertEquals("Central", stored.sender);
    }
}
