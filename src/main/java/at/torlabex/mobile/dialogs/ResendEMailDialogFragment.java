/*
 * Asks a user whose account is not activated whether to resend the activation mail and, on
 * confirmation, calls the API helper with the e-mail stored in the fragment arguments. The
 * positive button handler is attached in onStart. Every response or error ends by dismissing this
 * dialog, after a success dialog or a toast may have been shown.
 */
package at.torlabex.mobile.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import at.torlabex.mobile.R;
import at.torlabex.mobile.analytics.EventHelper;
import at.torlabex.mobile.model.volley.ResendEmailResponse;
import at.torlabex.mobile.util.App;

import com.android.volley.Response;
import com.android.volley.VolleyError;

public class ResendEMailDialogFragment extends DialogFragment {
	public static final String TAG = ResendEMailDialogFragment.class.getSimpleName();
	public static final String ARG_EMAIL = "email";

	private ProgressDialog loading;



	public ResendEMailDialogFragment() {
	}


	/**
	 * The e-mail is kept in the arguments bundle, so it survives recreation of the fragment.
	 */
	public static ResendEMailDialogFragment newInstance(String email) {
		ResendEMailDialogFragment fragment = new ResendEMailDialogFragment();
		Bundle b = new Bundle();
		b.putString(ARG_EMAIL, email);
		fragment.setArguments(b);
		return fragment;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// initUi must run here, before the click handler attached in onStart shows the progress
		// dialog.
		initUi();

		// The positive button gets a null listener so a click keeps the dialog open until the
		// request answers; onStart attaches the handler.
		AlertDialog.Builder b = new AlertDialog.Builder(getActivity())
						.setTitle(getString(R.string.msg_account_unverified_title))
						.setMessage(getString(R.string.msg_account_unverified_wish_resend))
						.setPositiveButton(getString(R.string.action_resend), null)
						.setNegativeButton(getString(R.string.cancel), null);

		return b.create();
	}

	@Override
	public void onStart() {
		super.onStart();
		EventHelper.screenStart("Email-Resend");
		final AlertDialog d = (AlertDialog) getDialog();
		if (d != null) {
			Button positiveButton = d.getButton(Dialog.BUTTON_POSITIVE);
			positiveButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					loading.show();
					App.getInstance().getApiHelper().resendEmail(getArguments().getString(ARG_EMAIL), new Response.Listener<ResendEmailResponse>() {
						@Override
						public void onResponse(ResendEmailResponse response) {
							if (loading != null && loading.isShowing()) {
								loading.hide();
							}
							// Status 403 shows a failure toast; any other unsuccessful status
							// closes the dialog with no message.
							if (response.isSuccessful()) {
								new AlertDialog.Builder(getActivity())
												.setTitle(R.string.resend_email_successful_title)
												.setMessage(R.string.resend_email_successful)
												.setPositiveButton(R.string.close, null)
												.show();
							}
							else if (response.getStatusCode() == 403) {
								Toast.makeText(getActivity(), R.string.resend_email_failed, Toast.LENGTH_SHORT).show();
							}
							dismiss();
						}
					}, new Response.ErrorListener() {
						@Override
						public void onErrorResponse(VolleyError error) {
							Toast.makeText(getActivity(), getString(R.string.resend_email_failed_re_login), Toast.LENGTH_SHORT).show();
							if (loading != null && loading.isShowing()) {
								loading.hide();
							}
							dismiss();
						}
					});
				}

			});
		}
	}


	private void initUi() {
		loading = App.getProgressDialog(getActivity(), getString(R.string.progress_resending_email));
	}

}
