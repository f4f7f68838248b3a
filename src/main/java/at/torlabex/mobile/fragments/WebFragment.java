/*
 * Builds a WebView in code and loads the URL that newInstance stored in the fragment's arguments.
 * Going through the arguments lets the URL survive a re-creation of the fragment.
 */
package at.torlabex.mobile.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * A WebView that loads the URL given to newInstance; links open in the same view.
 */
public class WebFragment extends Fragment {

    private static final String ARG_URL = "arg_url";

    public static WebFragment newInstance(String url) {
        WebFragment fragment = new WebFragment();
        Bundle args = new Bundle();
        args.putString(ARG_URL, url);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        WebView webView = new WebView(getActivity());
        // Without a WebViewClient, a clicked link would be handed to another app; a plain client
        // keeps each navigation inside this view.
        webView.setWebViewClient(new WebViewClient());
        webView.loadUrl(getArguments().getString(ARG_URL));
        return webView;
    }
}
