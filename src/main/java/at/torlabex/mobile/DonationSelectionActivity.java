/*
 * Reads the amount from the Intent and passes it to DonationSelectionFragment. Resume and pause
 * are reported to Adjust.
 */
package at.torlabex.mobile;

import android.os.Bundle;

import at.torlabex.mobile.base.SubBaseActivity;
import at.torlabex.mobile.fragments.DonationSelectionFragment;

import com.adjust.sdk.Adjust;

/**
 * Lists the configured donation options; the amount to donate comes in as extra_value.
 */
public class DonationSelectionActivity extends SubBaseActivity {

	public static final String EXTRA_VALUE = "extra_value";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The extra must be put as a float. A missing extra, or one stored as int or double,
		// yields the default 0.
		super.onCreate(savedInstanceState, DonationSelectionFragment.newInstance(getIntent().getFloatExtra(EXTRA_VALUE, 0)));
	}

	@Override
	protected void onResume() {
		super.onResume();
		Adjust.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		Adjust.onPause();
	}
}
