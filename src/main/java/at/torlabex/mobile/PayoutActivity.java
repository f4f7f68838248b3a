/*
 * Opens a single PayoutFragment from intent extras. It builds a donation form when a donate id is
 * present and a payout-method form otherwise.
 */
package at.torlabex.mobile;

import android.os.Bundle;
import android.support.v4.app.Fragment;

import at.torlabex.mobile.base.SubBaseActivity;
import at.torlabex.mobile.fragments.PayoutFragment;

import com.adjust.sdk.Adjust;

public class PayoutActivity extends SubBaseActivity {

	public static final String EXTRA_METHODE = "extra_methode";
	public static final String EXTRA_VALUE = "extra_value";
	public static final String EXTRA_DONATE_ID = "extra_donate_id";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// A missing value reads as 0. The intent must carry extras, since getExtras() is
		// dereferenced below.
		PayoutFragment.PayoutMethod methode = (PayoutFragment.PayoutMethod) getIntent().getSerializableExtra(EXTRA_METHODE);
		float value = getIntent().getFloatExtra(EXTRA_VALUE, 0);
		Fragment f;
		// The presence of the key decides, not its value. With EXTRA_DONATE_ID present, the method
		// extra is ignored.
		if (getIntent().getExtras().containsKey(EXTRA_DONATE_ID)) {
			f = PayoutFragment.newInstance(value, getIntent().getExtras().getInt(EXTRA_DONATE_ID));
		} else {
			f = PayoutFragment.newInstance(methode, value);
		}
		super.onCreate(savedInstanceState, f);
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
