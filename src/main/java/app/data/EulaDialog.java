/*
 * Shows a license-agreement dialog once per app version code, taking its text from a
 * language-specific asset file. Acceptance is saved as a boolean preference whose key joins a
 * prefix with the version code, so a new version code shows the dialog again. Declining calls the
 * activity's exit method, and the Back key closes everything and finishes the activity.
 */
package app.data;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.preference.PreferenceManager;
import android.view.KeyEvent;

import com.syvoria.personaltracker.MainActivity;
import com.syvoria.personaltracker.R;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Locale;

public class EulaDialog {
    private MainActivity activity;
    private String eulaKeyPrefix = "eula_";

    public EulaDialog(MainActivity activity) {
        this.activity = activity;
    }

    /**
     * Returns null when the package lookup fails. Only versionCode and versionName are read from
     * the result.
     */
    private PackageInfo getPackageInfo() {
        PackageInfo pi = null;
        try {
            pi = activity.getPackageManager().getPackageInfo(activity.getPackageName(), PackageManager.GET_ACTIVITIES);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        return pi;
    }

    /**
     * Reads the whole asset line by line and ends every line with '\n', so the text always ends
     * with a newline unless it is empty. Any exception is swallowed, and the text read up to that
     * point, possibly empty, is returned.
     */
    public String readAssetText(String assetFileName, Context context) {
        InputStream input = null;
        InputStreamReader input2 = null;
        BufferedReader reader = null;
        String line;
        StringBuilder result = new StringBuilder();
        try {
            input = context.getResources().getAssets().open(assetFileName, AssetManager.ACCESS_RANDOM);
            input2 = new InputStreamReader(input);
            reader = new BufferedReader(input2);

            while ((line = reader.readLine()) != null) {
                result.append(line).append('\n');
            }
        } catch (Exception e) {
        } finally {
            // All three streams are closed in one try, so an exception from one close skips the
            // closes after it and is ignored.
            try {
                if (input2 != null)
                    input2.close();
                if (input != null)
                    input.close();
                if (reader != null)
                    reader.close();
            } catch (Exception e) {
            }
        }
        return result.toString();
    }

    public void showEula() {
        final PackageInfo packageInfo = getPackageInfo();
        // For example, versionCode 12 gives the key "eula_12", which keeps one acceptance flag for
        // each version.
        final String key = eulaKeyPrefix + packageInfo.versionCode;
        final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(activity);
        String tit = "";
        String eulaText = "";
        // Once this version has been accepted, showEula does nothing.
        if (!preferences.getBoolean(key, false)) {
            tit = activity.getString(R.string.app_name) + " v" + packageInfo.versionName;
            // The asset is chosen by the default locale's display-language name; languages other
            // than the three listed fall back to the English text.
            switch (Locale.getDefault().getDisplayLanguage()) {
                case "italiano":
                    eulaText = readAssetText("eula_pt_ita.txt", activity);
                    break;
                case "Deutsch":
                    eulaText = readAssetText("eula_pt_deu.txt", activity);
                    break;
                case "fran\u00e7ais":
                    eulaText = readAssetText("eula_pt_fra.txt", activity);
                    break;
                default:
                    eulaText = readAssetText("eula_pt_eng.txt", activity);
            }
            AlertDialog.Builder builder = new AlertDialog.Builder(activity)
                    .setTitle(tit)
                    .setMessage(eulaText)
                    .setPositiveButton(R.string.eula_accept, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            final SharedPreferences.Editor edit = preferences.edit();
                            edit.putBoolean(key, true);
                            // commit writes the flag synchronously, so it is saved before the
                            // dialog closes.
                            edit.commit();
                            dialog.dismiss();
                        }
                    })
                    .setNegativeButton(R.string.eula_deny, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            activity.exitApp(true);
                        }
                    })
                    .setOnKeyListener(new DialogInterface.OnKeyListener() {
                        @Override
                        public boolean onKey(DialogInterface dialog, int keyCode,
                                             KeyEvent event) {
                            if (keyCode == KeyEvent.KEYCODE_BACK) {
                                dialog.dismiss();
                                MainActivity.closeAll(activity, true);
                                activity.finish();
                            }
                            // Returning true consumes every key event, not only Back, so no key
                            // gets the dialog's default handling.
                            return true;
                        }
                    });
            builder.create().show();
        }
    }

}
