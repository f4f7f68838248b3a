/*
 * Base for login pages, which all report the LOGIN state while passing layout and button label
 * straight through.
 */
package at.torlabex.mobile.fragments.tutorial;

public abstract class TutorialLoginBaseFragment extends TutorialFragment {
    protected TutorialLoginBaseFragment(int layoutResId, int buttonTextId) {
        super(layoutResId, buttonTextId);
    }

    @Override
    public TutorialFragment.State getState() {
        return TutorialFragment.State.LOGIN;
    }
}
