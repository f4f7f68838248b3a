package com.zenvavo.common.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.CompoundButton;

/**
 * A button with a checked state. Like every CompoundButton it toggles on a click before its
 * OnClickListener runs, so the listener reads the new state.
 */
public class SwitchButton extends CompoundButton {

	public SwitchButton(Context context, AttributeSet attrs) {
		super(context, attrs, android.R.attr.buttonStyle);
	}
}
