/*
 * Shows a login choice screen whose result tells the caller what to do next: register by email,
 * log in with user and password, or continue as a user already logged in through Facebook. Every
 * result Intent carries the coupon uid given at start, and the result is RESULT_CANCELED until a
 * choice is made. Email registration and Facebook login are blocked until the terms checkbox is
 * ticked. A Facebook login goes from the LoginButton through the CallbackManager into onSuccess,
 * then to login, which exchanges the token with the api.
 */
package at.torlabex.mobile;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Html;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;
import android.widget.Toast;

import at.torlabex.mobile.analytics.EventHelper;
import at.torlabex.mobile.api.ApiHelper;
import at.torlabex.mobile.base.BaseActivity;
import at.torlabex.mobile.dialogs.AgbDialogFragment;
import at.torlabex.mobile.model.volley.LoginResponse;
import at.torlabex.mobile.util.App;

import com.adjust.sdk.Adjust;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.login.LoginResult;
import com.facebook.login.widget.LoginButton;

public class LoginDialogActivity extends BaseActivity implements View.OnClickListener, FacebookCallback<LoginResult> {

	public static final String TAG = LoginDialogActivity.class.getSimpleName();
	/**
	 * Holds the last hint toast. It is cancelled before a new one is shown, so repeated taps
	 * replace it rather than queue more.
	 */
	private Toast t;

	private CheckBox cbAgb;

	private CallbackManager callbackManager;
	private LoginButton mFacebookSignIn;
	private ProgressDialog loading;

	public static final String EXTRA_SHOW_DIALOG_REGISTER = "extra_show_dialog_register";
	public static final String EXTRA_SHOW_DIALOG_USER_PWD = "extra_show_dialog_user_pwd";
	public static final String EXTRA_FORWARD_USER = "extra_forward_user";

	public static final String EXTRA_NORMAL_LOGIN = "extra_normal_login";

	/**
	 * Optional coupon uid. When it is absent, the title switches to the register explanation and
	 * results carry null.
	 */
	public static final String ARG_COUPON_UID = "arg_coupon_uid";
	private String couponUid;

	public static Intent newInstance(Context context) {
		return new Intent(context, LoginDialogActivity.class);
	}

	public static Intent newInstance(Context context, String arg_coupon_uid) {
		Intent i = LoginDialogActivity.newInstance(context);
		i.putExtra(ARG_COUPON_UID, arg_coupon_uid);
		return i;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_login);
		// Ends any earlier Facebook session so each visit starts a fresh Facebook login.
		App.getInstance().logoutFromFacebook();

		if (getIntent().getExtras() != null) {
			couponUid = getIntent().getExtras().getString(ARG_COUPON_UID, null);
		}

		if (couponUid == null) {
			TextView tvLoginTitle = (TextView) findViewById(R.id.activity_login_title);
			tvLoginTitle.setText(R.string.drawer_header_account_explain_register);
		}

		cbAgb = (CheckBox) findViewById(R.id.dialog_login_cb_agb);
		Button btnRegisterMail = (Button) findViewById(R.id.activity_login_email);
		btnRegisterMail.setText(Html.fromHtml(getString(R.string.drawer_header_account_register)));
		TextView txtLogin = (TextView) findViewById(R.id.activity_login_user_pass);
		txtLogin.setText(Html.fromHtml(getString(R.string.drawer_header_account_login)));
		TextView txtAgb = (TextView) findViewById(R.id.drawer_header_account_register_agb_text);
		txtAgb.setText(Html.fromHtml(getString(R.string.drawer_header_register_agb_tos)));

		btnRegisterMail.setOnClickListener(this);
		txtLogin.setOnClickListener(this);
		txtAgb.setOnClickListener(this);

		FacebookSdk.sdkInitialize(getApplicationContext());
		callbackManager = CallbackManager.Factory.create();

		mFacebookSignIn = (LoginButton) findViewById(R.id.activity_login_facebook_sign_in);
		mFacebookSignIn.setReadPermissions("email");
		// While the checkbox is unticked, the touch is consumed without reaching the button, so no
		// Facebook login starts and a hint is shown. Once ticked, the button handles the event
		// itself.
		mFacebookSignIn.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				boolean handled = true;
				if (cbAgb.isChecked()) {
					handled = mFacebookSignIn.onTouchEvent(event);
				} else {
					if (t != null) {
						t.cancel();
					}
					t = Toast.makeText(LoginDialogActivity.this, R.string.drawer_header_register_require_agb, Toast.LENGTH_SHORT);
					t.show();
				}
				return handled;
			}
		});
		mFacebookSignIn.setOnClickListener(this);
		mFacebookSignIn.registerCallback(callbackManager, this);

		// Created once here; showLoading only shows and hides it.
		loading = App.getProgressDialog(LoginDialogActivity.this, getString(R.string.dialog_login_loading));

		// Sets the default result for back or any exit without a choice: RESULT_CANCELED, still
		// carrying the coupon uid.
		Intent data = new Intent();
		data.putExtra(ARG_COUPON_UID, couponUid);
		setResult(RESULT_CANCELED, data);
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		// The Facebook icon is enlarged by 1.45 with truncation, e.g. a 24 px intrinsic width
		// becomes 34 px (24 × 1.45 = 34.8).
		float fbIconScale = 1.45F;
		Drawable drawable = getResources().getDrawable(com.facebook.R.drawable.com_facebook_button_icon);
		drawable.setBounds(0, 0, (int) (drawable.getIntrinsicWidth() * fbIconScale), (int) (drawable.getIntrinsicHeight() * fbIconScale));
		mFacebookSignIn.setCompoundDrawables(drawable, null, null, null);
		mFacebookSignIn.setCompoundDrawablePadding(getResources().getDimensionPixelSize(R.dimen.login_fb_padding_left_icon));
		mFacebookSignIn.setPadding(getResources().getDimensionPixelSize(R.dimen.login_fb_padding_left), getResources().getDimensionPixelSize(R.dimen.login_fb_padding_top), 0,
				getResources().getDimensionPixelSize(R.dimen.login_fb_padding_bottom));
	}

	@Override
	protected void onResume() {
		super.onResume();
		Adjust.onResume(this);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Needed so the Facebook SDK delivers its login result to onSuccess, onCancel or onError.
		callbackManager.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onPause() {
		super.onPause();
		Adjust.onPause();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();

		// For the Facebook button this only records the try event.
		if (id == R.id.activity_login_facebook_sign_in) {
			EventHelper.event(R.string.analytics_login, R.string.analytics_login_facebook, R.string.analytics_login_try);
		} else if (id == R.id.activity_login_email) {
			if (!cbAgb.isChecked()) {
				if (t != null) {
					t.cancel();
				}
				t = Toast.makeText(LoginDialogActivity.this, R.string.drawer_header_register_require_agb, Toast.LENGTH_SHORT);
				t.show();
			} else {
				EventHelper.event(R.string.analytics_login, R.string.analytics_login_registration, "");
				Intent iRegister = new Intent();
				iRegister.putExtra(EXTRA_SHOW_DIALOG_REGISTER, true);
				iRegister.putExtra(ARG_COUPON_UID, couponUid);
				setResult(RESULT_OK, iRegister);
				finish();
			}
		} else if (id == R.id.activity_login_user_pass) {
			EventHelper.event(R.string.analytics_login, R.string.analytics_login_email, "");
			Intent iUsrPwd = new Intent();
			iUsrPwd.putExtra(EXTRA_SHOW_DIALOG_USER_PWD, true);
			iUsrPwd.putExtra(ARG_COUPON_UID, couponUid);
			setResult(RESULT_OK, iUsrPwd);
			finish();
		} else if (id == R.id.drawer_header_account_register_agb_text) {
			EventHelper.event(R.string.analytics_register, R.string.analytics_nav_agb, "");
			showAgbDialog();
		}
	}

	/**
	 * Shows an instance of AgbDialogFragment.
	 */
	private void showAgbDialog() {
		AgbDialogFragment agbDialog = AgbDialogFragment.newInstance();
		agbDialog.show(getSupportFragmentManager(), AgbDialogFragment.class.getSimpleName());
	}

	private void login(String token, ApiHelper.Service service) {
		showLoading(true);
		// socialLogin calls back with either a response or a Volley error, and both paths hide the
		// loading dialog.
		App.getInstance().getApiHelper().socialLogin(token, service, new Response.Listener<LoginResponse>() {

			@Override
			public void onResponse(final LoginResponse loginResponse) {
				// Only a successful response stores the login, sets RESULT_OK with the forward
				// flag and closes the screen. A failed one shows the error and logs out of
				// Facebook, leaving the screen open for another try.
				if (loginResponse.isSuccessful()) {
					App.getInstance().handleLogin(loginResponse.getResult());
					Intent iForward = new Intent();
					iForward.putExtra(EXTRA_FORWARD_USER, true);
					iForward.putExtra(ARG_COUPON_UID, couponUid);
					setResult(RESULT_OK, iForward);
					showLoading(false);
					finish();
				} else {
					Toast.makeText(LoginDialogActivity.this, getString(R.string.login_error_failed) + ": " + loginResponse.getError(), Toast.LENGTH_SHORT).show();
					showLoading(false);
					App.getInstance().logoutFromFacebook();
				}
			}
		}, new Response.ErrorListener() {

			@Override
			public void onErrorResponse(VolleyError error) {
				// Shows the HTTP status code when the server answered, otherwise only the generic
				// failure text.
				if (error.networkResponse != null) {
					Toast.makeText(LoginDialogActivity.this, getString(R.string.login_error_failed) + ": " + error.networkResponse.statusCode, Toast.LENGTH_SHORT)
							.show();
				} else {
					Toast.makeText(LoginDialogActivity.this, getString(R.string.login_error_failed), Toast.LENGTH_SHORT).show();
				}
				showLoading(false);
				App.getInstance().logoutFromFacebook();
			}
		});
	}

	private void showLoading(boolean b) {
		if (loading != null) {
			if (b) {
				loading.show();
			} else if (loading.isShowing()) {
				// An IllegalArgumentException from dismiss is swallowed so it cannot crash the
				// response callback.
				try {
					loading.dismiss();
				} catch (IllegalArgumentException e) {
					// ignore
				}
			}
		}
	}

	@Override
	public void onSuccess(LoginResult loginResult) {
		// Sends the Facebook access token to the api as a login through the facebook service.
		login(loginResult.getAccessToken().getToken(), ApiHelper.Service.facebook);
	}

	/**
	 * Cancel and error leave the screen open and the result unchanged.
	 */
	@Override
	public void onCancel() {

	}

	@Override
	public void onError(FacebookException exception) {

	}
}
