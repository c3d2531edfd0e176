/*
 * Loads the preference screen from XML, then keeps every summary in step with the stored values:
 * once for all keys in onCreate, then through the change listener while the page is resumed. Each
 * Setting's preference is found by the enum constant's name, while bt_button_address is handled on
 * its own with its raw value as summary. The PIN check starts from onCreate, over a page that is
 * already built.
 */
package com.syvoria.personaltracker;

import android.Manifest;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.preference.Preference;
import android.support.v4.content.ContextCompat;
import android.text.InputType;
import android.widget.Toast;

import com.syvoria.util.PinEditTextPreference;

import app.common.PreferenceListFragment;
import app.data.Section;

/**
 * Every setting of Setting, and the Bluetooth button's address, with their values as summaries.
 * With an app PIN set, the page asks for it first; a wrong PIN returns to Home.
 */
public class SettingsFragment extends PreferenceListFragment implements SharedPreferences.OnSharedPreferenceChangeListener {
    private Setting.PrefsReader reader;

    public static SettingsFragment newInstance(Section section) {
        SettingsFragment fragment = new SettingsFragment();
        Bundle args = new Bundle();
        args.putSerializable("section_number", section);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * All-files access from Android 11 (R) on, write access to external storage before.
     */
    public static boolean hasAllFilesAccess(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R)
            return Environment.isExternalStorageManager();
        return ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        ((MainActivity) context).setCurrentPage((Section) getArguments().get("section_number"));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setPreferencesFromResource(R.xml.preferences);
        reader = new Setting.PrefsReader(getActivity());
        // The key of each preference must equal the name of its Setting constant, or
        // findPreference returns null for it.
        for (Setting s : Setting.values())
            reader.bindSummary(s, findPreference(s.name()));
        // Called by hand so that the address summary is filled at start; the listener only covers
        // later changes.
        onSharedPreferenceChanged(reader.preferences, "bt_button_address");
        findPreference("default_position").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                // Opens the map page for saving the default position, with no point given.
                EventLogFragment.showMapFragment(null, getFragmentManager(), Section.MAP_SAVE_POS);
                return true;
            }
        });
        // An empty app_pin means no PIN is set, and the page opens straight away.
        if (reader.getString(Setting.app_pin).length() > 0)
            askPin();
    }

    /**
     * Opens the PIN dialog over the page. OK with the app PIN leaves the page open; a wrong PIN
     * is reported, and either that or a cancel goes back, which MainActivity turns into Home.
     */
    private void askPin() {
        final String appPin = reader.getString(Setting.app_pin);
        PinEditTextPreference pin = new PinEditTextPreference(getActivity()) {
            @Override
            protected void onDialogClosed(boolean positiveResult) {
                super.onDialogClosed(positiveResult);
                // A dialog closed because the page is going away decides nothing.
                if (!isResumed() || (positiveResult && appPin.equals(getText())))
                    return;
                // A cancel goes back without a message; only a wrong PIN confirmed with OK shows
                // the toast first.
                if (positiveResult)
                    Toast.makeText(getActivity(), R.string.util_not_ok_pin, Toast.LENGTH_LONG).show();
                getActivity().onBackPressed();
            }
        };
        // The dialog needs the preference in a hierarchy of this page's manager.
        getPreferenceManager().createPreferenceScreen(getActivity()).addPreference(pin);
        pin.setPinDialogTitle(getString(R.string.tit_pin));
        // Numeric password input gives a digit keypad and hides the digits as they are typed.
        pin.getEditText().setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
        pin.showPinDialog();
    }

    @Override
    public void onResume() {
        super.onResume();
        // The listener is registered only while the page is resumed and removed in onPause, so a
        // paused page gets no summary updates.
        reader.preferences.registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onPause() {
        reader.preferences.unregisterOnSharedPreferenceChangeListener(this);
        super.onPause();
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
        Preference p = findPreference(key);
        // The address preference shows its raw value as summary; a missing value shows an empty
        // summary.
        if ("bt_button_address".equals(key) && p != null) {
            p.setSummary(prefs.getString(key, ""));
            return;
        }
        // Other keys are matched against the Setting names; a key that matches none changes
        // nothing.
        for (Setting s : Setting.values())
            if (s.name().equals(key))
                reader.bindSummary(s, p);
    }
}
