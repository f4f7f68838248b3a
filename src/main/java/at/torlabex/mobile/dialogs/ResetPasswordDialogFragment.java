/*
 * Shows an e-mail form in an AlertDialog and sends a password reset request for the entered
 * address through the app's API helper, with a progress dialog up while the request runs.
 * onCreateDialog resolves the listener and builds the views. onStart then replaces the OK button's
 * handler, so a click validates first and starts the request only when the address passes. A 200
 * status reports success to the listener and a Volley error reports failure; any other status only
 * hides the progress dialog.
 */
package at.torlabex.mobile.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.Button;

import at.torlabex.mobile.R;
import at.torlabex.mobile.analytics.EventHelper;
import at.torlabex.mobile.model.volley.StatusResponse;
import at.torlabex.mobile.util.App;

import com.andreabaccega.widget.FormEditText;
import com.android.volley.Response;
import com.android.volley.VolleyError;

/**
 * Dialog that asks for an e-mail address and requests a password reset for it. Outcomes go to the
 * listener passed to newInstance, or after a recreation to the host fragment.
 */
public class ResetPasswordDialogFragment
        extends DialogFragment
        implements View.OnFocusChangeListener {

    public static final String TAG = ResetPasswordDialogFragment.class.getSimpleName();

    public interface ResetPasswordDialogListener {

        public void onResetPasswordDialogSuccessful();

        public void onResetPasswordDialogCancel();

        public void onResetPasswordDialogError();
    }

    private ResetPasswordDialogListener callback;

    private FormEditText fedtMail;

    private View rootView;

    private boolean mailValid = false;

    private ProgressDialog loading;

    /**
     * The callback is kept only in a field; a dialog recreated by the system takes its host
     * fragment instead.
     */
    public static ResetPasswordDialogFragment newInstance(ResetPasswordDialogListener callback) {
        ResetPasswordDialogFragment f = new ResetPasswordDialogFragment();
        f.setCallback(callback);
        return f;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // A dialog recreated by the system has lost its callback; the host fragment that added it is the listener.
        if (callback == null) {
            // The cast throws ClassCastException if the parent fragment does not implement the
            // listener, and yields null when there is no parent fragment.
            callback = (ResetPasswordDialogListener) getParentFragment();
        }
        // The view is inflated with a null parent because the dialog window does not exist yet;
        // initUi and setListener read views from this root, so they must run after it.
        rootView = getActivity().getLayoutInflater().inflate(R.layout.dialog_reset_password, null);
        initUi();
        setListener();

        // OK gets a null listener as a placeholder and onStart installs the real one, so an
        // invalid address does not close the dialog the way a builder-set button would. Cancel
        // keeps the AlertDialog default of just dismissing, with no listener call.
        AlertDialog.Builder b = new AlertDialog.Builder(getActivity())
                .setTitle(getString(R.string.p_reset_password))
                .setPositiveButton(getString(R.string.ok), null)
                .setNegativeButton(getString(R.string.cancel), null)
                .setView(rootView);
        return b.create();
    }

    @Override
    public void onStart() {
        // super.onStart shows the dialog, and the buttons looked up below exist only after that.
        super.onStart();

        EventHelper.screenStart("Reset-Password");

        AlertDialog d = (AlertDialog) getDialog();
        // getDialog returns null when the fragment is not shown as a dialog, and then no button
        // handler is set.
        if (d != null) {
            Button positiveButton = d.getButton(Dialog.BUTTON_POSITIVE);
            positiveButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (areInputsValid()) {
                        reset();
                    }
                }
            });
        }
    }

    private void reset() {
        // The text is read once per click, so edits made while the request runs do not change what
        // was sent.
        final String email = fedtMail.getText().toString();

        showLoading(true);

        App.getInstance().getApiHelper().reset(email, new Response.Listener<StatusResponse>() {
                    @Override
                    public void onResponse(StatusResponse resetResponse) {
                        // Only status 200 counts as success. Any other code hides the progress
                        // dialog without calling the listener, and the form stays open.
                        if (resetResponse.getStatusCode() == 200) {
                            callback.onResetPasswordDialogSuccessful();
                            showLoading(false);
                        } else {
                            showLoading(false);
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError volleyError) {
                        // Transport and server errors that Volley reports reach the listener as
                        // onResetPasswordDialogError, after which the progress dialog is hidden.
                        callback.onResetPasswordDialogError();
                        showLoading(false);
                    }
                }
        );
    }

    private void initUi() {
        loading = App.getProgressDialog(getActivity(), getString(R.string.p_loading));

        fedtMail = (FormEditText) rootView.findViewById(R.id.fedtMail);
    }

    private void setListener() {
        fedtMail.setOnFocusChangeListener(this);
    }

    private boolean areInputsValid() {
        // Runs the field's validators on each OK click; the result is both stored and returned.
        this.mailValid = fedtMail.testValidity();
        return this.mailValid;
    }

    private void setCallback(ResetPasswordDialogListener callback) {
        this.callback = callback;
    }

    private void showLoading(boolean show) {
        // loading is created in initUi, so a call made before onCreateDialog does nothing.
        if (loading != null) {
            if (show) {
                loading.show();
            } else {
                loading.dismiss();
            }
        }
    }

    @Override
    public void onFocusChange(View view, boolean hasFocus) {
        // Validation also runs when the mail field loses focus, not only on OK.
        if (!hasFocus) {
            switch (view.getId()) {
                case R.id.fedtMail:
                    this.mailValid = fedtMail.testValidity();
                    break;
            }
        }
    }
}
