/*
 * Drives the app's sign-up screens under Robolectric: the splash router, the two phone-number
 * steps with their SMS code, and the profile and server settings that post the registration to a
 * WebStandIn. The tests share the app's SharedPreferences through TestSupport.prefs. There,
 * reg_validation decides where the splash sends the user, and each later stage raises it: 1 after
 * the SMS code, 3 after registration. setUp clears the SMS log and zeroes ActivitySplash.timeoutMs
 * before any activity is built. tearDown puts back the default uncaught-exception handler, because
 * building ActivitySplash installs a CrashReportHandler.
 */
package com.syrevel.gtracegoiot;

import static com.syrevel.gtracegoiot.TestSupport.idle;
import static com.syrevel.gtracegoiot.TestSupport.prefs;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.SharedPreferences;
import android.telephony.SmsManager;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import web.WebStandIn;

/**
 * The SmsLog shadow is registered for the whole class, so every SmsManager send the app makes
 * lands in SmsLog.sent.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = RegistrationFlowTest.SmsLog.class)
public class RegistrationFlowTest {
    /** A phone with one SMS subscription that keeps each SMS sent ("number text"); ShadowSmsManager keeps only the last. */
    @Implements(SmsManager.class)
    public static class SmsLog {
        /**
         * A synchronized list, because the phone test polls it while the sends come in off the
         * test thread. It is static, so setUp clears it before each test.
         */
        static final List<String> sent = Collections.synchronizedList(new ArrayList<String>());

        @Implementation
        protected static int getSubscriptionId() {
            return 1;
        }

        /**
         * Joins the parts back into one text, so a message the app split is logged whole after the
         * number and a space. The sent and delivery intents are never fired, so the app gets no
         * send result.
         */
        @Implementation
        protected static void sendMultipartTextMessage(String destination, String center, ArrayList<String> parts, ArrayList<PendingIntent> sentIntents, ArrayList<PendingIntent> deliveryIntents) {
            sent.add(destination + " " + String.join("", parts));
        }
    }

    /**
     * Read when the test object is built, before any activity exists, so tearDown can restore it
     * after ActivitySplash replaces it.
     */
    private final Thread.UncaughtExceptionHandler crashHandler = Thread.getDefaultUncaughtExceptionHandler();
    private SharedPreferences prefs;

    @Before
    public void setUp() {
        prefs = prefs();
        // timeoutMs is a static of ActivitySplash, so it is set to zero again before each test.
        // nextScreen gives the splash only about 5 s to open its next screen.
        ActivitySplash.timeoutMs = 0;
        SmsLog.sent.clear();
    }

    @After
    public void tearDown() {
        // Without this, the CrashReportHandler installed by the splash would stay in place for
        // every later test in the JVM.
        Thread.setDefaultUncaughtExceptionHandler(crashHandler);
    }

    /** The screen the activity opens, once work posted from other threads has run. */
    private static String nextScreen(Activity activity) throws InterruptedException {
        // Up to 500 tries, about 5 s in all. Each try runs the main looper's due work, looks for a
        // started activity, then sleeps 10 ms so a background thread can post its result.
        // getNextStartedActivity consumes the intent it returns.
        for (int i = 0; i < 500; i++) {
            idle();
            Intent next = shadowOf(activity).getNextStartedActivity();
            // The short class name is relative to the app package, hence the leading dot in the
            // expected names.
            if (next != null) return next.getComponent().getShortClassName();
            Thread.sleep(10);
        }
        return null;
    }

    @Test
    public void splashRoutesAFreshInstallToThePhoneStepAndARegisteredOneToTheMessenger() throws Exception {
        // setup() runs create, start and resume. With no reg_validation stored, the splash opens
        // the first registration step and finishes itself.
        ActivitySplash splash = Robolectric.buildActivity(ActivitySplash.class).setup().get();
        assertTrue(Thread.getDefaultUncaughtExceptionHandler() instanceof CrashReportHandler);
        assertEquals(".ActivityRegister1Validation", nextScreen(splash));
        assertTrue(splash.isFinishing());

        // 3 is the value the settings step stores after a completed registration; with it, a new
        // splash goes straight to the messenger.
        prefs.edit().putInt("reg_validation", 3).commit();
        assertEquals(".ActivityMessenger", nextScreen(Robolectric.buildActivity(ActivitySplash.class).setup().get()));
    }

    @Test
    public void phoneNumbersAreCheckedTextedAndTheCodeLeadsToTheProfile() throws Exception {
        ActivityRegister1Validation phone = Robolectric.buildActivity(ActivityRegister1Validation.class).setup().get();
        // Back on the phone step asks for confirmation, and the negative button must leave the
        // screen open.
        phone.onBackPressed();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        assertFalse(phone.isFinishing());

        phone.okButton.performClick();
        assertEquals("Você esqueceu de informar seu número de celular!", phone.cellField1.getError().toString());
        // Typed with formatting. The next screen's label keeps this text, while the SMS goes to
        // 11987654321: the digits 011987654321 without the leading 0.
        phone.cellField1.setText("(011) 98765-4321");
        // Three digits are too short, so the error lands on the second field.
        phone.cellField2.setText("123");
        phone.okButton.performClick();
        assertEquals("Número do celular muito pequeno ou inválido!", phone.cellField2.getError().toString());
        phone.cellField2.setText("");
        phone.okButton.performClick();
        // The refused second number is not kept.
        assertEquals("", prefs.getString("reg_cellphone2", null));
        // Throws away the screen opened by the one-number submit, so the read below sees only the
        // two-number one.
        shadowOf(phone).getNextStartedActivity();
        phone.cellField2.setText("21 99876-5432");
        phone.okButton.performClick();
        Intent smsStep = shadowOf(phone).getNextStartedActivity();
        // The SMS step is built with the intent the phone step started, as Android would launch
        // it.
        ActivityRegister2Validation sms = Robolectric.buildActivity(ActivityRegister2Validation.class, smsStep).setup().get();
        assertEquals("(011) 98765-4321", sms.cellLabel1.getText().toString());
        assertEquals("21 99876-5432", sms.cellLabel2.getText().toString());
        // Waits up to about 5 s for both texts, which arrive off the test thread.
        for (int i = 0; i < 500 && SmsLog.sent.size() < 2; i++) Thread.sleep(10);
        // reg_tmp holds the code the app generated. The expected text starts with the space SmsLog
        // puts after the number.
        String text = " O seu código de verificação é: " + prefs.getString("reg_tmp", "") + " (GtraceGoIoTApp)";
        // Compared as sets because the two sends may come in either order. The size check after it
        // catches a duplicate that the set would hide.
        assertEquals(new HashSet<>(Arrays.asList("11987654321" + text, "21998765432" + text)), new HashSet<>(SmsLog.sent));
        assertEquals(2, SmsLog.sent.size());

        // A code that differs from reg_tmp is refused with an error on the field.
        sms.codeField.setText("12345678");
        sms.okButton.performClick();
        assertEquals("Código de verificação inválido!", sms.codeField.getError().toString());
        sms.codeField.setText(prefs.getString("reg_tmp", ""));
        sms.okButton.performClick();
        // reg_validation 1 marks the phones as verified; the profile test starts from this value.
        assertEquals(1, prefs.getInt("reg_validation", -1));
        assertEquals(".ActivityRegister3Profile", shadowOf(sms).getNextStartedActivity().getComponent().getShortClassName());
    }

    @Test
    public void profileAndServerSettingsRegisterOnTheStandInAndOpenTheMessenger() throws Exception {
        // Starts as if the SMS step had passed: state 1 and the first number stored.
        prefs.edit().putInt("reg_validation", 1).putString("reg_cellphone1", "11987654321").commit();
        ActivityRegister3Profile profile = Robolectric.buildActivity(ActivityRegister3Profile.class).setup().get();
        profile.nameField.setText("João da Silva");
        profile.emailField.setText("joao@example.com");
        // Same length as the accepted CPF but with wrong check digits. For 529982247, the first
        // digit is 5·10+2·9+9·8+9·7+8·6+2·5+2·4+4·3+7·2 = 295, 295 mod 11 = 9 and 11−9 = 2; the
        // second, computed the same way with the 2 appended, is 5. So the refusal tests the
        // digits, not only the length.
        profile.cpfField.setText("529.982.247-00");
        profile.okButton.performClick();
        assertEquals("CPF muito pequeno ou inválido!", profile.cpfField.getError().toString());
        assertNull(shadowOf(profile).getNextStartedActivity());
        profile.cpfField.setText("529.982.247-25");
        profile.okButton.performClick();
        assertEquals(".ActivitySettingsMain", shadowOf(profile).getNextStartedActivity().getComponent().getShortClassName());

        // Built with an empty map, where StatusLogonTest passes a login and its password. It
        // records each registration form it receives.
        WebStandIn web = new WebStandIn(Collections.<String, String>emptyMap(), "127.0.0.1");
        // Port 0 takes a free port. This socket listens on the host and port typed into the
        // settings, so a connection there succeeds.
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            // AsyncTasks run inline on the calling thread, so the registration request finishes
            // inside the click.
            ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
            ActivitySettingsMain settings = Robolectric.buildActivity(ActivitySettingsMain.class).setup().get();
            // A one-character host is refused before anything is sent.
            settings.hostField.setText("1");
            settings.okButton.performClick();
            assertEquals("Host/IP muito pequeno ou inválido!", settings.hostField.getError().toString());

            settings.hostField.setText("127.0.0.1");
            settings.portField.setText(String.valueOf(server.getLocalPort()));
            settings.okButton.performClick();
            assertEquals(".ActivityMessenger", nextScreen(settings));
            assertEquals(1, web.registrations.size());
            Map<String, String> form = web.registrations.get(0);
            assertEquals("João da Silva", form.get("name"));
            assertEquals("joao@example.com", form.get("email1"));
            // No birth date was typed on the profile, so 01/01/1980 is what the app sends when
            // none is given.
            assertEquals("01/01/1980", form.get("birth"));
            assertEquals("529.982.247-25", form.get("doc"));
            assertEquals("11987654321", form.get("cell1"));
            assertEquals("127.0.0.1", form.get("host"));
            assertEquals(String.valueOf(server.getLocalPort()), form.get("server"));
            // The registered state that the splash test routes to the messenger.
            assertEquals(3, prefs.getInt("reg_validation", -1));
        } finally {
            // Stops the web server even when an assertion fails, so it does not outlive the test.
            web.stop();
        }
    }
}
