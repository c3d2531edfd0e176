/*
 * Text preference used as a PIN prompt that never saves its value: it always starts empty,
 * persistString refuses to store, and showPinDialog opens the dialog from code.
 */
package com.syvoria.util;

import android.content.Context;
import android.preference.EditTextPreference;
import android.util.AttributeSet;

public class PinEditTextPreference extends EditTextPreference {

	private String initialKey;

	public PinEditTextPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
		initialKey = getKey();
	}

	public PinEditTextPreference(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initialKey = getKey();
	}

	public PinEditTextPreference(Context context) {
		super(context);
		initialKey = getKey();
	}

	public void setPinDialogTitle(String title) {
		setDialogTitle(title);
	}

	public void showPinDialog() {
		showDialog(null);
	}

	@Override
	protected void onDialogClosed(boolean positiveResult) {
		super.onDialogClosed(positiveResult);
	}

	@Override
	protected void onSetInitialValue(boolean restoreValue, Object defaultValue) {
		// Ignores the restore flag and any default, so the field starts empty each time.
		super.onSetInitialValue(false, "");
	}

	@Override
	protected boolean persistString(String value) {
		// Returning false reports that nothing was persisted, so the entered PIN is never written
		// to the shared preferences.
		return false;
	}
}
