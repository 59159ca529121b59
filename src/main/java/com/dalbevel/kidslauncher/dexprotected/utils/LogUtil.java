/*
 * Builds a support email that carries diagnostic logs. showSendErrorDialog asks the user first and
 * calls sendEmail from its positive button. sendEmail calls getLog, which copies the current
 * logcat buffer, with a device and version header, into a new timestamped file under the app's
 * external files directory. It also attaches the file kept by CheckPermission.Logger when there is
 * one. The attachments go out through a chooser over ACTION_SEND_MULTIPLE, and when no activity
 * can handle it the exception is only printed.
 */
package com.dalbevel.kidslauncher.dexprotected.utils;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;

import com.dalbevel.kidslauncher.R;
import com.dalbevel.kidslauncher.dexprotected.service.CheckPermission;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;

public class LogUtil {
    /**
     * The negative button has a null listener, so Cancel only closes the dialog.
     */
    public static void showSendErrorDialog(final Context context) {
        new AlertDialog.Builder(context).setMessage(R.string.send_error_to_developer)
                .setPositiveButton(R.string.send_log,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        sendEmail(context);
                    }
                }).setNegativeButton(R.string.cancel, null).show();
    }

    /**
     * Each attachment is optional: with no external files directory and no logger file the list
     * stays empty and the mail is still offered with just recipient and subject.
     */
    public static void sendEmail(Context context) {
        final String subject = context.getString(R.string.support_subject);
        final Intent emailIntent = new Intent(
                android.content.Intent.ACTION_SEND_MULTIPLE);
        emailIntent.setType("message/rfc822");
        emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL,
                new String[] { "support@mail.example" });
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
        final ArrayList<Uri> uris = new ArrayList<Uri>();
        // getLog returns null only when there is no external files directory.
        final Uri uri = getLog(context);
        if (uri != null) {
            uris.add(uri);
        }
        if (CheckPermission.Logger.getLogFile() != null) {
            uris.add(Uri.fromFile(CheckPermission.Logger.getLogFile()));
        }
        emailIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
        try {
            context.startActivity(Intent.createChooser(emailIntent,
                    subject));
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
        }
    }

    /**
     * Writes a header with model, API level, versionCode and versionName, then the logcat dump,
     * and returns the file's Uri; I/O errors are printed and the Uri of whatever was written is
     * still returned.
     */
    public static Uri getLog(Context context) {
        final SimpleDateFormat dateFormat = new SimpleDateFormat(
                "ddMMyyyy_HH.mm.ss");
        final Calendar cal = Calendar.getInstance();
        // With no external files directory, for example when storage is unavailable, there is
        // nowhere to write, so no logcat attachment is made.
        if (context.getExternalFilesDir(null) == null) {
            return null;
        }
        // The name is the package name, a dot, the time as day-month-year_hour.minute.second, and
        // .log, so each call to the second makes a new file instead of overwriting an earlier one.
        final File outputFile = new File(context.getExternalFilesDir(null),
                context.getPackageName() + '.' + dateFormat.format(cal.getTime()) + ".log");
        InputStream inputStream = null;
        OutputStream out = null;
        try {
            // The -d flag makes logcat print the buffer and exit, so the stream reaches its end
            // and the copy loop below stops.
            final Process process = Runtime.getRuntime().exec("logcat -d");
            inputStream = process.getInputStream();
            out = new FileOutputStream(outputFile);
            // Both stay empty strings if the package lookup fails, so the header is still written
            // with blank values.
            String versionCode = "",versionName = "";
            try {
                PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
                // Appending the int to an empty string turns the versionCode into text.
                versionCode = versionCode + packageInfo.versionCode;
                versionName = packageInfo.versionName;
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }

            String versionCodeString = "Device: " + android.os.Build.MODEL +
                " API version: " + Build.VERSION.SDK_INT + '\n' +
                "VersionCode: " + versionCode + " VersionName: " +  versionName + '\n';
            // getBytes uses the platform default charset.
            byte[] bytes = versionCodeString.getBytes();
            out.write(bytes, 0, bytes.length);
            final byte[] buf = new byte[1024];
            int count = 0;
            // Copies in chunks of up to 1024 bytes; read returns -1 at end of stream.
            while ((count = inputStream.read(buf)) != -1) {
                out.write(buf, 0, count);
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            // Each stream is closed in its own try, so a failure closing one still lets the other
            // be closed.
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return Uri.fromFile(outputFile);
    }

}
