/*
 * Both methods lock the class. Lines added from any thread keep their order, flush writes each one
 * once at level 'd' and then empties the buffer, and any add waits while a flush is writing.
 */
package com.syrevel.gtracegoiot;

import java.util.ArrayList;
import java.util.List;

/**
 * Buffers log lines in memory; flush (LogFlushTask) writes them to the log file through FileLogger.
 */
public class LogBuffer {
    private static final List<String[]> lines = new ArrayList<>();

    public static synchronized void add(String tag, String msg) {
        lines.add(new String[] {tag, msg});
    }

    public static synchronized void flush() {
        for (String[] line : lines) {
            FileLogger.writeLog('d', line[0], line[1]);
        }
        lines.clear();
    }
}
