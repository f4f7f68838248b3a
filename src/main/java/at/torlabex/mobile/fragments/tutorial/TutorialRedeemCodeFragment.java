/*
 * Tutorial page for entering an invitation code. It embeds an InvitationRedeemFragment and
 * registers itself as that fragment's callback. The page's action calls redeem() on the embedded
 * fragment. On success it pops the activity's back stack and shows a welcome page, whose text
 * comes from a stored configuration value or a default. While resumed, it turns the activity's
 * link view into a skip link that leads straight to the welcome page.
 */
package at.torlabex.mobile.fragments.tutorial;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import at.torlabex.mobile.R;
import at.torlabex.mobile.analytics.EventHelper;
import at.torlabex.mobile.fragments.InvitationRedeemFragment;

public class TutorialRedeemCodeFragment extends TutorialFragment implements InvitationRedeemFragment.RedeemCallback {

    /**
     * Assigned in onCreateView; action() relies on the view having been created first.
     */
    private InvitationRedeemFragment fragment;

    public TutorialRedeemCodeFragment() {
        super(R.layout.fragment_tutorial_code, R.string.tutorial_code_button);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View root = super.onCreateView(inflater, container, savedInstanceState);
        // Built on every creation; after a restore it is replaced by the instance the fragment
        // manager kept.
        fragment = InvitationRedeemFragment.newInstance(this, true);
        // Only on first creation: after a restore the fragment manager already holds the redeem
        // fragment, which is taken from it and given this page as callback again, and the screen
        // event is not logged again.
        if (savedInstanceState == null) {
            EventHelper.screenStart("Invitation-Code");
            // Tagged with its class name so the restore branch below can find it; the addition
            // also goes on the back stack.
            getFragmentManager().beginTransaction()
                .replace(R.id.fragmentContainer, fragment, InvitationRedeemFragment.class.getName())
                .addToBackStack(null)
                .commit();
        } else {
            fragment = (InvitationRedeemFragment) getFragmentManager().findFragmentByTag(InvitationRedeemFragment.class.getName());
            fragment.setCallback(this);
        }
        return root;
    }

    @Override
    public void action() {
        fragment.redeem();
    }

    @Override
    public void onRedeemed(boolean success) {
        if (success) {
            // Name of the preferences file that may hold a code-page message under the
            // config_code_page key.
            final String CONFIG = "preferences_config";

            // A configured code-page message replaces the default text.
            SharedPreferences sharedPrefs = getActivity().getSharedPreferences(CONFIG, Context.MODE_PRIVATE);
            String message = sharedPrefs.getString(getString(R.string.config_code_page), null);

            if (message == null) {
                message = getString(R.string.tutorial_information_code_text);
            }

            TutorialFragment fragment = new TutorialHelper.WelcomeFragment(getString(R.string.tutorial_information_welcome_title), message);
            // The activity's back stack is popped before the welcome page is shown.
            getTutorialActivity().popBackStack(null);
            getTutorialActivity().doTransition(fragment);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Set in onResume, so every return to this page sets the shared link view back to the skip
        // link. Skipping logs an event and goes to the default welcome page without redeeming.
        getTutorialActivity().getTvLink().setText(R.string.tutorial_code_skip_link);
        getTutorialActivity().getTvLink().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EventHelper.event(R.string.event_category_invitation, R.string.event_action_skip,"");
                TutorialHelper.showNextFragmentAfterRedeem(getTutorialActivity());
            }
        });
        getTutorialActivity().getTvLink().setVisibility(View.VISIBLE);
    }

    @Override
    public State getState() {
        return State.REDEEM;
    }

    @Override
    public boolean onBackPressed() {
        // Returns true, as the login page does.
        return true;
    }
}
