/*
 * Shows the terms page in a WebView inside the tutorial's login flow, loading a URL from a string
 * resource, with no title. On creation it turns the tutorial activity's shared link view into a
 * visible back link. The link, action() and the back key all end in popBackStack with the "login"
 * name.
 */
package at.torlabex.mobile.fragments.tutorial.login;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import at.torlabex.mobile.R;
import at.torlabex.mobile.analytics.EventHelper;
import at.torlabex.mobile.fragments.tutorial.TutorialLoginBaseFragment;

public class TutorialAGBFragment extends TutorialLoginBaseFragment {

    public TutorialAGBFragment() {
        super(R.layout.fragment_tutorial_agb, NO_ID);
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = super.onCreateView(inflater, container, savedInstanceState);

        WebView wvAgb = (WebView) root.findViewById(R.id.wvAGB);
        // The URL loads each time the view is created, so coming back to this page loads it again.
        wvAgb.loadUrl(getString(R.string.tutorial_login_terms_url));

        return root;
    }

    @Override
    public void action() {
        onBackPressed();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        EventHelper.screenStart("Agb");

        // The link view belongs to the activity and is shared by the pages, so each page sets its
        // own text, listener and visibility on it.
        getTutorialActivity().getTvLink().setText(R.string.tutorial_link_back);
        getTutorialActivity().getTvLink().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        getTutorialActivity().getTvLink().setVisibility(View.VISIBLE);
    }

    @Override
    public boolean onBackPressed() {
        return getTutorialActivity().popBackStack("login");
    }
}
