package com.syrevel.gtracegoiot;

import static com.syrevel.gtracegoiot.TestSupport.bind;
import static com.syrevel.gtracegoiot.TestSupport.clear;
import static com.syrevel.gtracegoiot.TestSupport.disconnect;
import static com.syrevel.gtracegoiot.TestSupport.field;
import static com.syrevel.gtracegoiot.TestSupport.idle;
import static com.syrevel.gtracegoiot.TestSupport.networkConnected;
import static com.syrevel.gtracegoiot.TestSupport.serviceFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.gesture.GestureOverlayView;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.SystemClock;
import android.view.MotionEvent;
import gateway.GatewayStandIn;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class MediaTest {

    @Test
    public void savedAudioIsQueuedByTheMessengerAndReachesTheGateway() throws Exception {
        // The helper is a singleton; clearing it gives this test its own database.
        clear(DatabaseHelper.class, "instance");
        GatewayStandIn gateway = new GatewayStandIn(0);
        ServiceController<MyService> controller = serviceFor(gateway);
        MyService service = controller.get();
        bind(service);
        ActivityMessenger messenger = Robolectric.buildActivity(ActivityMessenger.class).setup().get();
        idle();
        try {
            // "Salvar" before recording: the messenger queues a file that does not exist.
            shadowOf(messenger).clickMenuItem(R.id.item_menu_media_audio);
            Intent unrecorded = shadowOf(messenger).getNextStartedActivityForResult().intent;
            ActivityMediaAudio nothing = Robolectric.buildActivity(ActivityMediaAudio.class, unrecorded).setup().get();
            nothing.saveButton.performClick();
            // Hands the audio screen's result to the messenger as if that screen had returned.
            shadowOf(messenger).receiveResult(unrecorded, Activity.RESULT_OK, shadowOf(nothing).getResultIntent());
            // Lets the main looper run briefly so the messenger finishes handling that result
            // before the next screen starts.
            ShadowLooper.idleMainLooper(10, TimeUnit.MILLISECONDS);
            // Leaving while recording (Back finishes the screen) lets go of the recorder.
            ActivityMediaAudio left = Robolectric.buildActivity(ActivityMediaAudio.class, unrecorded).setup().get();
            left.playStopButton.performClick();
            left.finish();
            assertNull(field(left, ActivityMediaAudio.class, "recorder"));

            shadowOf(messenger).clickMenuItem(R.id.item_menu_media_audio);
            Intent started = shadowOf(messenger).getNextStartedActivityForResult().intent;
            ActivityMediaAudio audio = Robolectric.buildActivity(ActivityMediaAudio.class, started).setup().get();
            // The first click starts recording and the second stops it.
            audio.playStopButton.performClick();
            audio.playStopButton.performClick();
            // The shadow recorder writes no file: put the recording's bytes in its place.
            byte[] bytes = {5, 6, 7};
            try (FileOutputStream out = new FileOutputStream(audio.path)) {
                out.write(bytes);
            }
            audio.saveButton.performClick();
            assertEquals(Activity.RESULT_OK, shadowOf(audio).getResultCode());
            Intent result = shadowOf(audio).getResultIntent();
            // The result carries back the same MEDIA_PATH the messenger passed in.
            assertEquals(started.getStringExtra("MEDIA_PATH"), result.getStringExtra("MEDIA_PATH"));

            shadowOf(messenger).receiveResult(started, Activity.RESULT_OK, result);
            DatabaseHelper db = DatabaseHelper.getInstance(RuntimeEnvironment.getApplication());
            // Two of each: the unrecorded file queued first, and this recording.
            assertEquals(2, db.countMediaTasks());
            assertEquals(2, db.countMediaItems());
            // The link looks at the queue every 5 s; a network change makes it look at once.
            networkConnected(controller);
            assertTrue(gateway.awaitLines(1, 5000));
            String name = new File(audio.path).getName();
            // The 3 in the pattern equals the three bytes written. The first line and the first
            // media both belong to this recording, so the missing file is not sent ahead of it.
            assertTrue(gateway.lines.get(0), gateway.lines.get(0).matches("MEDIA\\|\\d+\\|1\\|1\\|AUDIO\\|" + name + "\\|3\\|AUDIO\\|.*"));
            assertArrayEquals(bytes, gateway.media.get(0));
        } finally {
            // Runs even when an assertion fails, so the gateway is not left connected.
            disconnect(service, gateway);
        }
    }

    /**
     * Native graphics mode draws real pixels, which the pixel checks at the end rely on.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void aDrawnSignatureIsSavedAsAPngAtTheRequestedPath() throws Exception {
        File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), "sign.png");
        // The parent folder "missing" doesn't exist, so the save cannot write and the screen
        // returns RESULT_CANCELED.
        ActivityMediaSignature unwritable = Robolectric.buildActivity(ActivityMediaSignature.class,
                new Intent().putExtra("MEDIA_PATH", new File(file.getParentFile(), "missing/sign.png").getPath())).setup().get();
        unwritable.findViewById(R.id.save_button).performClick();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(unwritable).getResultCode());

        // Recreated before anything is drawn: the path from the intent stays.
        ActivityMediaSignature signature = Robolectric.buildActivity(ActivityMediaSignature.class,
                new Intent().putExtra("MEDIA_PATH", file.getPath())).setup().recreate().get();
        GestureOverlayView pad = signature.signPad;
        // Every event shares down time t; the stroke runs from (20,20) in ten steps of 15 by 10 to
        // (170,120).
        long t = SystemClock.uptimeMillis();
        pad.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 20, 20, 0));
        for (int i = 1; i <= 10; i++) {
            pad.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 20, MotionEvent.ACTION_MOVE, 20 + i * 15, 20 + i * 10, 0));
        }
        pad.dispatchTouchEvent(MotionEvent.obtain(t, t + 220, MotionEvent.ACTION_UP, 170, 120, 0));

        signature.findViewById(R.id.save_button).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(signature).getResultCode());
        assertEquals(file.getPath(), shadowOf(signature).getResultIntent().getStringExtra("MEDIA_PATH"));
        byte[] png = Files.readAllBytes(file.toPath());
        // A PNG file starts with 0x89 followed by "PNG".
        assertArrayEquals(new byte[] {(byte) 0x89, 'P', 'N', 'G'}, Arrays.copyOf(png, 4));
        Bitmap saved = BitmapFactory.decodeByteArray(png, 0, png.length);
        assertEquals(Color.WHITE, saved.getPixel(5, 5));
        // (95,70) is the fifth step, 20 + 5 × 15 and 20 + 5 × 10, so it lies on the stroke; (5,5)
        // lies off it, on the white background.
        assertEquals(Color.BLACK, saved.getPixel(95, 70));
    }
}
