/*
 * Logs in with a typed mail address and password through LoginHelper, with this page as the
 * callback. action() validates both fields. login() then opens a progress dialog, hides the
 * keyboard and passes on the mail and the MD5.decode result of the password. onSuccess and onError
 * close the dialog and pick the next page or show an error. While this page is resumed, the
 * activity's shared link opens the forgot-password page, prefilled with the current mail.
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
import at.torlabex.mobile.fragments.tutorial.TutorialLoginBaseFragment;
import at.torlabex.mobile.util.LoginHelper;
import at.torlabex.mobile.util.MD5;

import com.andreabaccega.widget.FormEditText;
import com.android.volley.VolleyError;

public class TutorialLoginMailFragment extends TutorialLoginBaseFragment implements LoginHelper.Callback {
    private static final String TAG = "TutorialLoginMailFragment";
    private ProgressDialog progress;

    private FormEditText etMail;
    private FormEditText etPassword;

    public TutorialLoginMailFragment() {
        super(R.layout.fragment_tutorial_login_mail, R.string.tutorial_title_login_mail);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = super.onCreateView(inflater, container, savedInstanceState);

        etMail = (FormEditText) root.findViewById(R.id.etMail);
        etPassword = (FormEditText) root.findViewById(R.id.etPassword);

        // Only the password field submits from the keyboard, on Go, Send or Done; the mail field
        // keeps its default action.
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

        EventHelper.screenStart("Email-Login");
    }

    @Override
    public void onResume() {
        super.onResume();

        // This is set in onResume rather than onCreate, so the link is set again each time this
        // page resumes, after another page may have changed it.
        getTutorialActivity().getTvLink().setText(R.string.tutorial_link_forgot_password);
        getTutorialActivity().getTvLink().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TutorialForgotPasswordFragment fragment = new TutorialForgotPasswordFragment();
                // The mail is read when the link is tapped, so whatever is typed at that moment is
                // carried over.
                fragment.setMail(etMail.getText().toString());
                getTutorialActivity().doTransition(fragment, "login");
            }
        });
        getTutorialActivity().getTvLink().setVisibility(View.VISIBLE);
    }

    @Override
    public void action() {
        if (areInputsValid()) {
            login();
        }
    }

    /**
     * Opens or closes the dialog only when that changes something, and reports whether it did. It
     * returns true on opening a new dialog or dismissing an open one, false otherwise. login
     * relies on the false from a second show to skip a repeated submit.
     */
    private boolean showLoading(boolean show) {
        if (show && progress == null) {
            progress = ProgressDialog.show(getActivity(), null, getText(R.string.tutorial_login_progress));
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

    private void login() {
        if (showLoading(true)) {
            // Clears any error that an earlier onError with a null error left on the mail field,
            // before the new attempt.
            etMail.setError(null);
            String email = etMail.getText().toString();
            String md5Password = MD5.decode(etPassword.getText().toString());

            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(etMail.getWindowToken(), 0);

            LoginHelper.login(email, md5Password, this);
        }
    }

    private boolean areInputsValid() {
        return etMail.testValidity() && etPassword.testValidity();
    }

    /**
     * The dialog is closed before the activity check. With emailSent true, an analytics event is
     * sent and TutorialHelper chooses the next page. With false, the resend page opens for the
     * mail currently typed.
     */
    @Override
    public void onSuccess(boolean emailSent) {
        showLoading(false);
        if (getActivity() != null) {
            if (emailSent) {
                EventHelper.event(R.string.analytics_cat_user, R.string.analytics_action_login, R.string.analytics_label_login_email);
                TutorialHelper.showNextFragmentAfterLogin(getTutorialActivity(), "login");
            } else {
                TutorialResendMailInformationFragment fragment = TutorialResendMailInformationFragment.newInstance(etMail.getText().toString());
                getTutorialActivity().doTransition(fragment, "login");
            }
        }
    }

    /**
     * A non-null error gives a generic login-error toast. A null error is shown on the mail field
     * instead, using the text for an already existing mail.
     */
    @Override
    public void onError(VolleyError error) {
        showLoading(false);
        Context context = getActivity();
        if (context != null) {
            if (error != null) {
                Toast.makeText(context, getString(R.string.tutorial_login_error), Toast.LENGTH_SHORT).show();
            } else {
                etMail.setError(getString(R.string.tutorial_signup_email_already_exists_error));
            }
        }
    }
}
