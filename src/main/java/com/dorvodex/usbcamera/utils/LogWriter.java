/*
 * Writes one "yyyy-MM-dd HH:mm:ss Class: message" line to a file per print, adding to what the
 * file already holds.
 */
package com.dorvodex.usbcamera.utils;

import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Appends timestamped lines to a log file: "yyyy-MM-dd HH:mm:ss Class: message".
 */
public class LogWriter {
    private final BufferedWriter mWriter;
    private final SimpleDateFormat mFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);

    private LogWriter(String path) throws IOException {
        // true opens in append mode: existing content is kept, and a missing file is created.
        mWriter = new BufferedWriter(new FileWriter(path, true));
    }

    public static LogWriter open(String path) throws IOException {
        return new LogWriter(path);
    }

    public void print(Class<?> cls, String msg) throws IOException {
        mWriter.write(mFormat.format(new Date()) + " " + cls.getSimpleName() + ": " + msg);
        mWriter.newLine();
        // Flushing after every line means no written line waits in the buffer.
        mWriter.flush();
    }
}
