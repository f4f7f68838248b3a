/*
 * Runs invitation redeeming in two steps that share one action button. First the button asks
 * InvitationRedeemFragment to redeem, and the fragment reports back through onRedeemed. On
 * success, the container switches to a finish page and the button is rewired to close the screen.
 */
package at.torlabex.mobile;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import at.torlabex.mobile.base.SubBaseActivity;
import at.torlabex.mobile.fragments.InvitationRedeemFragment;
import at.torlabex.mobile.fragments.tutorial.TutorialFragment;
import at.torlabex.mobile.fragments.tutorial.TutorialInformationFragment;

import com.adjust.sdk.Adjust;

public class InvitationRedeemActivity extends SubBaseActivity implements InvitationRedeemFragment.RedeemCallback {

	private InvitationRedeemFragment fragment;
	private Button btnAction;

	public static Intent newInstance(Context context) {
		return new Intent(context, InvitationRedeemActivity.class);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The fragment is created and given this activity as callback before super.onCreate
		// installs it in the custom layout. The button can only be found after that call.
		fragment = InvitationRedeemFragment.newInstance();
		fragment.setCallback(this);
		super.onCreate(savedInstanceState, fragment, R.layout.activity_invitation_redeem);

		btnAction = (Button) findViewById(R.id.activity_invitation_redeem_btn_action);
		btnAction.setText(R.string.fragment_invitation_redeem_action);
		btnAction.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				fragment.redeem();
			}
		});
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

	@Override
	public void onRedeemed(boolean success) {
		// A failed redeem changes nothing, so the button keeps calling redeem.
		if (success) {
			SharedPreferences pref = getSharedPreferences("preferences_config", MODE_PRIVATE);
			// A message stored under the config key in preferences_config overrides the default
			// finish text.
			String message = pref.getString(getString(R.string.config_invitation_redeem_page), null);
			if (message == null) {
				message = getString(R.string.fragment_invitation_redeem_finish_text);
			}

			// This local variable shadows the field, which keeps pointing at the redeem fragment.
			TutorialInformationFragment fragment = new FinishFragment(R.string.invitation_redeem_success_button,
					getString(R.string.fragment_invitation_redeem_finish_title), message);

			getSupportFragmentManager().beginTransaction()
					.setCustomAnimations(R.anim.invitation_enter, R.anim.invitation_exit, R.anim.invitation_pop_enter, R.anim.invitation_pop_exit)
					.replace(R.id.activity_invitation_redeem_container, fragment).commit();
			btnAction.setText(R.string.fragment_tutorial_start);
			// From here on the button closes the screen with the pop animations instead of
			// redeeming.
			btnAction.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					finish();
					overridePendingTransition(R.anim.invitation_pop_enter, R.anim.invitation_pop_exit);
				}
			});
		}
	}

	/**
	 * The success page. A named public static class, since a FragmentManager refuses anonymous
	 * fragment classes.
	 */
	public static class FinishFragment extends TutorialInformationFragment {

		public FinishFragment(int buttonTextId, String title, String text) {
			super(buttonTextId, title, text);
		}

		@Override
		public void action() {
			getActivity().finish();
		}

		@Override
		public TutorialFragment.State getState() {
			return TutorialFragment.State.START;
		}
	}
}
