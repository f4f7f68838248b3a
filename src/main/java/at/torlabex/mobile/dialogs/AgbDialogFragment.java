/*
 * Shows the terms page in a WebView inside an AlertDialog and logs a screen view each time the
 * dialog starts.
 */
package at.torlabex.mobile.dialogs;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.webkit.WebView;

import at.torlabex.mobile.R;
import at.torlabex.mobile.analytics.EventHelper;

public class AgbDialogFragment extends DialogFragment {


	private WebView web;
	private View rootView;

	public static AgbDialogFragment newInstance() {
		return new AgbDialogFragment();
	}

	@Override
	public void onStart() {
		super.onStart();
		EventHelper.screenStart("Agb");
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// The view is inflated and the URL requested before the builder runs, so rootView is set
		// by the time setView uses it.
		initUi();
		setListener();
		loadAgb();

		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setView(rootView)
						.setPositiveButton(getString(R.string.close), new DialogInterface.OnClickListener() {
							// Left empty because an AlertDialog button closes the dialog by itself
							// after its listener returns.
							@Override
							public void onClick(DialogInterface dialog, int id) {
							}
						});
		return builder.create();

	}

	@SuppressLint("InflateParams")
	private void initUi() {
		rootView = getActivity().getLayoutInflater().inflate(R.layout.dialog_web, null);
		web = (WebView) rootView.findViewById(R.id.web);
	}

	private void setListener() {

	}

	private void loadAgb() {
		web.loadUrl(getString(R.string.url_agb));
	}

}
