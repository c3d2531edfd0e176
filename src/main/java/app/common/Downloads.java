/*
 * Helpers for background file downloads with a progress dialog, installing an update package, and
 * parsing small strings. downloadFile starts a new thread and opens the URL. It sizes the dialog
 * from the content length, then pipes the body into the target file through copyStream, which
 * moves the bar and turns a dialog cancel into an InterruptedIOException. downloadAndInstallUpdate
 * builds on downloadFile: it prepares the public Downloads folder, and its success callback starts
 * the package installer on the saved file.
 */
package app.common;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.support.v4.content.FileProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public final class Downloads {
    /**
     * Upper-cases only the first char and leaves the rest as is: "zeta" gives "Zeta", "Zeta" and
     * an empty string come back unchanged, and a null argument throws NullPointerException at
     * s.length().
     */
    public static String capitalize(String s) {
        if (s.length() == 0) {
            return s;
        }
        char first = s.charAt(0);
        if (Character.isUpperCase(first)) {
            return s;
        }
        return Character.toUpperCase(first) + s.substring(1);
    }

    /**
     * Copies in 4096-byte chunks until read returns -1 and returns the total byte count. The input
     * is closed here but the output is left open for the caller.
     */
    public static long copyStream(final InputStream in, final OutputStream out,
                                  ProgressDialog dialog) throws IOException {
        // A set is used as a thread-safe flag because the cancel listener runs on the UI thread
        // while this loop runs on the caller's thread.
        final Set<Integer> cancelled = Collections.synchronizedSet(new HashSet<Integer>());
        if (dialog != null) {
            dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    cancelled.add(1);
                }
            });
        }
        int bytes;
        long total = 0;
        byte[] buffer = new byte[4096];
        while ((bytes = in.read(buffer)) != -1) {
            out.write(buffer,0,bytes);
            total += bytes;
            if (dialog != null) {
                // Progress is in whole kB, e.g. 10,000 bytes copied gives 9, matching the max set
                // by downloadFile.
                dialog.setProgress((int) (total / 1024));
            }
            // Checked only after a chunk is written, so a blocking read delays the abort and at
            // most one more chunk lands in the output.
            if (cancelled.size() > 0) {
                throw new InterruptedIOException();
            }
        }
        in.close();
        return total;
    }

    /**
     * Returns at once, and the work continues on its own thread. finalRunnable runs on that
     * thread, not the UI thread, after the file is fully written. errorRunnable, if given, runs
     * there after the dialog is dismissed, and if it is null the exception text is shown in a
     * dialog instead.
     */
    public static void downloadFile(final Activity activity, final URL url, final File target,
                                    String message, final Runnable finalRunnable, final Runnable errorRunnable) {
        final ProgressDialog dialog = new ProgressDialog(activity);
        dialog.setMessage(message);
        dialog.setIndeterminate(true);
        dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        dialog.show();
        runInBackground(new Runnable() {
            @Override
            public void run() {
                HttpURLConnection urlConnection = null;
                boolean error = false;
                // Failures after the file was written do not trigger the error callback
                boolean downloaded = false;
                try {
                    urlConnection = (HttpURLConnection) url.openConnection();
                    // -1 means the server gave no length, so the bar stays indeterminate.
                    final int contentLength = urlConnection.getContentLength();
                    if (contentLength != -1) {
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // For example, a length of 2,500,000 bytes gives a max of 2441 kB.
                                dialog.setMax(contentLength / 1024);
                                dialog.setIndeterminate(false);
                                dialog.setProgressNumberFormat("%1d/%2d kB");
                            }
                        });
                    }
                    InputStream in = urlConnection.getInputStream();
                    FileOutputStream out = new FileOutputStream(target);
                    // The streams are closed even when copyStream throws, so a cancelled or failed
                    // download never leaves the file open.
                    try {
                        copyStream(in, out, dialog);
                    } finally {
                        out.close();
                        in.close();
                    }
                    downloaded = true;
                    // A throw from finalRunnable is caught below, but because downloaded is
                    // already true it never reaches errorRunnable.
                    finalRunnable.run();
                } catch (final Exception e) {
                    // Only the dialog's cancel is ignored; a read timeout, a subclass, is an error
                    boolean cancelled = e.getClass() == InterruptedIOException.class;
                    if (errorRunnable == null && !cancelled) {
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Messages.showMessage(activity, e.toString());
                            }
                        });
                    }
                    // error stays false for a cancel, so errorRunnable is skipped for a user
                    // cancel as well as for failures after the write.
                    error = !downloaded && !cancelled;
                }
                if (urlConnection != null)
                    urlConnection.disconnect();
                dialog.dismiss();
                if (error && errorRunnable != null) {
                    errorRunnable.run();
                }
            }
        });
    }

    /**
     * message is a string resource id for the dialog text. Passing no errorRunnable means download
     * errors are shown through Messages.showMessage.
     */
    public static void downloadAndInstallUpdate(final Activity activity, URL url, int message) {
        File downloadDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        // Stops with a toast when the folder can neither be created nor already exists.
        if (!ensureDirectory(downloadDir)) {
            Messages.showLongToast(activity, "Non posso creare la cartella " + downloadDir.getPath());
            return;
        }
        final File output = new File(downloadDir, "personal-tracker-upgrade.apk");
        Runnable finalRunnable = new Runnable() {
            @Override
            public void run() {
                Uri uri;
                Intent intent;
                int flags;
                // From API 24 the file goes out as a FileProvider content URI with a read grant.
                // Older versions use a plain file URI with an explicit APK MIME type and a
                // new-task flag.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    uri = FileProvider.getUriForFile(activity, "com.syvoria.personaltracker.provider", output);
                    intent = new Intent(Intent.ACTION_INSTALL_PACKAGE);
                    intent.setData(uri);
                    flags = Intent.FLAG_GRANT_READ_URI_PERMISSION;
                } else {
                    uri = Uri.fromFile(output);
                    intent = new Intent(Intent.ACTION_VIEW);
                    intent.setDataAndType(uri, "application/vnd.android.package-archive");
                    flags = Intent.FLAG_ACTIVITY_NEW_TASK;
                }
                intent.setFlags(flags);
                activity.startActivity(intent);
            }
        };
        Downloads.downloadFile(activity, url, output,
                activity.getString(message),
                finalRunnable, null);
    }

    /**
     * Avoids repeating the maker: manufacturer "zeta" with model "zeta Q5" gives "Zeta Q5", and
     * with model "Q5" gives "Zeta Q5".
     */
    public static String getDeviceName() {
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        if (model.startsWith(manufacturer)) {
            return capitalize(model);
        } else {
            return capitalize(manufacturer) + " " + model;
        }
    }

    /**
     * Each call starts a fresh, unpooled thread.
     */
    public static void runInBackground(final Runnable codeToRun) {
        new Thread(codeToRun).start();
    }

    /**
     * Returns the text before the first colon, e.g. "example.org:8080" gives "example.org";
     * without a colon the whole string is returned.
     */
    public static String getHost(String hostAndMaybePort) {
        String[] array = hostAndMaybePort.split(":");
        return array[0];
    }

    /**
     * Returns the port as text only when there is exactly one colon followed by something.
     * "h:8080" gives "8080", while "h:" (split drops the trailing empty part), "h" and "a:b:c" all
     * give defValue.
     */
    public static String getPortOrDefault(String hostAndMaybePort, String defValue) {
        String[] array = hostAndMaybePort.split(":");
        if (array.length == 2 && array[1].length() > 0) {
            try {
                return array[1];
            } catch (NumberFormatException e) {
                return defValue;
            }
        }
        return defValue;
    }

    /**
     * mkdirs returns false when the folder already exists, so isDirectory tells that case apart
     * from a real failure.
     */
    private static boolean ensureDirectory(File dir) {
        if (!dir.mkdirs()) {
            if (!dir.isDirectory()) {
                return false;
            }
        }
        return true;

    }
}
