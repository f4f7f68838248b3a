/*
 * Is started from newInstance's Intent, whose string extra onCreate passes to InvitationFragment.
 * The activity inflates the menu itself and forwards only the share item to the fragment in
 * fragmentContainer. Resume and pause are reported to Adjust.
 */
package at.torlabex.mobile;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.Menu;
import android.view.MenuItem;

import at.torlabex.mobile.base.SubBaseActivity;
import at.torlabex.mobile.fragments.InvitationFragment;

import com.adjust.sdk.Adjust;

/**
 * Shows the user's own invitation code with its share actions.
 */
public class InvitationActivity extends SubBaseActivity {

	private static final String EXTRA_INVITATION_CODE = "extra_invitation_code";

	public static Intent newInstance(Context context, String invitationCode) {
		Intent intent = new Intent(context, InvitationActivity.class);
		intent.putExtra(EXTRA_INVITATION_CODE, invitationCode);
		return intent;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState, InvitationFragment.newInstance(getIntent().getStringExtra(EXTRA_INVITATION_CODE)));
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Returning true makes the inflated menu appear.
		getMenuInflater().inflate(R.menu.fragment_invitation, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// InvitationFragment has no options menu of its own, so its share item is handed to it here.
		Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.fragmentContainer);
		// Any other item, or share when the container holds no fragment, falls through to
		// SubBaseActivity's handling.
		if (item.getItemId() == R.id.action_share && fragment != null) {
			return fragment.onOptionsItemSelected(item);
		}
		return super.onOptionsItemSelected(item);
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
