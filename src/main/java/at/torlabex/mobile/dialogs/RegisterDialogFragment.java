/*
 * Runs the e-mail registration dialog and, once the server accepts or already knows the address,
 * logs the user in with the same credentials. A click on the positive button validates both
 * fields, calls register and then chains into login, whose result decides between reporting
 * success, opening the resend-mail dialog as a child fragment, or showing a toast. The progress
 * dialog stays up from the register call until the login step ends. The listener is read through
 * getCallback, which falls back to the parent fragment when the field is null.
 */
package at.torlabex.mobile.dialogs;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.Html;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.Toast;

import at.torlabex.mobile.R;
import at.torlabex.mobile.analytics.EventHelper;
import at.torlabex.mobile.model.volley.LoginResponse;
import at.torlabex.mobile.model.volley.RegisterResponse;
import at.torlabex.mobile.util.App;
import at.torlabex.mobile.util.MD5;

import com.adjust.sdk.Adjust;
import com.andreabaccega.widget.FormEditText;
import com.android.volley.Response;
import com.android.volley.VolleyError;

@SuppressWarnings("FieldCanBeLocal")
public class RegisterDialogFragment extends DialogFragment implements View.OnFocusChangeListener {
	public static final String TAG = RegisterDialogFragment.class.getSimpleName();

	private View rootView;
	private RegisterDialogListener callback;

	private FormEditText fedtMail;
	private FormEditText fedtPassword;


	private boolean mailValid;
	private boolean passwordValid = false;
	private ProgressDialog loading;

	public RegisterDialogFragment() {
	}


	/**
	 * A fragment recreated by the system has lost the field set in newInstance, so the parent
	 * fragment is cast to the listener type and cached here.
	 */
	public RegisterDialogListener getCallback() {
		if (callback == null) {
			callback = (RegisterDialogListener) getParentFragment();
		}
		return callback;
	}

	public static RegisterDialogFragment newInstance(RegisterDialogListener callback, Bundle bundle) {
		RegisterDialogFragment fragment = new RegisterDialogFragment();
		// Not cancelable, so back presses and outside taps do nothing and only the two buttons can
		// close the dialog.
		fragment.setCancelable(false);
		fragment.setCallback(callback);
		fragment.setArguments(bundle);
		return fragment;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		rootView = getActivity().getLayoutInflater().inflate(R.layout.dialog_register, null);
		initUi();
		setListener();

		// Null listeners keep the builder from closing the dialog on click; onStart attaches the
		// real handlers.
		AlertDialog.Builder b = new AlertDialog.Builder(getActivity())
						.setTitle(getString(R.string.dialog_register_title))
						.setPositiveButton(getString(R.string.register), null)
						.setNegativeButton(getString(R.string.cancel), null)
						.setView(rootView);

		return b.create();
	}

	@Override
	public void onStart() {
		super.onStart();
		EventHelper.screenStart("Email-Registration");
		final AlertDialog d = (AlertDialog) getDialog();
		if (d != null) {
			Button positiveButton = d.getButton(Dialog.BUTTON_POSITIVE);

			positiveButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (areInputsValid()) {
						register();
					}
				}

			});

			Button negativeButton = d.getButton(Dialog.BUTTON_NEGATIVE);
			negativeButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					getCallback().onRegisterDialogCancel();
					dismiss();
				}
			});
		}
	}

	private void register() {
		String email = fedtMail.getText().toString();
		String password = fedtPassword.getText().toString();
		// login computes this value again from the fields rather than reusing this one.
		String md5Password = MD5.decode(password);

		InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(fedtMail.getWindowToken(), 0);
		showLoading(true);

		// register with email and password
		App.getInstance().getApiHelper().register(email, md5Password, new Response.Listener<RegisterResponse>() {
			@Override
			public void onResponse(RegisterResponse registerResponse) {
				if (registerResponse.isSuccessful()) {
					// registration successful
					EventHelper.event(R.string.usr_mgmt, R.string.registration_email, "");
					Adjust.trackEvent(getString(R.string.evt_adjust_account_verified));
					// The progress dialog is left showing; login hides it when its own request
					// ends.
					login();
				}
				else if (registerResponse.getStatusCode() == 802) {
					// user already exists
					EventHelper.event(R.string.usr_mgmt, R.string.registration_email, "");
					// Shows the info dialog and still tries to log in with the typed credentials,
					// so a matching password signs the existing user in.
					showRegistrationFailedDialog();
					login();
				}
				else {
					// error during registration
					Toast.makeText(getActivity(), getString(R.string.msg_error_registration_failed), Toast.LENGTH_SHORT).show();
					// Only a toast is shown and the progress dialog closed; this dialog stays open
					// and the listener is not told.
					showLoading(false);
				}
			}
		},	new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				showLoading(false);

				RegisterDialogListener cb = getCallback();
				if (cb != null) {
					cb.onRegisterDialogRegisterError();
				}

				Activity activity = getActivity();
				if (activity != null) {
					Toast.makeText(activity, getString(R.string.msg_error_registration_failed), Toast.LENGTH_SHORT).show();
				}
			}
		});
	}

	/**
	 * The OK handler calls dismiss on this fragment, not on the info dialog, which closes by
	 * itself as any AlertDialog button does.
	 */
	private void showRegistrationFailedDialog() {
		new AlertDialog.Builder(getActivity())
						.setTitle(getActivity().getString(R.string.msg_registration_user_exists_title))
						.setIcon(android.R.drawable.ic_dialog_info)
						.setMessage(Html.fromHtml(getActivity().getString(R.string.msg_registration_user_exists)))
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialogInterface, int i) {
								dismiss();
							}
						})
						.show();
	}

	/**
	 * Reads the fields again, so it relies on them still holding what register sent.
	 */
	private void login() {
		// login user after successful registration
		String email = fedtMail.getText().toString();
		String password = fedtPassword.getText().toString();
		String md5Password = MD5.decode(password);

		App.getInstance().getApiHelper().login(email, md5Password, new Response.Listener<LoginResponse>() {
			@Override
			public void onResponse(LoginResponse loginResponse) {
				// On success the listener is told and the dialog closes; a locked account instead
				// adds ResendEMailDialogFragment as a child with the typed e-mail, using
				// commitAllowingStateLoss so the commit does not throw if the response arrives
				// after the host saved its state.
				if (loginResponse.isSuccessful()) {
					// logged in after registration => success
					EventHelper.event(R.string.usr_mgmt, R.string.login_email, R.string.email_login_success);
					App.getInstance().handleLogin(loginResponse.getResult());

					getCallback().onRegisterDialogRegisterSuccessful();
					showLoading(false);
					dismiss();

				}
				else if (loginResponse.getStatusCode() == LoginResponse.STATUS_LOCKED_NOT_ACTIVATED) {
					// unverified account
					getChildFragmentManager()
									.beginTransaction()
									.add(ResendEMailDialogFragment.newInstance(email), ResendEMailDialogFragment.class.getSimpleName())
									.commitAllowingStateLoss();
					showLoading(false);
				}
				else {
					// unspecified response => error
					Toast.makeText(getActivity(), getString(R.string.register_login_failed), Toast.LENGTH_SHORT).show();
					// The dialog stays open here, although the registration step has already
					// returned.
					showLoading(false);
				}
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				// volley error => unable to connect
				Toast.makeText(getActivity(), getString(R.string.register_login_failed), Toast.LENGTH_SHORT).show();
				getCallback().onRegisterDialogRegisterError();
				showLoading(false);
			}
		});

	}

	private void initUi() {
		loading = App.getProgressDialog(getActivity(), getString(R.string.progress_registering));
		fedtMail = (FormEditText) rootView.findViewById(R.id.register_mail);
		fedtPassword = (FormEditText) rootView.findViewById(R.id.register_password);
	}

	private void setListener() {
		fedtMail.setOnFocusChangeListener(this);
		fedtPassword.setOnFocusChangeListener(this);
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

	private void setCallback(RegisterDialogListener callback) {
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
	 * Marks a field as soon as it loses focus; the stored flags are refreshed again on the button
	 * click.
	 */
	@Override
	public void onFocusChange(View v, boolean hasFocus) {
		if (!hasFocus) {
			switch (v.getId()) {
				case R.id.register_mail:
					mailValid = fedtMail.testValidity();
					break;
				case R.id.register_password:
					passwordValid = fedtPassword.testValidity();
					break;
			}
		}
	}


	/**
	 * There is no locked-account callback; that case is handled inside this fragment by the resend
	 * dialog.
	 */
	public interface RegisterDialogListener {
		void onRegisterDialogCancel();
		void onRegisterDialogRegisterError();
		void onRegisterDialogRegisterSuccessful();
	}
}
