/*
 * Tutorial page that shows a title and an information text in one shared layout. The constructors
 * store either resource ids or plain strings in the fragment's arguments Bundle. onCreateView
 * reads those keys back to fill the two text views. Subclasses add only the button action and
 * state.
 */
package at.torlabex.mobile.fragments.tutorial;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import at.torlabex.mobile.R;

public abstract class TutorialInformationFragment extends TutorialFragment {
    private static final String TAG = "TutorialInformation";
    private static final String ARG_INFORMATION_TITLE = "arg_information_title";
    private static final String ARG_INFORMATION_TEXT = "arg_information_text";
    private static final String ARG_INFORMATION_TITLE_ID = "arg_information_title_id";
    private static final String ARG_INFORMATION_TEXT_ID = "arg_information_text_id";

    protected TutorialInformationFragment(int buttonTextId, int titleId, int textId) {
        super(R.layout.fragment_tutorial_information, buttonTextId);
        // A newly built fragment has no arguments, so a Bundle is created before the first put.
        if (getArguments() == null) {
            setArguments(new Bundle());
        }
        getArguments().putInt(ARG_INFORMATION_TITLE_ID, titleId);
        getArguments().putInt(ARG_INFORMATION_TEXT_ID, textId);
    }

    protected TutorialInformationFragment(int buttonTextId, String title, String text) {
        super(R.layout.fragment_tutorial_information, buttonTextId);
        if (getArguments() == null) {
            setArguments(new Bundle());
        }
        getArguments().putString(ARG_INFORMATION_TITLE, title);
        getArguments().putString(ARG_INFORMATION_TEXT, text);
    }

    /**
     * Text only: no title key is stored, so onCreateView hides the title view.
     */
    @Deprecated
    protected TutorialInformationFragment(int buttonTextId, String text) {
        super(R.layout.fragment_tutorial_information, buttonTextId);
        if (getArguments() == null) {
            setArguments(new Bundle());
        }
        getArguments().putString(ARG_INFORMATION_TEXT, text);
    }

    /**
     * Text id only; as with the string variant, the title view ends up hidden.
     */
    @Deprecated
    protected TutorialInformationFragment(int buttonTextId,
                                          int textId) {
        super(R.layout.fragment_tutorial_information, buttonTextId);
        if (getArguments() == null) {
            setArguments(new Bundle());
        }
        getArguments().putInt(ARG_INFORMATION_TEXT_ID, textId);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View root = super.onCreateView(inflater, container, savedInstanceState);
        TextView tvInformation = (TextView) root
                .findViewById(R.id.tvInformation);
        // A text resource id wins over a text string if both keys exist. With neither key,
        // getString returns null for the text.
        if (getArguments().containsKey(ARG_INFORMATION_TEXT_ID)) {
            tvInformation.setText(getArguments().getInt(ARG_INFORMATION_TEXT_ID));
            Log.d(TAG, "setting text to " + getString(getArguments().getInt(ARG_INFORMATION_TEXT_ID)));
        } else {
            tvInformation.setText(getArguments().getString(ARG_INFORMATION_TEXT));
        }

        TextView tvTitle = (TextView) root.findViewById(R.id.tvTitle);
        // For the title the order is reversed: a string beats a resource id. With neither key, the
        // title view is set to GONE, so it takes no space in the layout.
        if (getArguments().containsKey(ARG_INFORMATION_TITLE)) {
            tvTitle.setText(getArguments().getString(ARG_INFORMATION_TITLE));
        } else if (getArguments().containsKey(ARG_INFORMATION_TITLE_ID)) {
            Log.d(TAG, "setting text to " + getString(getArguments().getInt(ARG_INFORMATION_TITLE_ID)));
            tvTitle.setText(getArguments().getInt(ARG_INFORMATION_TITLE_ID));
        } else {
            tvTitle.setVisibility(View.GONE);
        }
        return root;
    }
}
