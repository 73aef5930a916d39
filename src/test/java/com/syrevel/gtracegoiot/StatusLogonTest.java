/*
 * Tests the status screen and the logon screen under Robolectric against a WebStandIn that accepts
 * the login joao with password segredo. AsyncTask work runs inline through overrideExecutor, so a
 * logon's server call completes inside the click, and logOn only needs one pass of the main looper
 * afterwards. TrackerApplication.satelliteCount is a static that the status screen shows. setUp
 * resets it to 0 because statics keep their values between tests, and tearDown stops the web
 * server.
 */
package com.syrevel.gtracegoiot;

import static com.syrevel.gtracegoiot.TestSupport.idle;
import static com.syrevel.gtracegoiot.TestSupport.prefs;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.os.Looper;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.time.Duration;
import java.util.Collections;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import web.WebStandIn;

@RunWith(RobolectricTestRunner.class)
public class StatusLogonTest {
    private SharedPreferences prefs;
    private WebStandIn web;

    @Before
    public void setUp() throws Exception {
        prefs = prefs();
        web = new WebStandIn(Collections.singletonMap("joao", "segredo"), "127.0.0.1");
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        TrackerApplication.satelliteCount = 0;
    }

    @After
    public void tearDown() {
        web.stop();
    }

    /**
     * Builds a fresh logon screen on every call, so a second logOn in a test gets its own activity
     * and fields.
     */
    private ActivityRegisterProfile logOn(String login, String passwd) {
        ActivityRegisterProfile logon = Robolectric.buildActivity(ActivityRegisterProfile.class).setup().get();
        logon.loginField.setText(login);
        logon.passwordField.setText(passwd);
        logon.okButton.performClick();
        // Runs what the click posted to the main thread, such as the error dialog or the next
        // screen.
        idle();
        return logon;
    }

    @Test
    public void statusShowsAChangeAfterItsRefreshPeriodOnlyWhileShownAndOpensTheLogon() {
        prefs.edit().putString("gtrace_user_login", "joao").commit();
        ActivityController<ActivityStatus> controller = Robolectric.buildActivity(ActivityStatus.class).setup();
        ActivityStatus status = controller.get();
        // The label is built line by line: the user first, then the satellite count on a line of
        // its own.
        assertTrue(status.statusLabel.getText().toString().startsWith("Usuário: joao\n"));
        assertTrue(status.statusLabel.getText().toString().contains("\nSatélites: 0\n"));
        TrackerApplication.satelliteCount = 7;
        // One second of looper time is enough for the screen's periodic refresh to show the new
        // count.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(status.statusLabel.getText().toString().contains("\nSatélites: 7\n"));

        // Once paused, the screen stops refreshing: two more seconds pass and 7 is still shown,
        // though the count is now 9.
        controller.pause();
        TrackerApplication.satelliteCount = 9;
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertTrue(status.statusLabel.getText().toString().contains("\nSatélites: 7\n"));

        status.logonButton.performClick();
        assertEquals(".ActivityRegisterProfile", shadowOf(status).getNextStartedActivity().getComponent().getShortClassName());
    }

    @Test
    public void logonFlagsEmptyFieldsAndShowsTheServersErrorForAWrongPassword() {
        ActivityRegisterProfile logon = logOn("", "");
        assertEquals("Você esqueceu de informar seu usuário!", logon.loginField.getError().toString());
        assertEquals("Você esqueceu de informar sua senha!", logon.passwordField.getError().toString());

        logon = logOn("joao", "errada");
        // The server's refusal is shown in a dialog, and the screen stays open.
        assertEquals("Usuário ou senha inválidos!", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertFalse(logon.isFinishing());
        // The button must be enabled again after a failed logon so the user can retry.
        assertTrue(logon.okButton.isEnabled());
    }

    @Test
    public void theRightPasswordPassesTheGatewayCheckSavesTheAccountAndOpensTheMessenger() throws Exception {
        try (ServerSocket gateway = new ServerSocket(2808, 1, InetAddress.getByName("127.0.0.1"))) {
            ActivityRegisterProfile logon = logOn("joao", "segredo");
            assertEquals(".ActivityMessenger", shadowOf(logon).getNextStartedActivity().getComponent().getShortClassName());
            assertTrue(logon.isFinishing());
        }
        assertEquals("joao", prefs.getString("gtrace_user_login", ""));
        assertEquals("127.0.0.1", prefs.getString("gtrace_server_host", ""));
        // 8 is the state this logon path stores, unlike the 3 reached by the registration flow.
        assertEquals(8, prefs.getInt("reg_validation", -1));
        // The host is also copied into the app's static serverHost, besides the settings.
        assertEquals("127.0.0.1", TrackerApplication.serverHost);
    }
}
