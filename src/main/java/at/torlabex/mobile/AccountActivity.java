/*
 * Hands a new AccountFragment to SubBaseActivity.onCreate. It reports each resume and pause to the
 * Adjust SDK, so time on this screen counts as an active session.
 */
package at.torlabex.mobile;

import android.os.Bundle;

import at.torlabex.mobile.base.SubBaseActivity;
import at.torlabex.mobile.fragments.AccountFragment;

import com.adjust.sdk.Adjust;

/**
 * Hosts the account overview of the logged-in user.
 */
public class AccountActivity extends SubBaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState, AccountFragment.newInstance());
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
