/*
 * Login page of the tutorial, offering Facebook sign-in, mail login, mail registration and the
 * terms page. Facebook sign-in and mail registration stay blocked until the terms checkbox is
 * ticked; until then a hint toast is shown. A Facebook login result arrives through
 * onActivityResult and the CallbackManager, and its access token goes to the API's social login.
 * On a successful response the user is stored in App, the progress dialog is closed and
 * TutorialHelper picks the next page.
 */
package at.torlabex.mobile.fragments.tutorial;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;
import android.widget.Toast;

import at.torlabex.mobile.R;
import at.torlabex.mobile.analytics.EventHelper;
import at.torlabex.mobile.api.ApiHelper;
import at.torlabex.mobile.fragments.tutorial.login.TutorialAGBFragment;
import at.torlabex.mobile.fragments.tutorial.login.TutorialLoginMailFragment;
import at.torlabex.mobile.fragments.tutorial.login.TutorialRegisterMailFragment;
import at.torlabex.mobile.model.volley.LoginResponse;
import at.torlabex.mobile.util.App;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.login.LoginResult;
import com.facebook.login.widget.LoginButton;

public class TutorialLoginFragment extends TutorialLoginBaseFragment implements View.OnClickListener, FacebookCallback<LoginResult> {
    private static final String TAG = "TutorialLoginFragment";

    /**
     * Back stack name used for the mail login, registration and terms pages opened from here.
     */
    public static final String TAG_LOGIN = "login";
    /**
     * Created in onCreateView and needed by onActivityResult, which forwards Facebook login
     * results into it.
     */
    private CallbackManager callbackManager;
    private CheckBox cbAgb;
    /**
     * The current hint toast, kept so that a new hint cancels the one still showing instead of
     * queuing behind it.
     */
    private Toast t;

    /**
     * Non-null exactly while the login progress dialog is showing; showLoading keeps this in step.
     */
    private ProgressDialog progress;

    public TutorialLoginFragment() {
        super(R.layout.fragment_tutorial_login, TutorialFragment.NO_ID);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Lets the Facebook SDK route the result to onSuccess, onCancel or onError.
        callbackManager.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EventHelper.screenStart("Login-Screen");
        // Drops any existing Facebook session each time this page is created.
        App.getInstance().logoutFromFacebook();

    }

    /**
     * Sends the token to the API's social login. An unsuccessful response and a network error both
     * only close the progress dialog, leaving the user on this page.
     */
    private void login(String accessToken, ApiHelper.Service service) {
        App.getInstance().getApiHelper().socialLogin(accessToken, service, new Response.Listener<LoginResponse>() {
            @Override
            public void onResponse(LoginResponse loginResponse) {
                if (loginResponse.isSuccessful()) {
                    // The user is stored before the next page is chosen, because TutorialHelper
                    // reads the logged-in user to choose between the redeem page and the welcome
                    // page.
                    App.getInstance().handleLogin(loginResponse.getResult());
                    showLoading(false);
                    TutorialHelper.showNextFragmentAfterLogin(getTutorialActivity());
                } else {
                    TutorialLoginFragment.this.showLoading(false);

                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                showLoading(false);
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View root = super.onCreateView(inflater, container, savedInstanceState);

        // Must exist before registerCallback below uses it.
        callbackManager = CallbackManager.Factory.create();
        final LoginButton mFacebookSignIn = (LoginButton) root
                .findViewById(R.id.facebookSignIn);
        mFacebookSignIn.setReadPermissions("email");
        // The SDK starts its login from this fragment, so the result comes back to this fragment's
        // onActivityResult.
        mFacebookSignIn.setFragment(this);

        // The Facebook login only starts once the terms have been accepted
        mFacebookSignIn.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                boolean ret;
                // With the box ticked, the button handles the touch as usual. Otherwise the touch
                // is consumed by returning true, so no click and no login follow.
                if (cbAgb.isChecked()) {
                    ret = v.onTouchEvent(event);
                } else {
                    if (t != null) {
                        t.cancel();
                    }
                    t = Toast.makeText(getActivity(),
                            R.string.tutorial_login_agb_hint, Toast.LENGTH_SHORT);
                    t.show();
                    ret = true;
                }
                return ret;
            }
        });
        // Successful Facebook logins arrive in onSuccess.
        mFacebookSignIn.registerCallback(callbackManager, this);


        // onClick shows the progress dialog and logs the analytics event for this button.
        mFacebookSignIn.setOnClickListener(this);


        // Enlarges the Facebook icon by 1.45. For example, a 24 px icon gets 34 by 34 bounds,
        // because the int cast drops the fraction of 34.8.
        float fbIconScale = 1.45F;
        Drawable drawable = getResources().getDrawable(com.facebook.R.drawable.com_facebook_button_icon);
        drawable.setBounds(0, 0, (int) (drawable.getIntrinsicWidth() * fbIconScale),
                (int) (drawable.getIntrinsicHeight() * fbIconScale));
        mFacebookSignIn.setCompoundDrawables(drawable, null, null, null);
        mFacebookSignIn.setCompoundDrawablePadding(getResources().getDimensionPixelSize(R.dimen.abc_control_padding_material));
        mFacebookSignIn.setPadding(getResources().getDimensionPixelSize(R.dimen.activity_horizontal_margin), getResources().getDimensionPixelSize(R.dimen.small_margin), 0, getResources().getDimensionPixelSize(R.dimen.abc_control_inset_material));

        // cbAgb is looked up after the touch listener was attached; this is enough because the
        // listener reads it only on a later touch.
        cbAgb = (CheckBox) root.findViewById(R.id.cbAgb);

        TextView tvLoginMail = (TextView) root.findViewById(R.id.tvLoginMail);
        tvLoginMail.setOnClickListener(this);
        // Html.fromHtml renders the markup held in the string resource.
        tvLoginMail.setText(Html.fromHtml(getString(R.string.tutorial_login_mail)));

        TextView tvAgb = (TextView) root.findViewById(R.id.tvAgb);
        tvAgb.setText(Html.fromHtml(getString(R.string.tutorial_login_agb)));
        tvAgb.setOnClickListener(this);


        final Button btnRegisterMail = (Button) root.findViewById(R.id.btnRegisterMail);
        btnRegisterMail.setText(Html.fromHtml(getString(R.string.action_register)));
        btnRegisterMail.setOnClickListener(this);
        return root;
    }

    @Override
    public void action() {
    }

    /**
     * Shows or closes the progress dialog and returns whether anything changed. A second show
     * while one is open, or a hide with none open, does nothing and returns false. The dialog is
     * indeterminate and not cancelable, so only showLoading(false) closes it.
     */
    private boolean showLoading(boolean show) {
        boolean ret;
        if (show && progress == null) {
            progress = ProgressDialog.show(getActivity(), null, getText(R.string.login_progress), true, false);
            ret = true;
        } else if (!show && progress != null) {
            progress.dismiss();
            progress = null;
            ret = true;
        } else {
            ret = false;
        }
        return ret;
    }

    @Override
    public boolean onBackPressed() {
        // Returns true instead of the base default of false.
        return true;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tvLoginMail:
                EventHelper.event(R.string.event_category_login, R.string.a_action_login_mail, "");
                getTutorialActivity().doTransition(new TutorialLoginMailFragment(), TAG_LOGIN);
                break;
            case R.id.btnRegisterMail:
                // Registration, like Facebook sign-in, needs the terms box ticked; otherwise the
                // hint toast replaces any hint still showing.
                if (!cbAgb.isChecked()) {
                    if (t != null) {
                        t.cancel();
                    }
                    t = Toast.makeText(getActivity(),
                            R.string.tutorial_login_agb_hint, Toast.LENGTH_SHORT);
                    t.show();
                } else {
                    EventHelper.event(R.string.event_category_login, R.string.event_action_register, "");
                    getTutorialActivity().doTransition(new TutorialRegisterMailFragment(), TAG_LOGIN);
                }
                break;
            case R.id.tvAgb:
                EventHelper.event(R.string.event_category_information, R.string.event_action_agb, "");
                getTutorialActivity().doTransition(new TutorialAGBFragment(), TAG_LOGIN);
                break;
            // The dialog stays up until the response or error listener in login closes it.
            case R.id.facebookSignIn:
                showLoading(true);
                EventHelper.event(R.string.event_category_login, R.string.a_action_login_facebook, R.string.event_label_facebook);
                break;
        }
    }

    @Override
    public void onSuccess(LoginResult loginResult) {
        // Only the token string reaches the API, tagged as the facebook service.
        login(loginResult.getAccessToken().getToken(), ApiHelper.Service.facebook);
    }

    @Override
    public void onCancel() {
    }


    @Override
    public void onError(FacebookException e) {
    }

}
