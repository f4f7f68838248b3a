/*
 * Shows a dialog holding a WebView that loads a URL passed in through the fragment arguments, with
 * an OK button that only closes it.
 */
package at.torlabex.android.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebView;

import at.torlabex.android.R;

public class WebViewDialogFragment extends DialogFragment {

    /**
     * The URL goes into the arguments bundle under "arg_url", so it is still there when the
     * framework recreates the fragment.
     */
    public static WebViewDialogFragment createInstance(String url) {
        WebViewDialogFragment fragment = new WebViewDialogFragment();

        Bundle args = new Bundle();
        args.putString("arg_url", url);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        View v = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_webview, null);

        WebView webView = (WebView) v.findViewById(R.id.dw_webview);
        // Reads the key written in createInstance; a fragment built any other way has no arguments
        // and would fail here.
        webView.loadUrl(getArguments().getString("arg_url"));

        builder.setView(v);
        // A null listener means the button just dismisses the dialog.
        builder.setPositiveButton(android.R.string.ok, null);

        return builder.create();
    }
}
