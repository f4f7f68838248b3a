/*
 * Entry page of the tutorial, reporting INIT; its action moves on to the login page, or past it
 * when a user is already logged in.
 */
package at.torlabex.mobile.fragments.tutorial;

import at.torlabex.mobile.R;

public class TutorialFirstFragment extends TutorialFragment {
    public TutorialFirstFragment() {
        super(R.layout.fragment_tutorial_initial, R.string.tutorial_initial_button);
    }

    @Override
    public void action() {
        TutorialHelper.showNextFragmentAfterInitial(getTutorialActivity());
    }

    @Override
    public State getState() {
        return State.INIT;
    }
}
