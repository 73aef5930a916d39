/*
 * Turns an uncaught exception into a plain-text crash report and then lets the previous handler
 * finish the job. The report holds a timestamp, the exception and its stack, one level of cause
 * with its stack, and device and firmware fields from android.os.Build. It is written through
 * FileLogger with level 'F' and tag "FATAL". Only after that is the exception passed to the
 * handler captured at construction, so the platform's usual crash handling still follows the
 * logging.
 */
package com.syrevel.gtracegoiot;

import android.os.Build;

import java.text.SimpleDateFormat;
import java.util.Date;

class CrashReportHandler implements Thread.UncaughtExceptionHandler {
    final ActivitySplash activity;
    /**
     * The handler that was installed before this one. It always receives the exception last.
     */
    private final Thread.UncaughtExceptionHandler defaultHandler;

    CrashReportHandler(ActivitySplash activity, Thread.UncaughtExceptionHandler defaultHandler) {
        this.activity = activity;
        this.defaultHandler = defaultHandler;
    }

    @Override
    public void uncaughtException(Thread thread, Throwable ex) {
        StackTraceElement[] stackList = ex.getStackTrace();
        // The date is day first and the hour is on the 24-hour clock, both in the device's default
        // time zone.
        String report = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss").format(new Date()) + "\n";

        report = new StringBuilder(String.valueOf(report)).append("Error: ").append(ex.toString()).append("\n").toString();

        report = new StringBuilder(String.valueOf(report)).append("--------- Stack trace 1 ---------\n").toString();
        for (StackTraceElement element : stackList) {
            report = new StringBuilder(String.valueOf(report)).append("   ").append(element.toString()).append("\n").toString();
        }

        // Only the immediate cause is reported. A cause nested under it is not walked.
        Throwable cause = ex.getCause();
        if (cause != null) {
            report = new StringBuilder(String.valueOf(report)).append("------------ Cause ------------\n").toString();
            report = new StringBuilder(String.valueOf(report)).append(cause.toString()).append("\n").toString();
            stackList = cause.getStackTrace();
            for (StackTraceElement element : stackList) {
                report = new StringBuilder(String.valueOf(report)).append("   ").append(element.toString()).append("\n").toString();
            }
        }

        report = new StringBuilder(String.valueOf(report)).append("------------ Device -----------\n").toString();
        report = new StringBuilder(String.valueOf(report)).append("Brand: ").append(Build.BRAND).append("\n").toString();
        report = new StringBuilder(String.valueOf(report)).append("Device: ").append(Build.DEVICE).append("\n").toString();
        report = new StringBuilder(String.valueOf(report)).append("Model: ").append(Build.MODEL).append("\n").toString();
        report = new StringBuilder(String.valueOf(report)).append("Id: ").append(Build.ID).append("\n").toString();
        report = new StringBuilder(String.valueOf(report)).append("Product: ").append(Build.PRODUCT).append("\n").toString();
        report = new StringBuilder(String.valueOf(report)).append("----------- Firmware ----------\n").toString();
        // Build.VERSION.SDK is the API level in string form.
        report = new StringBuilder(String.valueOf(report)).append("SDK: ").append(Build.VERSION.SDK).append("\n").toString();
        report = new StringBuilder(String.valueOf(report)).append("Release: ").append(Build.VERSION.RELEASE).append("\n").toString();
        report = new StringBuilder(String.valueOf(report)).append("Incremental: ").append(Build.VERSION.INCREMENTAL).append("\n").toString();
        // The report is logged before delegating, because the default handler may end the process.
        FileLogger.writeLog('F', "FATAL", new StringBuilder(String.valueOf(report)).append("================================\n").toString());
        this.defaultHandler.uncaughtException(thread, ex);
    }
}
