/*
 * Writes debug messages to logcat under a fixed tag and, through df, also appends them with a
 * timestamp to log.txt in the app's external files directory. df needs Application.getContext();
 * while that is null only the logcat copy is made.
 */
package com.dalbevel.kidslauncher.dexprotected.utils;

import android.util.Log;

import com.dalbevel.kidslauncher.dexprotected.Application;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.text.SimpleDateFormat;
import java.util.Date;

public class Logger {
    private static final String TAG = "LocatorPlaypadLogger";

    /**
     * Each file line is the local time as yyyy-MM-dd HH:mm:ss plus zone offset, a tab, then the
     * text.
     */
    public static void df(String text) {
        Logger.d(text);
        if (Application.getContext() == null) {
            return;
        }
        // getExternalFilesDir can return null; mkdirs then throws, the catch below prints it, and
        // only the logcat copy exists.
        final File path = Application.getContext().getExternalFilesDir(null);
        try {
            path.mkdirs();
            final File f = new File(path, "log.txt");
            // createNewFile does nothing when log.txt already exists, so earlier lines are kept.
            f.createNewFile();
            final SimpleDateFormat sdf = new SimpleDateFormat(
                    "yyyy-MM-dd HH:mm:ss Z");
            final String prefix = sdf.format(new Date(System.currentTimeMillis()));
            // Append mode keeps earlier lines. The file is opened and closed on every call, also
            // when a write fails.
            final BufferedWriter buf = new BufferedWriter(new FileWriter(f, true));
            try {
                buf.append(prefix);
                buf.append("\t");
                buf.append(text);
                buf.newLine();
            } finally {
                buf.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void d(String text) {
        Log.d(TAG, text);
    }
}
