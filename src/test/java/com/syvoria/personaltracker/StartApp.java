/*
 * Runs the app under Robolectric against a live centre. A deflated settings file is written and
 * opened in SetupMailActivity, and its import is confirmed. The permissions are then granted, the
 * service is created and PermissionActivity forwards to MainActivity. The test then pumps app work
 * until the home status reads connected or 15 s pass, and prints the status it ended on.
 */
package com.syvoria.personaltracker;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.zip.DeflaterOutputStream;

/**
 * The README's start: the app run under Robolectric, which plays the Android host's part and no
 * more. Needs the operations centre at -Dcentre (host:port, default 127.0.0.1:9001).
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    /**
     * The settings file uses the centre from the centre system property, with a local default, and
     * uid 1001. It is deflated because the importer expects that form.
     */
    @Test
    public void start() throws Exception {
        // The user opens a settings file that points the app at the centre.
        File file = new File(Host.app().getCacheDir(), "settings.pts");
        try (OutputStream out = new DeflaterOutputStream(new FileOutputStream(file))) {
            out.write(("ipco=" + System.getProperty("centre", "127.0.0.1:9001") + "\nuid=1001\n").getBytes());
        }
        Robolectric.buildActivity(SetupMailActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.fromFile(file))).setup();
        click(DialogInterface.BUTTON_POSITIVE);

        // The user grants the permissions and starts the launcher.
        Host.grantAll();
        Host.service();
        Robolectric.buildActivity(PermissionActivity.class).setup();
        // MainActivity is built from the intent PermissionActivity started, so it gets the same
        // extras.
        Intent main = shadowOf(Host.app()).getNextStartedActivity();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, main).setup().get();
        click(DialogInterface.BUTTON_POSITIVE);

        TextView status = activity.findViewById(R.id.txtConnStatus);
        String connected = activity.getString(R.string.err_connected);
        // Polls every 200 ms, delivering queued service work each round, until the status text
        // equals err_connected or 15 s of wall time pass. No assertion follows, so a missing
        // connection only shows in the printed status.
        for (long end = System.currentTimeMillis() + 15000;
             System.currentTimeMillis() < end && !connected.contentEquals(status.getText()); Thread.sleep(200)) {
            Host.deliver();
        }
        System.out.println("Home: " + status.getText());
        Host.deliver();
    }

    /**
     * Prints each dialog's message before pressing the button, so the run shows which dialogs it
     * passed.
     */
    private static void click(int button) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        System.out.println("Dialog: " + shadowOf(dialog).getMessage());
        dialog.getButton(button).performClick();
        Host.idle();
    }
}
