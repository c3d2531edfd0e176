/*
 * Backs an integer preference edited in a dialog holding a message, a large number readout and a
 * seek bar. The constructor reads the message, unit, default and maximum from the XML attributes,
 * and onCreateDialogView builds the views and loads the stored value. showDialog sends the
 * positive button to onClick, which stores the bar position, notifies listeners and closes the
 * dialog. The progress field carries the value between onSetInitialValue, the dialog views and
 * onClick.
 */
package com.syvoria.personaltracker;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Bundle;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

public class SeekBarPreference extends DialogPreference implements
		SeekBar.OnSeekBarChangeListener, View.OnClickListener {

	private TextView valueText;
	private Context context;

	private String dialogMessage, unit;

	private int defaultValue, max;
	private SeekBar seekBar;
	private TextView label;
	private int progress = 0;


	public SeekBarPreference(Context context, AttributeSet attrs) {
		super(context, attrs);

		this.context = context;

		// Get string value for dialogMessage
		int dialogMessageId = attrs.getAttributeResourceValue(
				"http://schemas.android.com/apk/res/android", "dialogMessage",
				0);
		// A resource id of 0 means the attribute is literal text or absent (giving null), so it is
		// read directly; otherwise the string resource is loaded.
		if (dialogMessageId == 0) {
			dialogMessage = attrs.getAttributeValue(
					"http://schemas.android.com/apk/res/android",
					"dialogMessage");
		} else {
			dialogMessage = this.context.getString(dialogMessageId);
		}

		// Get string value for unit
		int unitId = attrs
				.getAttributeResourceValue(
						"http://schemas.android.com/apk/res/android", "text", 0);

		// The text attribute is reused as the unit suffix after the number; null shows the bare
		// number.
		if (unitId == 0) {
			unit = attrs.getAttributeValue(
					"http://schemas.android.com/apk/res/android", "text");
		} else {
			unit = this.context.getString(unitId);
		}

		// Get default from attributes
		defaultValue = attrs.getAttributeIntValue(
				"http://schemas.android.com/apk/res/android", "defaultValue", 0);

		
		max = attrs.getAttributeIntValue("http://schemas.android.com/apk/res/android", "max", 100);
		
	}



	@Override
	protected void onBindDialogView(View v) {
		super.onBindDialogView(v);
		// The maximum goes first because the bar clamps progress to its range, e.g. progress 150
		// against max 100 would show 100.
		seekBar.setMax(max);
		seekBar.setProgress(progress);
	}


	@Override
	protected View onCreateDialogView() {
		LinearLayout.LayoutParams params;
		LinearLayout layout = new LinearLayout(context);
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.setPadding(6, 6, 6, 6);

		label = new TextView(context);
		label.setPadding(30, 10, 30, 10);
		if (dialogMessage != null) {
			label.setText(dialogMessage);
		}
		layout.addView(label);

		valueText = new TextView(context);
		valueText.setGravity(Gravity.CENTER_HORIZONTAL);
		valueText.setTextSize(32);
		params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		layout.addView(valueText, params);

		seekBar = new SeekBar(context);
		// Attached before setProgress below, so a changed position reaches valueText.
		seekBar.setOnSeekBarChangeListener(this);
		layout.addView(seekBar, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT));

		if (shouldPersist())
			progress = getPersistedInt(defaultValue);

		seekBar.setMax(max);
		seekBar.setProgress(progress);
		return layout;
	}


	/**
	 * E.g. value 42 with unit min shows "42 min".
	 */
	public void onProgressChanged(SeekBar seek, int value, boolean fromTouch) {
		String t = String.valueOf(value);
		valueText.setText(unit == null ? t : t + " " + unit);
	}

	@Override
	protected void onSetInitialValue(final boolean restore, final Object defaultValue) {
		super.onSetInitialValue(restore, defaultValue);
		// Restoring reads the stored int (falling back to the attribute default), or 0 when not
		// persisting; otherwise the framework-supplied default is used.
		progress = restore ? shouldPersist() ? getPersistedInt(
				this.defaultValue) : 0 : (Integer) defaultValue;
	}



	public void onStartTrackingTouch(SeekBar seek) {
	}

	public void onStopTrackingTouch(SeekBar seek) {
	}


	@Override
	public void showDialog(Bundle state) {
		super.showDialog(state);

		// Must run after super.showDialog, once the dialog and its buttons exist.
		Button positiveButton = ((AlertDialog) getDialog()).getButton(AlertDialog.BUTTON_POSITIVE);
		positiveButton.setOnClickListener(this);
	}


	public void onClick(View v) {
		// Stored and announced only when the preference persists; the dialog closes either way.
		if (shouldPersist()) {
			progress = seekBar.getProgress();
			persistInt(seekBar.getProgress());
			callChangeListener(seekBar.getProgress());
		}
		getDialog().dismiss();
	}


}
