package at.torlabex.mobile;

import android.os.Bundle;

import at.torlabex.mobile.base.SubBaseActivity;
import at.torlabex.mobile.fragments.ProfileFragment;

import com.adjust.sdk.Adjust;

/**
 * Hosts the profile editor. Back (and Up) first asks the fragment, which holds back once when
 * there are unsaved changes.
 */
public class ProfileActivity extends SubBaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState, ProfileFragment.newInstance());
	}

	@Override
	public void onBackPressed() {
		ProfileFragment fragment = (ProfileFragment) getSupportFragmentManager()
				.findFragmentByTag(ProfileFragment.class.getName());
		if (fragment == null || !fragment.onBackPressed()) {
			super.onBackPressed();
		}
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
