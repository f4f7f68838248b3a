/*
 * Runs a multi-step tutorial where a body fragment in R.id.body drives each step and a header
 * fragment in R.id.header shows a picture for the body's state. doTransition moves forward,
 * swapping the header only when the state changes; back presses go first to the body fragment,
 * then to popBackStack. The action button and link are shared by all steps: every transition and
 * pop hides the link and sets the button from the current body's button text id, hiding it when
 * that id is negative.
 */
package at.torlabex.mobile;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import at.torlabex.mobile.base.BaseActivity;
import at.torlabex.mobile.fragments.tutorial.TutorialFirstFragment;
import at.torlabex.mobile.fragments.tutorial.TutorialFragment;

import com.adjust.sdk.Adjust;

public class TutorialActivity extends BaseActivity {
    /**
     * Default back-stack name; onBackPressed pops through the entry with this name.
     */
    private static final String BACK_STACK = "undo_item";
    public final static String TAG = TutorialActivity.class.getSimpleName();
    private Button btnAction;
    private TextView tvLink;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // On restore the fragment manager has brought back the body fragment, whose button text
        // labels the action button; the first fragment is only created and committed on first creation.
        TutorialFragment fragment = savedInstanceState == null ? new TutorialFirstFragment() : getFragment();
        init();
        setContentView(R.layout.activity_tutorial);
        if (savedInstanceState == null) {
            FragmentManager fragmentManager = getSupportFragmentManager();
            // Both fragments are tagged with the body fragment's class name.
            FragmentTransaction transaction = fragmentManager.beginTransaction()
                    .replace(R.id.body, fragment, fragment.getClass().getName())
                    .replace(R.id.header, getHeaderFragment(fragment.getState()), fragment.getClass().getName());
            transaction.commit();
        }

        btnAction = (Button) findViewById(R.id.submit);
        tvLink = (TextView) findViewById(R.id.link);
        if (fragment.getButtonTextId() < 0) {
            btnAction.setVisibility(View.GONE);
        } else {
            btnAction.setText(fragment.getButtonTextId());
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

    /**
     * Lets other code show the link and give it a click listener; the next transition or pop hides
     * it again and drops the listener.
     */
    public TextView getTvLink() {
        return tvLink;
    }

    /**
     * Forward step recorded under the default BACK_STACK name, so a later back press can pop it.
     */
    public void doTransition(TutorialFragment fragment) {
        doTransition(fragment, BACK_STACK, true);
    }

    /**
     * With addToBackStack true the entry has no name; with false the step cannot be undone by
     * popping.
     */
    public void doTransition(TutorialFragment fragment, boolean addToBackStack) {
        doTransition(fragment, null, addToBackStack);
    }

    public void doTransition(TutorialFragment fragment, String backStackTag) {
        doTransition(fragment, backStackTag, true);
    }

    public void doTransition(TutorialFragment fragment, String backStackTag, boolean addToBackStack) {
        if (fragment.getButtonTextId() < 0) {
            btnAction.setVisibility(View.GONE);
        } else {
            btnAction.setVisibility(View.VISIBLE);
            btnAction.setText(fragment.getButtonTextId());
        }
        tvLink.setVisibility(View.GONE);
        tvLink.setOnClickListener(null);
        FragmentManager fm = getSupportFragmentManager();
        // These slide animations apply to the body replace that follows; the second enter/exit
        // pair runs when the entry is popped.
        FragmentTransaction transaction = fm.beginTransaction().setCustomAnimations(R.anim.left_to_right_enter_anim, R.anim.left_to_right_exit_anim, R.anim.right_to_left_enter_anim, R.anim.right_to_left_exit_anim)
                .replace(R.id.body, fragment, fragment.getClass().getName());
        // getFragment still returns the outgoing body because nothing is committed yet, so old and
        // new states are compared. The pop animations set next apply only to the header replace
        // added after them, so the header pops while the body slides.
        if (fragment.getState() != getFragment().getState()) {
            transaction.setCustomAnimations(R.anim.pop_in, R.anim.pop_out, R.anim.pop_in, R.anim.pop_out)
                    .replace(R.id.header, getHeaderFragment(fragment.getState()), fragment.getClass().getName());
        }
        if (addToBackStack) {
            transaction.addToBackStack(backStackTag);
        }
        transaction.commit();
        findViewById(android.R.id.content).invalidate();
    }

    public void onSubmitClicked(View v) {
        getFragment().action();
    }

    public void onCloseClicked(View v) {
        finish();
    }

    /**
     * super.onBackPressed is never called, so back never finishes the activity itself; if the body
     * returns false and no entry matches BACK_STACK, the press only hides the link.
     */
    @Override
    public void onBackPressed() {
        TutorialFragment fragment = getFragment();
        if (!fragment.onBackPressed()) {
            popBackStack(BACK_STACK);
        }
    }

    public boolean popBackStack(String name) {
        tvLink.setVisibility(View.GONE);
        tvLink.setOnClickListener(null);
        // The inclusive pop removes the named entry as well as all above it and runs at once, so
        // the restored body can be read right after; if no entry has that name, false comes back
        // and the button is left unchanged.
        if (getSupportFragmentManager().popBackStackImmediate(name, FragmentManager.POP_BACK_STACK_INCLUSIVE)) {
            TutorialFragment fragment = (TutorialFragment) getSupportFragmentManager().findFragmentById(R.id.body);
            if (fragment.getButtonTextId() < 0) {
                btnAction.setVisibility(View.GONE);
            } else {
                btnAction.setVisibility(View.VISIBLE);
                btnAction.setText(fragment.getButtonTextId());
            }
            return true;
        }
        return false;
    }

    private TutorialFragment getFragment() {
        return (TutorialFragment) getSupportFragmentManager().findFragmentById(R.id.body);
    }

    /**
     * Each call builds a new header fragment; none is cached.
     */
    public Fragment getHeaderFragment(TutorialFragment.State type) {
        return HeaderFragment.newInstance(type);
    }


    /**
     * The state travels as a Serializable argument, so instances must come from newInstance;
     * without it the switch receives null and throws.
     */
    public static class HeaderFragment extends Fragment {
        private static final String ARG_TYPE = "arg_type";

        public static HeaderFragment newInstance(TutorialFragment.State type) {
            HeaderFragment fragment = new HeaderFragment();
            Bundle args = new Bundle();
            args.putSerializable(ARG_TYPE, type);
            fragment.setArguments(args);
            return fragment;
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                 Bundle savedInstanceState) {
            View view;
            TutorialFragment.State type = (TutorialFragment.State) getArguments().getSerializable(ARG_TYPE);
            // LOGIN, REDEEM and START share the login header layout, with REDEEM and START
            // swapping its logo image; any other state gets the photo header.
            switch (type) {
                case LOGIN:
                    view = inflater.inflate(R.layout.header_login, container, false);
                    break;
                case REDEEM:
                    view = inflater.inflate(R.layout.header_login, container, false);
                    ImageView logo = (ImageView) view.findViewById(R.id.logo);
                    logo.setImageResource(R.drawable.tan_example);
                    break;
                case START:
                    view = inflater.inflate(R.layout.header_login, container, false);
                    logo = (ImageView) view.findViewById(R.id.logo);
                    logo.setImageResource(R.drawable.smartphone_code);
                    break;
                default:
                    view = inflater.inflate(R.layout.header_photo, container, false);

            }

            return view;
        }
    }

}
