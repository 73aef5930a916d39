/*
 * Tests the messenger screen bound to the service, with two stored messages and AsyncTasks run at
 * once on the calling thread. It checks the history list, sending typed text, the fast-message
 * picker with its folders, back navigation and search, and submitting a generated form. Sent items
 * show up as "MSG|" rows, are appended to the list and are stored.
 */
package com.syrevel.gtracegoiot;

import static com.syrevel.gtracegoiot.TestSupport.bind;
import static com.syrevel.gtracegoiot.TestSupport.clear;
import static com.syrevel.gtracegoiot.TestSupport.idle;
import static com.syrevel.gtracegoiot.TestSupport.rows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
public class MessengerTest {
    private Application app;
    private DatabaseHelper db;
    /**
     * Rebuilt before each test.
     */
    private ActivityMessenger messenger;

    @Before
    public void openMessengerBoundToTheService() throws Exception {
        clear(DatabaseHelper.class, "instance");
        app = RuntimeEnvironment.getApplication();
        db = DatabaseHelper.getInstance(app);
        // Runs each AsyncTask on the calling thread, so its result is in place when the call
        // returns.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        MyService service = Robolectric.buildService(MyService.class).create().get();
        bind(service);

        // Stored before the messenger is built so its list loads them: one with direction 0 and
        // one with direction 1.
        store("Carga liberada", 0);
        store("Saindo agora", 1);
        messenger = Robolectric.buildActivity(ActivityMessenger.class).setup().get();
        idle();
    }

    private void store(String text, int direction) {
        MessageRecord record = new MessageRecord();
        record.message = text;
        record.sender = "Central";
        record.direction = direction;
        db.insertMessage(record);
    }

    private MessageRecord listed(int position) {
        // The adapter is static on ActivityMessenger, so it is read without the instance.
        return (MessageRecord) ActivityMessenger.adapter.getItem(position);
    }

    @Test
    public void listsTheHistoryAndSendsATypedTextButNotAnEmptyOne() {
        assertEquals(2, ActivityMessenger.adapter.getCount());
        assertEquals("Carga liberada", listed(0).message);
        assertEquals(1, listed(1).direction);
        // After opening the messenger, no message counts as unread.
        assertEquals(0, db.countUnreadMessages());

        messenger.messageField.setText("   ");
        messenger.findViewById(R.id.m_btnSend).performClick();
        // Whitespace-only text queues nothing.
        assertEquals(0, rows().size());

        messenger.messageField.setText("Chegando ao cliente");
        messenger.findViewById(R.id.m_btnSend).performClick();
        idle();
        assertEquals(1, rows().size());
        assertTrue(rows().get(0), rows().get(0).startsWith("MSG|") && rows().get(0).endsWith("|Chegando ao cliente"));
        assertEquals(3, ActivityMessenger.adapter.getCount());
        assertEquals("Chegando ao cliente", listed(2).message);
        assertEquals(1, listed(2).direction);
        // The field is emptied after a send.
        assertEquals("", messenger.messageField.getText().toString());
    }

    @Test
    public void fastMessagesBrowseFoldersSearchAndPickIntoTheMessenger() {
        // The top level holds the folder Entregas, which contains Entregue, and Bom dia, hence two
        // entries.
        assertTrue(db.importDescriptions(DatabaseHelper.TYPE_FAST_MESSAGE,
                "[TITLE=Entregas;CODE=E;INI_CAT]\n[TITLE=Entregue;CODE=E1;AUTOSEND=false]\n[/INI_CAT]\n[TITLE=Bom dia;CODE=B1]"));
        shadowOf(messenger).clickMenuItem(R.id.item_menu_fast_messages);
        Intent started = shadowOf(messenger).getNextStartedActivityForResult().intent;
        ActivityFastMessages picker = Robolectric.buildActivity(ActivityFastMessages.class, started).setup().get();
        idle();
        ListView list = picker.findViewById(R.id.m_ltvFastMsgs);
        assertEquals(2, list.getAdapter().getCount());

        // Clicking the folder opens it, listing only Entregue.
        list.performItemClick(null, 0, 0);
        idle();
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("Entregue", ((Description) list.getAdapter().getItem(0)).caption);
        // Back leaves the folder instead of closing the picker.
        picker.onBackPressed();
        idle();
        assertEquals(2, list.getAdapter().getCount());

        ((EditText) picker.findViewById(R.id.m_edtSearchFilter)).setText("E1");
        idle();
        // The search text E1 matches a code inside the folder; Entregas, with code E, doesn't
        // match.
        assertEquals(1, list.getAdapter().getCount());
        list.performItemClick(null, 0, 0);
        assertTrue(picker.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
        Intent result = shadowOf(picker).getResultIntent();
        // The chosen entry's caption comes back, not its code.
        assertEquals("Entregue", result.getStringExtra("FAST_MESSAGE"));

        shadowOf(messenger).receiveResult(started, Activity.RESULT_OK, result);
        assertEquals("Entregue", messenger.messageField.getText().toString());
        // Picking puts the text in the field but queues nothing.
        assertEquals(0, rows().size());
    }

    @Test
    public void aSubmittedFormIsQueuedAndStoredWithItsText() {
        shadowOf(messenger).clickMenuItem(R.id.item_menu_forms);
        ActivityForms forms = Robolectric.buildActivity(ActivityForms.class, shadowOf(messenger).getNextStartedActivity()).setup().get();
        idle();
        // The form is the scroll view's first child; its fourth child is a check box, which is
        // ticked next.
        ViewGroup form = (ViewGroup) forms.scrollView.getChildAt(0);
        ((CheckBox) form.getChildAt(3)).setChecked(true);
        RadioGroup options = null;
        // If the form has several RadioGroups, the last one is kept.
        for (int i = 0; i < form.getChildCount(); i++)
            if (form.getChildAt(i) instanceof RadioGroup) options = (RadioGroup) form.getChildAt(i);
        RadioButton second = (RadioButton) options.getChildAt(1);
        second.performClick();
        // The send button is the form's last child.
        View send = form.getChildAt(form.getChildCount() - 1);
        send.performClick();

        String row = rows().get(0);
        assertTrue(row, row.startsWith("MSG|") && row.contains("What CheckBox: CheckBox2") && row.contains("What RadioButton: Option2"));
        // The form was reset: the same option can be picked again.
        assertFalse(second.isChecked());
        second.performClick();
        assertTrue(second.isChecked());
        List messages = db.getAllMessages();
        MessageRecord stored = (MessageRecord) messages.get(messages.size() - 1);
        assertTrue(stored.message, stored.message.startsWith("What CheckBox: CheckBox2"));
        // Stored with direction 1, like the typed message in the first test.
        assertEquals(1, stored.direction);
    }
}
