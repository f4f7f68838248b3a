/*
 * Runs the e-mail and password login dialog: it validates both fields, sends the credentials to
 * the API helper and reports each outcome to a host listener. The buttons get their real click
 * handlers in onStart, after the AlertDialog exists, so failed validation or a failed login leaves
 * the dialog open. On success the result goes to App.handleLogin before the listener is told and
 * the dialog closes. A locked, not activated account is passed back to the listener together with
 * the typed e-mail.
 */
package at.torlabex.mobile.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.TextView;

import at.torlabex.mobile.R;
import at.torlabex.mobile.analytics.EventHelper;
import at.torlabex.mobile.model.volley.LoginResponse;
import at.torlabex.mobile.util.App;
import at.torlabex.mobile.util.MD5;

import com.andreabaccega.widget.FormEditText;
import com.android.volley.Response;
import com.android.volley.VolleyError;

public class LoginUsrPwdDialogFragment extends DialogFragment implements View.OnFocusChangeListener {
	public static final String TAG = LoginUsrPwdDialogFragment.class.getSimpleName();

	private View rootView;
	private LoginUsrPwdDialogListener callback;

	private FormEditText fedtMail;
	private FormEditText fedtPassword;
	private TextView txtForgottenPassword;


	private boolean mailValid;
	private boolean passwordValid = false;
	private ProgressDialog loading;

	public static LoginUsrPwdDialogFragment newInstance(LoginUsrPwdDialogListener callback, Bundle bundle) {
		LoginUsrPwdDialogFragment fragment = new LoginUsrPwdDialogFragment();
		fragment.setCallback(callback);
		fragment.setArguments(bundle);
		return fragment;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// A dialog recreated by the system has lost its callback; the host fragment that added it is the listener.
		if (callback == null) {
			callback = (LoginUsrPwdDialogListener) getParentFragment();
		}
		rootView = getActivity().getLayoutInflater().inflate(R.layout.dialog_login_usr_pwd, null);
		initUi();
		setListener();

		// Both buttons get null listeners here so that onStart can attach its own; a listener set
		// through the builder would close the dialog on every click, even with invalid input.
		AlertDialog.Builder b = new AlertDialog.Builder(getActivity())
						.setTitle(getString(R.string.dialog_login_usr_pwd_title))
						.setPositiveButton(getString(R.string.login), null)
						.setNegativeButton(getString(R.string.cancel), null)
						.setView(rootView);

		return b.create();
	}

	@Override
	public void onStart() {
		super.onStart();
		EventHelper.screenStart("Email-Login");
		final AlertDialog d = (AlertDialog) getDialog();
		if (d != null) {
			// getButton returns the buttons only once the dialog has been shown, which
			// super.onStart has done by this point.
			Button positiveButton = d.getButton(Dialog.BUTTON_POSITIVE);

			positiveButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (areInputsValid()) {
						login();
					}
				}

			});

			Button negativeButton = d.getButton(Dialog.BUTTON_NEGATIVE);
			negativeButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					callback.onLoginUsrPwdDialogCancel();
					dismiss();
				}
			});
		}
	}

	private void login() {
		String email = fedtMail.getText().toString();
		String password = fedtPassword.getText().toString();
		// Only the value returned by MD5.decode, not the typed password, is passed to the API
		// helper.
		String md5Password = MD5.decode(password);

		InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(fedtMail.getWindowToken(), 0);
		showLoading(true);

		App.getInstance().getApiHelper().login(email, md5Password, new Response.Listener<LoginResponse>() {
			@Override
			public void onResponse(LoginResponse loginResponse) {
				if (loginResponse.isSuccessful()) {
					EventHelper.event(R.string.usr_mgmt, R.string.login_email, R.string.email_login_success);
					App.getInstance().handleLogin(loginResponse.getResult());
					callback.onLoginUsrPwdDialogLoginSuccessful();
					dismiss();
				}
				else if (loginResponse.getStatusCode() == LoginResponse.STATUS_LOCKED_NOT_ACTIVATED) {
					// For a locked, not activated account the dialog stays open and the listener
					// receives the typed e-mail.
					showLoading(false);
					callback.onLoginUsrPwdDialogLocked(email);
				}
				else {
					// Any other unsuccessful status marks the mail field with an error and focuses
					// it, leaving the dialog open for another try.
					fedtMail.setError(getString(R.string.msg_error_login_failed));
					fedtMail.requestFocus();
					callback.onLoginUsrPwdDialogError();
				}
				showLoading(false);
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				// A network or server error marks no field; only the listener is told and the
				// progress dialog closed.
				callback.onLoginUsrPwdDialogError();
				showLoading(false);
			}
		});

	}

	private void initUi() {
		// The progress dialog is created once per onCreateDialog and reused for every login
		// attempt.
		loading = App.getProgressDialog(getActivity(), getString(R.string.logging_in));
		fedtMail = (FormEditText) rootView.findViewById(R.id.fedtMail);
		fedtPassword = (FormEditText) rootView.findViewById(R.id.fedtPassword);
		txtForgottenPassword = (TextView) rootView.findViewById(R.id.txtForgottenPassword);
	}

	private void setListener() {
		fedtMail.setOnFocusChangeListener(this);
		fedtPassword.setOnFocusChangeListener(this);

		txtForgottenPassword.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				callback.onLoginUsrPwdDialogResetPassword();
			}
		});
	}

	/**
	 * Both fields are tested even when the first fails, so each can show its own error message.
	 */
	private boolean areInputsValid() {
		// test all FormEditText when the button is clicked
		mailValid = fedtMail.testValidity();
		passwordValid = fedtPassword.testValidity();
		return mailValid && passwordValid;
	}

	private void setCallback(LoginUsrPwdDialogListener callback) {
		this.callback = callback;
	}

	private void showLoading(boolean show) {
		if (loading != null) {
			if (show) {
				loading.show();
			} else {
				loading.dismiss();
			}
		}
	}

	/**
	 * Validates a field as soon as it loses focus, so errors appear before the login button is
	 * pressed; the stored flags are overwritten again on click.
	 */
	@Override
	public void onFocusChange(View v, boolean hasFocus) {
		if (!hasFocus) {
			switch (v.getId()) {
				case R.id.fedtMail:
					mailValid = fedtMail.testValidity();
					break;
				case R.id.fedtPassword:
					passwordValid = fedtPassword.testValidity();
					break;
			}
		}
	}


	/**
	 * Implemented by the host; when no callback was set, the parent fragment is cast to this type.
	 */
	public interface LoginUsrPwdDialogListener {
		void onLoginUsrPwdDialogCancel();
		void onLoginUsrPwdDialogError();
		void onLoginUsrPwdDialogLoginSuccessful();

		void onLoginUsrPwdDialogLocked(String email);
		void onLoginUsrPwdDialogResetPassword();
	}
}
