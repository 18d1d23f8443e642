/*
 * Collects the SDK's debug helpers: every l overload reduces its input (format plus arguments, or
 * a stack trace rendered by getStackTraceString) to one string and ends at the single-string l.
 * writeToLogFile appends timestamped lines carrying the process and thread ids to the shared
 * static file through a writer it keeps open. sendLogFiles shows the files next to that file in a
 * multi-choice dialog and passes the checked ones to _sendLogFiles, which shares them through a
 * send-multiple chooser. The static synchronized methods lock on the class, so calls to them from
 * different threads do not interleave.
 */
package com.bradania.android.sdk.Public;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.widget.Toast;

import androidx.collection.ArraySet;
import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Set;

public final class EDebug {

    public static final String VISIBLE_LOG_TAG = "BRADANIA_SDK_LOG";
    private static final String TAG = "MAIN_LOG";
    public static OLog outLog;
    /**
     * Opened lazily in append mode by writeToLogFile and then reused for every later line, so
     * existing file content is kept.
     */
    private static FileWriter fileWriter;
    private static File file;

    private static final int chunkSize = 2 * 1024;

    /**
     * tr must not be null, because printStackTrace is called on it directly; the 256 only sets the
     * starting buffer size, and the buffer grows to fit traces of any length.
     */
    public static String getStackTraceString(Throwable tr) {
        final int initCapacity = 256;
        StringWriter sw = new StringWriter(initCapacity);
        PrintWriter pw = new PrintWriter(sw, false);
        tr.printStackTrace(pw);
        // The writer was built without auto-flush, so flushing here makes sure all printed text
        // has reached sw before it is read.
        pw.flush();
        return sw.toString();
    }

    public static void initWritableLogs(Context context) {
    }

    /**
     * When tr is present, its stack trace goes out as a separate message ahead of the formatted
     * text; a null tr skips it.
     */
    public static synchronized void l(Throwable tr, String format, Object... args) {
        if (tr != null)
            l(getStackTraceString(tr));
        l(format, args);
    }

    public static synchronized void l(Throwable tr, String message) {
        if (tr != null)
            l(getStackTraceString(tr));
        l(message);
    }

    public static synchronized void l(String format, Object... args) {
        // Formatting happens only when arguments are given, so a plain message containing a
        // literal % passes through untouched; Locale.US fixes the decimal point, so l("rtt=%.1f",
        // 12.34) gives "rtt=12.3".
        l(args != null && args.length > 0 ? String.format(Locale.US, format, args) : format);
    }

    public static synchronized void l(String message) {
        // Log output is disabled; messages are discarded.
        if (message == null || message.isEmpty())
            return;
    }

    /**
     * Unlike the two-argument overloads, this one does not check for null, so tr must be non-null.
     */
    public static synchronized void l(final Throwable tr) {
        l(getStackTraceString(tr));
    }

    private static synchronized void writeToLogFile(String message) {
        if (file == null) {
            return;
        }
        String threadMessage = "pid:" + android.os.Process.myPid() + " tid:" + android.os.Process.myTid() + " | " + message;
        // Each line is prefixed with day/month/year and time to milliseconds, then a fixed
        // bracketed tag, then the pid and tid.
        String date = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss.SSS", Locale.US).format(new Date());
        try {
            String line = date + ":[4.2.284]:" + threadMessage + "\n";
            if (!file.exists()) {
                // The parent directory must already exist, or this throws; that error and write
                // errors are printed and swallowed, so logging never throws to the caller.
                file.createNewFile();
            }
            if (fileWriter == null) {
                fileWriter = new FileWriter(file, true);
            }
            fileWriter.write(line);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void sendLogFiles(final Activity activity) {
        try {
            if (file == null) {
                EDebug.l("@ file == null Init writable EDebug before using!");
                return;
            }
            final AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setTitle("Choose files");
            // listFiles returns null when the parent is not a readable directory; the loop then
            // throws, and the catch below logs the error instead of showing the dialog.
            final File[] files = file.getParentFile().listFiles();
            ArrayList<String> filesStr = new ArrayList<String>();
            for (File f : files) {
                filesStr.add(f.getName());
            }
            // Holds positions in files, since the dialog labels were built in the same order; a
            // Set keeps repeated check and uncheck events from adding duplicates.
            final Set<Integer> selected = new ArraySet<Integer>();
            builder.setMultiChoiceItems(filesStr.toArray(new String[] {}), null, new DialogInterface.OnMultiChoiceClickListener() {
                public void onClick(DialogInterface dialog, int which, boolean isChecked) {
                    if (isChecked) {
                        selected.add(which);
                    } else {
                        selected.remove(which);
                    }
                }
            });
            builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    final ArrayList<File> f = new ArrayList<File>();
                    for (Integer pos : selected) {
                        f.add(files[pos]);
                    }
                    // If nothing was checked, the list is empty and _sendLogFiles shows a toast
                    // instead of opening the chooser.
                    _sendLogFiles(activity, f);
                }
            });
            builder.setNegativeButton("Cancel", null);
            final AlertDialog dialog = builder.create();
            dialog.show();
        } catch (Exception e) {
            l(e);
        }
    }

    private static void _sendLogFiles(final Activity activity, List<File> files) {
        try {
            ArrayList<Uri> uris = new ArrayList<Uri>();

            if (files != null && !files.isEmpty()) {
                for (File f : files) {
                    // Directories are skipped; the chooser still opens even if none of the chosen
                    // entries was a regular file.
                    if (f.isFile()) {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                            Uri uri = FileProvider.getUriForFile(activity, "com.bradania.android.sdk.logs.provider", f);
                            uris.add(uri);
                        } else {
                            uris.add(Uri.fromFile(f));
                        }
                    }
                }

                final Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND_MULTIPLE);
                emailIntent.setType("vnd.android.cursor.dir/email");
                emailIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
                emailIntent.putExtra(Intent.EXTRA_SUBJECT, "SDK logs");
                activity.startActivity(Intent.createChooser(emailIntent, "SDK Logs"));
            } else {
                // Toasts must be shown on the main thread, so the message is posted there in case
                // this runs elsewhere.
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(activity, "No selected log files", Toast.LENGTH_LONG).show();
                    }
                });
            }
        } catch (Exception e) {
            l(e);
        }
    }

    public static void setSDKUserID(String userId){

    }

    public interface OLog {
        void l(String message);
    }
}
