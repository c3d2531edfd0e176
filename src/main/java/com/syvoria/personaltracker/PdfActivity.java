/*
 * Checks the URL, then hands the download to Downloads.downloadFile with one callback for success
 * and one for failure. The screen stays open until a callback finishes it. Both callbacks move to
 * the UI thread before opening the viewer or showing an error, and both paths end in finish.
 */
package com.syvoria.personaltracker;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.content.FileProvider;
import android.widget.Toast;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;

import app.common.Downloads;

/**
 * Downloads the PDF at the "URL" extra into the app's Downloads folder and opens it in a PDF
 * viewer through the FileProvider. Any error is shown and the screen closes.
 */
public class PdfActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final File file = new File(getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "manual.pdf");
        URL url;
        try {
            // A missing extra also fails here, because new URL with a null string throws
            // MalformedURLException.
            url = new URL(getIntent().getStringExtra("URL"));
        } catch (MalformedURLException e) {
            showError(getString(R.string.pdf_download_error));
            return;
        }
        // Both callbacks run on the download thread.
        Downloads.downloadFile(this, url, file, getString(R.string.pdf_downloading), new Runnable() {
            @Override
            public void run() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        openPdf(file);
                    }
                });
            }
        }, new Runnable() {
            @Override
            public void run() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        showError(getString(R.string.pdf_download_error));
                    }
                });
            }
        });
    }

    private void openPdf(File file) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        // The authority must match the FileProvider the app declares, and the file must sit under
        // a path it shares; otherwise getUriForFile throws IllegalArgumentException.
        intent.setDataAndType(FileProvider.getUriForFile(this, "com.syvoria.personaltracker.provider", file), "application/pdf");
        // The flag lets the viewer read the content URI without any storage permission of its own.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        try {
            startActivity(intent);
            // finish runs only after a viewer has started; with no PDF app installed, the
            // exception text is shown instead.
            finish();
        } catch (ActivityNotFoundException e) {
            showError(e.toString());
        }
    }

    private void showError(String message) {
        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        finish();
    }
}
