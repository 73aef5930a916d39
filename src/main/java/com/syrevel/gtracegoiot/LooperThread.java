/*
 * Worker thread that runs its own Looper and accepts Runnables through workerHandler.
 * workerHandler is set only inside run, so after start() a caller should acquire readySemaphore
 * before postTask; until then postTask returns false. stopLooper quits the loop and interrupts the
 * thread. A thread interrupted before run begins starts no loop and never releases readySemaphore.
 */
package com.syrevel.gtracegoiot;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Semaphore;

public class LooperThread extends Thread {

    private Context context = null;
    public Semaphore readySemaphore = new Semaphore(0);
    public Handler mainHandler = null;
    public Handler workerHandler = null;

    /**
     * Looper.myLooper returns the calling thread's Looper, which is this worker's only when called
     * from inside it.
     */
    public Looper currentLooper() {
        return Looper.myLooper();
    }
    public boolean postTask(Runnable task) {
        boolean result = false;
        Handler handler = workerHandler;
        if (handler != null && task != null) {
            handler.post(task);
            result = true;
        }
        return result;
    }
    @SuppressLint("NewApi")
    public void stopLooper() {
        try {
            if (workerHandler != null) {
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR2) {
                    workerHandler.getLooper().quitSafely();
                    workerHandler = null;
                } else {
                    workerHandler.getLooper().quit();
                    workerHandler = null;
                }
            }
            interrupt();
        } catch (Exception e) {
        }
    }
    @Override
    public void run() {
        if (!Thread.interrupted()) {
            Looper.prepare();
            workerHandler = new Handler(Looper.myLooper());
            readySemaphore.release();
            Looper.loop();
        }
    }
}
