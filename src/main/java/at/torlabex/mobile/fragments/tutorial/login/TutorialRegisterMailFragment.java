/*
 * Registers an account with a typed mail and password, then offers a login with the same data from
 * a follow-up page. register() validates the fields and calls the API helper with the mail and the
 * MD5.decode result of the password. A successful answer or status 802 opens a RegisteredFragment,
 * which keeps both values in its arguments and has this page as its target. That page's action
 * calls login() here, which runs LoginHelper with this page as the callback, and onSuccess or
 * onError decide what follows. The two pages therefore share the work through the target link.
 */
package at.torlabex.mobile.fragments.tutorial.login;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;
import android.widget.Toast;

import at.torlabex.mobile.R;
import at.torlabex.mobile.analytics.EventHelper;
import at.torlabex.mobile.fragments.tutorial.TutorialHelper;
import at.torlabex.mobile.fragments.tutorial.TutorialInformationFragment;
import at.torlabex.mobile.fragments.tutorial.TutorialLoginBaseFragment;
import at.torlabex.mobile.model.volley.RegisterResponse;
import at.torlabex.mobile.util.App;
import at.torlabex.mobile.util.LoginHelper;
import at.torlabex.mobile.util.MD5;

import com.adjust.sdk.Adjust;
import com.andreabaccega.widget.FormEditText;
import com.android.volley.Response;
import com.android.volley.VolleyError;

public class TutorialRegisterMailFragment extends TutorialLoginBaseFragment implements LoginHelper.Callback {
    private static final String TAG = "TutorialRegisterMailFragment";

    private FormEditText etMail;
    private FormEditText etPassword;

    private ProgressDialog progress;
    /**
     * Mail of the login started from the follow-up page. onSuccess reads it here because etMail
     * may be null once the view is gone.
     */
    private String loginEmail;

    public TutorialRegisterMailFragment() {
        super(R.layout.fragment_tutorial_register_mail, R.string.tutorial_title_login_register);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = super.onCreateView(inflater, container, savedInstanceState);

        etMail = (FormEditText) root.findViewById(R.id.etMail);

        etPassword = (FormEditText) root.findViewById(R.id.etPassword);
        // Only the password field submits from the keyboard, on Go, Send or Done.
        etPassword.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_GO ||
                        actionId == EditorInfo.IME_ACTION_SEND ||
                        actionId == EditorInfo.IME_ACTION_DONE) {
                    action();
                    return true;
                }
                return false;
            }
        });

        return root;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        EventHelper.screenStart("Email-Registration");
    }

    @Override
    public void action() {
        if (areInputsValid()) {
            register();
        }
    }

    private void register() {
        // A false result means a dialog, and so a request, is already open, and the tap is
        // dropped.
        if (showLoading(true)) {
            // These are final because both callbacks below hand them to the follow-up page.
            final String email = etMail.getText().toString();
            final String md5Password = MD5.decode(etPassword.getText().toString());

            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(etMail.getWindowToken(), 0);

            App.getInstance().getApiHelper().register(email, md5Password, new Response.Listener<RegisterResponse>() {
                @Override
                public void onResponse(RegisterResponse registerResponse) {
                    if (getActivity() != null) {
                        // Success and status 802 both open a RegisteredFragment. They differ only
                        // in the title and text resources and in the Adjust event, which only
                        // success sends. The dialog is closed just before the transition.
                        if (registerResponse.isSuccessful()) {
                            EventHelper.event(R.string.analytics_cat_user, R.string.analytics_action_signup, "");
                            Adjust.trackEvent(getString(R.string.adjust_signup));
                            TutorialInformationFragment fragment = new RegisteredFragment(TutorialRegisterMailFragment.this, R.string.tutorial_title_login_register_successful, R.string.tutorial_signup_message_mail_sent, email, md5Password);
                            showLoading(false);
                            getTutorialActivity().doTransition(fragment, "login");
                        } else if (registerResponse.getStatusCode() == 802) {
                            EventHelper.event(R.string.analytics_cat_user, R.string.analytics_action_signup, "");
                            TutorialInformationFragment fragment = new RegisteredFragment(TutorialRegisterMailFragment.this, R.string.tutorial_title_login_register_duplicate_mail, R.string.tutorial_signup_message_mail_already_sent, email, md5Password);
                            showLoading(false);
                            getTutorialActivity().doTransition(fragment, "login");
                        } else {
                            Toast.makeText(getActivity(), getString(R.string.tutorial_login_register_mail_error), Toast.LENGTH_SHORT).show();
                            showLoading(false);
                        }
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    // Unlike the success path, the dialog is closed before the activity check.
                    showLoading(false);
                    if (getActivity() != null) {
                        Toast.makeText(getActivity(), getString(R.string.tutorial_login_register_mail_error), Toast.LENGTH_SHORT).show();
                    }
                }
            });
        }
    }

    /**
     * Returns true only on a change: opening a dialog when none exists, or dismissing the open one
     * and clearing the field. A repeated show returns false, which register uses as a guard.
     */
    private boolean showLoading(boolean show) {
        if (show && progress == null) {
            progress = ProgressDialog.show(getActivity(), null, getText(R.string.tutorial_signup_progress));
            return true;
        } else if (!show && progress != null) {
            progress.dismiss();
            progress = null;
            return true;
        }
        return false;
    }

    @Override
    public boolean onBackPressed() {
        return getTutorialActivity().popBackStack("login");
    }

    /**
     * Called by RegisteredFragment with the stored mail and the already transformed password, so
     * the password is passed on unchanged. Unlike in register, the result of showLoading is
     * ignored here, so an open dialog does not stop the login.
     */
    private void login(String email, String password) {
        showLoading(true);
        loginEmail = email;

        // After a recreation this page is only on the back stack and has no views.
        if (etMail != null) {
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(etMail.getWindowToken(), 0);
        }

        LoginHelper.login(email, password, TutorialRegisterMailFragment.this);
    }

    private boolean areInputsValid() {
        return etMail.testValidity() && etPassword.testValidity();
    }

    /**
     * With emailSent true, an analytics event is sent and TutorialHelper picks the next page. With
     * false, the resend page opens for the mail kept in loginEmail.
     */
    @Override
    public void onSuccess(boolean emailSent) {
        showLoading(false);
        if (getActivity() != null) {
            if (emailSent) {
                EventHelper.event(R.string.analytics_cat_user, R.string.analytics_action_login, R.string.analytics_label_login_email);

                TutorialHelper.showNextFragmentAfterLogin(getTutorialActivity(), "login");
            } else {
                TutorialResendMailInformationFragment fragment = TutorialResendMailInformationFragment.newInstance(loginEmail);
                getTutorialActivity().doTransition(fragment, "login");
            }
        }
    }

    /**
     * Every error, null or not, gives the same toast on this page.
     */
    @Override
    public void onError(VolleyError error) {
        showLoading(false);
        Context context = getActivity();
        if (context != null) {
            Toast.makeText(context, getString(R.string.tutorial_login_error), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * The page after a registration (mail sent, or mail already known); its action logs in with
     * the registered mail and password through the registration page, its target. A named class
     * with an empty constructor and its data in the arguments, so the FragmentManager can
     * re-create it.
     */
    public static class RegisteredFragment extends TutorialInformationFragment {
        /**
         * The values are stored under these keys in the arguments bundle, so they survive a
         * re-creation of the page.
         */
        private static final String ARG_EMAIL = "arg_email";
        private static final String ARG_PASSWORD = "arg_password";

        public RegisteredFragment() {
            // Used on restore, where the saved arguments replace these.
            super(R.string.tutorial_register_done_button, 0, 0);
        }

        public RegisteredFragment(TutorialRegisterMailFragment register, int titleId, int textId, String email, String md5Password) {
            super(R.string.tutorial_register_done_button, titleId, textId);
            // The fragment manager keeps the target, which lets action find this page's instance
            // again after a re-creation.
            setTargetFragment(register, 0);
            getArguments().putString(ARG_EMAIL, email);
            getArguments().putString(ARG_PASSWORD, md5Password);
        }

        /**
         * Casts the target back to the registration page and runs the login there, so its
         * callbacks and dialog belong to that page.
         */
        @Override
        public void action() {
            ((TutorialRegisterMailFragment) getTargetFragment()).login(getArguments().getString(ARG_EMAIL), getArguments().getString(ARG_PASSWORD));
        }

        @Override
        public State getState() {
            return State.LOGIN;
        }

        /**
         * Returns true without navigating, so the back key does nothing on this page.
         */
        @Override
        public boolean onBackPressed() {
            return true;
        }
    }
}
