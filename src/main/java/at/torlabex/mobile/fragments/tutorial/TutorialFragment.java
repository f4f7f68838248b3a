/*
 * Base for every tutorial page. Each subclass fixes a layout and a button label when constructed,
 * and must supply action() and getState(). onCreateView inflates that layout.
 * getTutorialActivity() casts the host activity, so these pages work only inside a
 * TutorialActivity.
 */
package at.torlabex.mobile.fragments.tutorial;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import at.torlabex.mobile.TutorialActivity;

public abstract class TutorialFragment extends Fragment {
    public enum State {
        INIT,
        LOGIN,
        REDEEM,
        START,
    }

    /**
     * Passed as buttonTextId by a page that has no button label, as the login page does.
     */
    public static final int NO_ID = -1;

    private final int layoutResId;
    private final int buttonTextId;

    protected TutorialFragment(int layoutResId, int buttonTextId) {
        this.layoutResId = layoutResId;
        this.buttonTextId = buttonTextId;
    }

    public abstract void action();

    public abstract State getState();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager attaches the returned view itself.
        return inflater.inflate(layoutResId, container, false);
    }

    protected TutorialActivity getTutorialActivity() {
        return (TutorialActivity) getActivity();
    }

    public int getButtonTextId() {
        return buttonTextId;
    }

    /**
     * Default is false; the login and redeem pages return true instead.
     */
    public boolean onBackPressed() {
        return false;
    }
}
