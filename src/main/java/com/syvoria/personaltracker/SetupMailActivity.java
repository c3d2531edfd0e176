/*
 * Imports app settings from a compressed key=value file into the default shared preferences, or
 * offers a file picker. handleIntent sends a launch with the showOptions extra to the picker
 * dialog and a VIEW intent to the import, and the picked file comes back through onActivityResult
 * with request code 1 into the same import path. When the app is already configured, the user must
 * confirm replacing settings and read-storage permission is checked, with pendingIntent holding
 * the intent across the request code 0 permission callback. importSucceeded carries the outcome to
 * the result dialog, which opens MainActivity on success and then finishes.
 */
package com.syvoria.personaltracker;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.ActivityCompat;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.zip.InflaterInputStream;

import android.support.v4.content.ContextCompat;
import app.common.Downloads;

public class SetupMailActivity extends Activity {

	/**
	 * Kept so onResume can show it again and the import paths can dismiss it; null means none is
	 * open.
	 */
	AlertDialog settingsDialog;
	private boolean importSucceeded;
	private Intent pendingIntent;

	private void handleImportIntent(final Intent intent) {
		if(settingsDialog != null) {
			settingsDialog.dismiss();
			settingsDialog = null;
		}
		importSucceeded = false;
		// First-time setup imports at once, with no confirm dialog and no permission check.
		if(!MainActivity.isConfigured(this, false)) {
			importSucceeded = importSettings(intent);
			showImportResult();
		} else {
			importSucceeded = false;
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			String msg = getResources().getString(R.string.replace_settings);
			builder.setMessage(msg);
			builder.setPositiveButton(getResources().getString(R.string.confirm_action_yes), new DialogInterface.OnClickListener() {

				public void onClick(DialogInterface dialog, int which) {
					// Permission is checked before reading the file; without it the intent waits
					// for onRequestPermissionsResult.
					if (ContextCompat.checkSelfPermission(SetupMailActivity.this, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
						importSucceeded = importSettings(intent);
						showImportResult();
					} else {
						// Remember the intent so it can be handled once the permission is granted
						pendingIntent = intent;
						ActivityCompat.requestPermissions(SetupMailActivity.this, new String[] { Manifest.permission.READ_EXTERNAL_STORAGE }, 0);
					}
				}
			});
			builder.setNegativeButton(getString(R.string.confirm_action_no), new DialogInterface.OnClickListener() {

				public void onClick(DialogInterface dialog, int which) {
					finish();
				}

			});
			builder.show();
		}
	}


	private void showOptionsDialog() {

		// Stops a second options dialog from stacking when a new intent arrives while one is open.
		if (settingsDialog != null)
			return;

		DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				Intent intent;

				switch (which) {
					case DialogInterface.BUTTON_POSITIVE:
						intent = new Intent(Intent.ACTION_GET_CONTENT);
						intent.setType("*/*");
						// Request code 1 ties the chosen file back to onActivityResult.
						startActivityForResult(intent, 1);
						break;

					case DialogInterface.BUTTON_NEGATIVE:
						intent = new Intent(Intent.ACTION_MAIN);
						intent.addCategory(Intent.CATEGORY_APP_EMAIL);
						startActivity(intent);
						break;
				}
			}
		};

		settingsDialog = new AlertDialog.Builder(this).setMessage(getString(R.string.select_option))
				.setPositiveButton(getString(R.string.select_option_file), onClickListener)
				.show();
		// The dialog can be left only through its button, not by touching outside or pressing
		// back.
		settingsDialog.setCanceledOnTouchOutside(false);
		settingsDialog.setCancelable(false);

	}
	private void showImportResult() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		String msg = importSucceeded? getResources().getString(R.string.new_config_ok): getResources().getString(R.string.file_settings_error);
		builder.setMessage(msg);
		builder.setPositiveButton(getResources().getString(R.string.new_config_ok_ok), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// Only a successful import opens the main screen; the activity finishes in both
				// cases.
				if(importSucceeded) {
					Intent i = new Intent(SetupMailActivity.this, MainActivity.class);
					startActivity(i);
				}
				SetupMailActivity.this.finish();
			}
		});
		builder.show();
	}


	// Processes the new intent
	public void handleIntent(Intent intent) {
		// The showOptions extra takes priority over a VIEW action.
		if (intent.getBooleanExtra("showOptions", false)) {
			showOptionsDialog();
		} else if (Intent.ACTION_VIEW.equals(intent.getAction())) {
			handleImportIntent(intent);
		}
	}



	public boolean importSettings(Intent intent) {
		String line;
		InflaterInputStream dis;
		BufferedReader reader;
		SharedPreferences preferences;
		SharedPreferences.Editor preferencesEditor;

		Uri uri = intent.getData();
		if(uri == null)
			return false;

		try (InputStream input = getContentResolver().openInputStream(uri)) {

			// The content is zlib-compressed text, inflated here and read one key=value line at a
			// time.
			dis = new InflaterInputStream(input);

			reader = new BufferedReader(new InputStreamReader(dis));
			line = reader.readLine();
			preferences = PreferenceManager.getDefaultSharedPreferences(this);
			preferencesEditor = preferences.edit();

			while (line != null) {
				{
					// Splits at the first = only, so a value may contain =, e.g. infoweb=a=b gives
					// key infoweb and value a=b; lines with no = are skipped.
					String key = line.split("\\=", 2)[0];
					if(line.split("\\=", 2).length<2) {
						line = reader.readLine();
						continue;
					}
					String value = line.split("\\=", 2)[1];
					// Unknown keys are ignored; ipco yields a host and a port, with 9001 passed as
					// the fallback port.
					if (key.equals("ipco"))
					{
						preferencesEditor.putString("rec_centre_ip", Downloads.getHost(value));
						preferencesEditor.putString ("rec_centre_udp_port", Downloads.getPortOrDefault(value, "9001"));
					}
					if (key.equals("uid"))
					{
						preferencesEditor.putString("udid", value);
					}
					if (key.equals("emetel"))
						preferencesEditor.putString("rec_centre_phone_number", value);
					if (key.equals("emesms"))
						preferencesEditor.putString("rec_centre_sms_number", value);
					if (key.equals("infotel"))
						preferencesEditor.putString("info_center_phone", value);
					if (key.equals("infomail"))
						preferencesEditor.putString("info_center_mail", value);
					if (key.equals("infoweb"))
						preferencesEditor.putString("info_center_web", value);
					// Any value other than true, in any letter case, stores false.
					if (key.equals("privacyowner"))
						if(value.equalsIgnoreCase("true"))
							preferencesEditor.putBoolean("privacyowner", true);
						else
							preferencesEditor.putBoolean("privacyowner", false);
					if (key.equals("presencesendposition"))
						if(value.equalsIgnoreCase("true"))
							preferencesEditor.putBoolean("presencesendposition", true);
						else
							preferencesEditor.putBoolean("presencesendposition", false);
					// Non-numeric values are skipped, leaving the existing setting unchanged.
					if (key.equals("presencecheck"))
						try {
							preferencesEditor.putInt("presencecheck", Integer.parseInt(value));
						} catch (NumberFormatException e) { }
					if (key.equals("presenceto"))
						try {
							preferencesEditor.putInt("presenceto", Integer.parseInt(value));
						} catch (NumberFormatException e) {}
					if (key.equals("presencesound"))
						try {
							preferencesEditor.putInt("presencesound", Integer.parseInt(value));
						} catch (NumberFormatException e) {}

				}

				line = reader.readLine();
			}


			// Nothing is written until the whole file is read, so an IOException midway leaves
			// stored settings untouched; a file with no known keys still counts as success.
			preferencesEditor.commit();

			if(settingsDialog != null) {
				settingsDialog.dismiss();
				settingsDialog = null;
			}
		} catch (IOException ioe) {
			return false;
		}

		return true;
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A cancelled picker leaves the options dialog in place.
		if(requestCode == 1 && resultCode == RESULT_CANCELED)
			return;
		if(requestCode == 1 && resultCode == RESULT_OK)
			handleImportIntent(data);
		else
			super.onActivityResult(requestCode, resultCode, data);
	}
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		MainActivity.setupActionBar(this, getActionBar());
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		// The launching intent is handled here; later ones arrive through onNewIntent.
		handleIntent(getIntent());
	}


	@Override
	protected void onNewIntent(Intent intent) {
		handleIntent(intent);
	}


	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Request code 0 is the storage permission asked for in handleImportIntent; a denial is
		// reported as a failed import.
		if (requestCode == 0) {
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				importSucceeded = importSettings(pendingIntent);
				showImportResult();
			}
			else {
				importSucceeded = false;
				showImportResult();
			}
		}
	}


	@Override
	public void onResume() {
		super.onResume();

		// Shows the options dialog again on return, e.g. from the file picker.
		if(settingsDialog != null)
			settingsDialog.show();
	}
}
