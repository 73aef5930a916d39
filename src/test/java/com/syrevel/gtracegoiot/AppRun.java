package com.syrevel.gtracegoiot;

import static com.syrevel.gtracegoiot.TestSupport.idle;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import java.util.Collections;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import gateway.GatewayStandIn;
import web.WebStandIn;

/**
 * The program's start (README "Run", not part of the tests): starts the stand-ins, launches the
 * launcher, lets the splash time pass and prints the screen that shows and its texts.
 */
@RunWith(RobolectricTestRunner.class)
public class AppRun {
    @Test
    public void run() throws Exception {
        WebStandIn web = new WebStandIn(Collections.<String, String>emptyMap(), "127.0.0.1");
        GatewayStandIn gateway = new GatewayStandIn(2808);
        try {
            ActivitySplash splash = Robolectric.buildActivity(ActivitySplash.class).setup().get();
            // Waits half a second longer than the splash's timeout so its start of the next screen
            // is due before the check.
            Thread.sleep(ActivitySplash.timeoutMs + 500);
            idle();
            Intent next = shadowOf(splash).getNextStartedActivity();
            // Passing next hands the started screen the splash's extras.
            Activity screen = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
            System.out.println("Screen: " + screen.getClass().getSimpleName());
            print(screen.getWindow().getDecorView());
        } finally {
            web.stop();
            gateway.close();
        }
    }

    /**
     * Walks the view tree depth first, printing each shown TextView's text and, when one is set,
     * its hint in brackets.
     */
    private static void print(View view) {
        if (view instanceof TextView && view.isShown()) {
            TextView text = (TextView) view;
            System.out.println("  " + text.getText() + (text.getHint() != null ? " [" + text.getHint() + "]" : ""));
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
