/*
 * Row layout that list selection can check: the checked flag adds state_checked to its drawable
 * state and, when the layout contains llEvent, tints its background light blue or clears it.
 */
package com.syvoria.util;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.widget.Checkable;
import android.widget.LinearLayout;

import com.syvoria.personaltracker.R;

public class CheckableLinearLayout extends LinearLayout implements Checkable {
	private boolean checked;

	public CheckableLinearLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public boolean isChecked() {
		return checked;
	}

	@Override
	public int[] onCreateDrawableState(int extraSpace) {
		// One extra slot is reserved for the checked state merged below.
		final int[] drawableState = super.onCreateDrawableState(extraSpace + 1);
		if (isChecked())
			mergeDrawableStates(drawableState, CHECKED_STATE_SET);
		return drawableState;
	}

	private static final int[] CHECKED_STATE_SET = { android.R.attr.state_checked };

	@Override
	public void setChecked(boolean checked) {
		this.checked = checked;
		// findViewById searches this view and its children, so layouts without llEvent keep their
		// background untouched.
		if (findViewById(R.id.llEvent) != null)
			this.setBackgroundColor(checked ? getResources().getColor(
					R.color.light_blue) : Color.TRANSPARENT);
	}

	@Override
	public void toggle() {
		setChecked(!checked);
	}
}
