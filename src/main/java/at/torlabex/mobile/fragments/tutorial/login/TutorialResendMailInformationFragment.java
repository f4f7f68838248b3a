/*
 * Asks the server to send the mail again for a given address. The login pages show this page when
 * LoginHelper reports success with a false flag. newInstance stores the address in the arguments.
 * action() sends it through the API helper and, on success, shows a toast and goes back to the
 * "login" entry.
 */
package at.torlabex.mobile.fragments.tutorial.login;

import android.os.Bundle;
import android.widget.Toast;

import at.torlabex.mobile.R;
import at.torlabex.mobile.analytics.EventHelper;
import at.torlabex.mobile.fragments.tutorial.TutorialInformationFragment;
import at.torlabex.mobile.model.volley.ResendEmailResponse;
import at.torlabex.mobile.util.App;

import com.android.volley.Response;
import com.android.volley.VolleyError;

public class TutorialResendMailInformationFragment extends TutorialInformationFragment {
    private static final String ARG_EMAIL = "arg_email";

    /**
     * Writes into the bundle from getArguments and sets it again, so the mail is kept in the
     * arguments and survives a re-creation of the page.
     */
    public static TutorialResendMailInformationFragment newInstance(String email) {
        TutorialResendMailInformationFragment fragment = new TutorialResendMailInformationFragment();
        Bundle args = fragment.getArguments();
        args.putString(ARG_EMAIL, email);
        fragment.setArguments(args);
        return fragment;
    }

    public TutorialResendMailInformationFragment() {
        super(R.string.tutorial_title_forgot_password, R.string.tutorial_resend_title, R.string.tutorial_action_resend_mail);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        EventHelper.screenStart("Email-Resend");
    }

    @Override
    public void action() {
        App.getInstance().getApiHelper().resendEmail(getArguments().getString(ARG_EMAIL), new Response.Listener<ResendEmailResponse>() {
            @Override
            public void onResponse(ResendEmailResponse response) {
                if (getActivity() != null) {
                    // Success shows a toast and goes back. Status 402 shows a missing-mail toast
                    // and stays. Any other status does nothing visible.
                    if (response.isSuccessful()) {
                        Toast.makeText(getActivity(), R.string.tutorial_resend_message, Toast.LENGTH_SHORT).show();
                        onBackPressed();
                    } else if (response.getStatusCode() == 402) {
                        Toast.makeText(getActivity(), R.string.tutorial_resend_mail_missing, Toast.LENGTH_SHORT).show();
                    }
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Network and server errors reuse the password-reset error text.
                if (getActivity() != null) {
                    Toast.makeText(getActivity(), getString(R.string.tutorial_message_reset_error), Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    @Override
    public boolean onBackPressed() {
        return getTutorialActivity().popBackStack("login");
    }

    /**
     * Reports the LOGIN state, as RegisteredFragment does.
     */
    @Override
    public State getState() {
        return State.LOGIN;
    }
}
