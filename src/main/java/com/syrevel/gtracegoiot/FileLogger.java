/*
 * Appends timestamped lines to a per-day log file in a fixed folder on external storage. writeLog
 * builds the line and the file name from the current time, and writeToExternalFile creates the
 * folder, deletes an oversized file once per process, and appends. The synchronized writeLog
 * guards the shared checkOldLog flag and the file.
 */
package com.syrevel.gtracegoiot;

import android.annotation.SuppressLint;
import android.os.Build;
import android.os.Environment;
import android.util.Log;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.text.SimpleDateFormat;
import java.util.Date;

public class FileLogger {
    private static final boolean LOG_TO_FILE = true;
    private static boolean checkOldLog = true;

    public static synchronized String writeLog(char level, String tag, String msg) {
        String path = "";
        final SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy (HH:mm:ss)");
        String dt = sdf.format(new Date()) + ": ";
        String logString = dt + msg;

        // Only a default branch exists, so every level letter is written the same way.
        switch (Character.toUpperCase(level)) {
            default:
                if (!LOG_TO_FILE) break;

                final SimpleDateFormat fsdf = new SimpleDateFormat("yyyy_MM_dd");
                final Date date = new Date();
                // One file per calendar day in local time, named in the form yyyy_MM_dd.log.
                final String logFile = fsdf.format(date) + ".log";

                path = writeToExternalFile(tag + " " + logString,  "/data/com.syrevel.gtracegoiot", logFile);
        }
        return path;
    }

    @SuppressLint("NewApi")
    private static String writeToExternalFile(CharSequence logString, String subdir, String logFile) {
        String state = Environment.getExternalStorageState();
        boolean wok = state.equalsIgnoreCase(Environment.MEDIA_MOUNTED);
        boolean wokReadOnly = state.equalsIgnoreCase(Environment.MEDIA_MOUNTED_READ_ONLY);

        final String directory1 = System.getenv("EXTERNAL_STORAGE");
        final String directory2 = System.getenv("SECONDARY_STORAGE");


        // Until the full path is set below, the bare file name is what gets returned, for example
        // when the folder cannot be created.
        String path = logFile;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
            final String pp = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).getAbsolutePath();
        }
        try {
        final File localDir1 = new File(Environment.getExternalStorageDirectory(), subdir);
        if (localDir1 == null) {
            return path;
        }

        // try to create the log dir
        if (!localDir1.exists() && !localDir1.mkdirs()) {
            return path;
        }

        localDir1.setExecutable(true);
        localDir1.setReadable(true);
        localDir1.setWritable(true);
        final File logFile1 = new File(localDir1.getAbsolutePath() + "/" + logFile);

        logFile1.setExecutable(true);
        logFile1.setReadable(true);
        logFile1.setWritable(true);

        path = logFile1.getPath();

        // check size
        if (checkOldLog && logFile1.exists()) {
            // Integer division by 1024, so the file is deleted only once it reaches 1025 KiB
            // (1,049,600 bytes); a file of exactly 1 MiB stays.
            if (logFile1.length()/1024 > 1024) {
                // delete it
                Log.d("MyLogger", "DELETING FILE "+path);
                logFile1.delete();
            }

            // Cleared after the first check of an existing file, so later writes in this process
            // skip the size test, even after the day changes.
            checkOldLog = false;
        }

        // Append mode; newLine comes before the text, so each entry starts on its own line.
        final FileWriter fw = new FileWriter(logFile1, true);
        final BufferedWriter output = new BufferedWriter(fw);
        try {
            output.newLine();
            output.write(logString.toString());
            output.flush();
        } finally {
            output.close();
        }
    }catch (Exception mye) {
    }

        // Returned whether or not the append succeeded, because exceptions are swallowed above.
        return path;
    }
}
