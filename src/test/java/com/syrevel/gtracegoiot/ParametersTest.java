/*
 * Checks that parameters saved on the settings screen reach a running MyService. The service is
 * created with one transmit interval, then the screen is opened from the hub's menu. Values are
 * typed and saved with the reconfigure button, and the RECONFIG intent the screen starts is passed
 * through ActivityMessenger to the service, which reloads.
 */
package com.syrevel.gtracegoiot;

import static com.syrevel.gtracegoiot.TestSupport.bind;
import static com.syrevel.gtracegoiot.TestSupport.clear;
import static com.syrevel.gtracegoiot.TestSupport.deliverStarts;
import static com.syrevel.gtracegoiot.TestSupport.prefs;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.EditText;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class ParametersTest {

    /**
     * Sets the field whose SETTINGS key matches; an unknown key sets nothing.
     */
    private static void type(ActivitySettingsParameters screen, String key, String text) {
        for (int i = 0; i < ActivitySettingsParameters.SETTINGS.length; i++) {
            if (ActivitySettingsParameters.SETTINGS[i][0].equals(key)) ((EditText) screen.fields[i]).setText(text);
        }
    }

    @Test
    public void savedParametersApplyAfterReconfigurar() throws Exception {
        clear(BluetoothLink.class, "instance");
        // With ignitionStatus 1, create takes transmitTimeMs from transm_time_ign_on, so 600000
        // becomes 120000.
        TrackerApplication.ignitionStatus = 1;
        TrackerApplication.transmitTimeMs = 600000;
        prefs().edit().putInt("transm_time_ign_on", 120000).commit();
        ServiceController<MyService> service = Robolectric.buildService(MyService.class).create();
        assertEquals(120000, TrackerApplication.transmitTimeMs);
        bind(service.get());

        ActivityMessenger hub = Robolectric.buildActivity(ActivityMessenger.class).setup().get();
        shadowOf(hub).clickMenuItem(R.id.item_menu_parameters);
        // The parameters screen is built from the intent the hub's menu started.
        ActivityController<ActivitySettingsParameters> controller =
                Robolectric.buildActivity(ActivitySettingsParameters.class, shadowOf(hub).getNextStartedActivity()).setup();
        ActivitySettingsParameters screen = controller.get();
        type(screen, "transm_time_ign_on", "60000");
        type(screen, "bt_dev1_name", "OBDII");
        type(screen, "bt_dev1_proto", "OBD");
        type(screen, "sms_pwd", "4321");
        type(screen, "max_rpm", "3600");
        // The reconfigure button saves the values and finishes the screen.
        screen.findViewById(R.id.m_btnReconfig).performClick();
        assertTrue(screen.isFinishing());
        controller.pause().stop().destroy();

        SharedPreferences prefs = prefs();
        // The interval is typed as text but stored as an int.
        assertEquals(60000, prefs.getInt("transm_time_ign_on", 0));
        assertEquals("OBDII", prefs.getString("bt_dev1_name", ""));
        assertEquals("OBD", prefs.getString("bt_dev1_proto", ""));
        // The pin field, left blank, is stored as an empty string rather than left absent, so the
        // null default is not returned.
        assertEquals("", prefs.getString("bt_dev1_pin", null));

        Intent messenger = shadowOf(screen).getNextStartedActivity();
        assertEquals("RECONFIG", messenger.getStringExtra("OPTION"));
        Robolectric.buildActivity(ActivityMessenger.class, messenger).setup();
        // Service starts made by the messenger are handed to the service; after it reloads, the
        // interval, password and rpm limit carry the typed values.
        deliverStarts(service);
        assertEquals(60000, TrackerApplication.transmitTimeMs);
        assertEquals("4321", TrackerApplication.outputsPassword);
        assertEquals(3600, TrackerApplication.rpmAlertLimit, 0);
        service.destroy();
    }
}
