/*
 * Hands a new TransactionsFragment to SubBaseActivity.onCreate. Each resume and pause is reported
 * to the Adjust SDK, so the screen counts as an active session.
 */
package at.torlabex.mobile;

import android.os.Bundle;

import at.torlabex.mobile.base.SubBaseActivity;
import at.torlabex.mobile.fragments.TransactionsFragment;

import com.adjust.sdk.Adjust;

/**
 * Hosts the transaction history of the logged-in user.
 */
public class TransactionsActivity extends SubBaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState, TransactionsFragment.newInstance());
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
