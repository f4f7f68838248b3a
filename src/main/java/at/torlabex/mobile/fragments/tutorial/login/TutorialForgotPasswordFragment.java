/*
 * Asks the server to send a password reset for a typed mail address, and returns to the "login"
 * entry when the answer has status 200. The mail field starts with the address that setMail put
 * into the arguments before the page was shown. action() validates the field. reset() then opens a
 * progress dialog, hides the keyboard and calls the API helper, and the Volley listeners close the
 * dialog and either go back or show a toast. The progress field also acts as a guard against a
 * second request while one is pending.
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
import at.torlabex.mobile.fragments.tutorial.TutorialLoginBaseFragment;
import at.torlabex.mobile.model.volley.StatusResponse;
import at.torlabex.mobile.util.App;

import com.andreabaccega.widget.FormEditText;
import com.android.volley.Response;
import com.android.volley.VolleyError;

public class TutorialForgotPasswordFragment extends TutorialLoginBaseFragment {
    private static final String TAG = "TutorialForgotPasswordFragment";
    private static final String ARG_EMAIL = "arg_email";

    private FormEditText etMail;
    private ProgressDialog progress;

    public TutorialForgotPasswordFragment() {
        super(R.layout.fragment_tutorial_forgot_password, R.string.tutorial_title_forgot_password);
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = super.onCreateView(inflater, container, savedInstanceState);

        etMail = (FormEditText) root.findViewById(R.id.etMail);
        // Reads the mail that setMail stored in the arguments; a null value leaves the field
        // empty.
        etMail.setText(getArguments().getString(ARG_EMAIL));

        etMail.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Go, Send and Done from the keyboard all submit; any other action returns false
                // so the field handles it as usual.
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

        EventHelper.screenStart("Reset-Password");
    }

    @Override
    public void action() {
        if (areInputsValid()) {
            reset();
        }
    }

    /**
     * Returns true only when the dialog state changes: showing with no dialog creates one, and
     * hiding an open dialog dismisses it and clears the field. A second show returns false, which
     * reset uses to drop a repeated submit.
     */
    private boolean showLoading(boolean show) {
        if (show && progress == null) {
            progress = ProgressDialog.show(getActivity(), null, getText(R.string.tutorial_message));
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

    private void reset() {
        if (showLoading(true)) {
            String email = etMail.getText().toString();

            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(etMail.getWindowToken(), 0);


            // Both callbacks check getActivity because the answer may arrive after the fragment
            // has left its activity, and the toast and navigation need it.
            App.getInstance().getApiHelper().reset(email, new Response.Listener<StatusResponse>() {
                @Override
                public void onResponse(StatusResponse resetResponse) {
                    if (getActivity() != null) {
                        // Only status 200 counts as success; any other status keeps the user on
                        // this page with an error toast.
                        if (resetResponse.getStatusCode() == 200) {
                            showLoading(false);
                            onBackPressed();
                        } else {
                            showLoading(false);
                            Toast.makeText(getActivity(), R.string.tutorial_message_reset_error, Toast.LENGTH_SHORT).show();
                        }
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    if (getActivity() != null) {
                        Toast.makeText(getActivity(), R.string.tutorial_message_reset_error, Toast.LENGTH_SHORT).show();
                        showLoading(false);
                    }
                }
            });
        }
    }

    private boolean areInputsValid() {
        return etMail.testValidity();
    }

    /**
     * Creates the arguments bundle on first use, so it works on a fresh instance before it is
     * added, as the mail login page uses it.
     */
    public void setMail(String email) {
        if (getArguments() == null) {
            setArguments(new Bundle());
        }
        getArguments().putString(ARG_EMAIL, email);
    }
}
