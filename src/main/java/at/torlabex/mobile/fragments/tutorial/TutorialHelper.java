/*
 * Picks which tutorial page follows another. The initial page leads to login when no user is
 * logged in. After login, the redeem-code page follows only for an inviteable user; otherwise the
 * welcome page follows, and its button finishes the activity. Each step hands the chosen page to
 * TutorialActivity.doTransition.
 */
package at.torlabex.mobile.fragments.tutorial;

import at.torlabex.mobile.R;
import at.torlabex.mobile.TutorialActivity;
import at.torlabex.mobile.util.App;

public class TutorialHelper {
    public static void showNextFragmentAfterLogin(TutorialActivity tutorialActivity) {
        // Assumes a logged-in user, since getLoggedInUser() is dereferenced without a check; the
        // initial page reaches this only after App.isUserLoggedIn() is true.
        if (App.getInstance().getLoggedInUser().isUserInviteable()) {
            tutorialActivity.doTransition(new TutorialRedeemCodeFragment());
        } else {
            showNextFragmentAfterRedeem(tutorialActivity);
        }
    }

    /**
     * Same choice as above, but both transitions carry the given back stack name. The
     * non-inviteable case builds the welcome page here rather than calling
     * showNextFragmentAfterRedeem, which takes no name.
     */
    public static void showNextFragmentAfterLogin(TutorialActivity tutorialActivity, String backStack) {
        if (App.getInstance().getLoggedInUser().isUserInviteable()) {
            tutorialActivity.doTransition(new TutorialRedeemCodeFragment(), backStack);
        } else {
            TutorialFragment fragment = new WelcomeFragment();
            tutorialActivity.doTransition(fragment, backStack);
        }
    }

    public static void showNextFragmentAfterRedeem(TutorialActivity tutorialActivity) {
        TutorialFragment fragment = new WelcomeFragment();
        tutorialActivity.doTransition(fragment);
    }

    public static void showNextFragmentAfterInitial(TutorialActivity tutorialActivity) {
        if (App.isUserLoggedIn()) {
            showNextFragmentAfterLogin(tutorialActivity);
        } else {
            tutorialActivity.doTransition(new TutorialLoginFragment());
        }
    }

    /**
     * The welcome page that ends the tutorial. A named class, as the support FragmentManager
     * refuses anonymous fragments.
     */
    public static class WelcomeFragment extends TutorialInformationFragment {
        /**
         * Default welcome title and text, given as resource ids.
         */
        public WelcomeFragment() {
            super(R.string.tutorial_information_welcome_button, R.string.tutorial_information_welcome_title, R.string.tutorial_information_welcome_text);
        }

        /**
         * Used after a redeemed code, with title and text already resolved to strings.
         */
        public WelcomeFragment(String title, String text) {
            super(R.string.tutorial_information_welcome_button, title, text);
        }

        @Override
        public void action() {
            // Finishing the host activity ends the tutorial.
            getActivity().finish();
        }

        @Override
        public State getState() {
            return State.START;
        }
    }
}
