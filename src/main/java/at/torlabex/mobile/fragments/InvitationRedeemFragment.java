/*
 * Collects an invitation code, sends it to the server through the app's API helper and reports the
 * outcome to an optional RedeemCallback. redeem is the single entry point, also reached from the
 * keyboard's send, done or go action. It checks the field locally, then shows a blocking dialog
 * through showProgress, which also keeps a second request from starting while one is pending. The
 * response listeners record analytics, call the callback and dismiss the dialog. Creating the view
 * also starts a config feed read when no config is stored in preferences.
 */
package at.torlabex.mobile.fragments;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import at.torlabex.mobile.R;
import at.torlabex.mobile.analytics.EventHelper;
import at.torlabex.mobile.model.volley.StatusResponse;
import at.torlabex.mobile.util.App;

import com.adjust.sdk.Adjust;
import com.android.volley.Response;
import com.android.volley.VolleyError;

public class InvitationRedeemFragment extends Fragment
{
    public static final String TAG = InvitationRedeemFragment.class.getSimpleName();
    /**
     * Stored in the arguments by newInstance; the factory without parameters sets it to false.
     */
    public static final String ARG_SHOW_SKIP = "arg_show_skip";

    private EditText etCode;
    /**
     * Optional; every path through redeem checks it for null before calling it.
     */
    private RedeemCallback callback;
    /**
     * Non-null exactly while the progress dialog is shown; showProgress is the only place it
     * changes.
     */
    private AlertDialog progress;

    public interface RedeemCallback
    {
        void onRedeemed(boolean success);
    }

    public void setCallback(RedeemCallback callback)
    {
        this.callback = callback;
    }

    /**
     * An empty code fails at once with a field error and onRedeemed(false), and no request is
     * sent. Otherwise the request is sent only when showProgress(true) reports a change, so
     * calling redeem again while the dialog is up does nothing.
     */
    public void redeem()
    {
        etCode.setError(null);
        String code = etCode.getText().toString();
        if ((code == null) || code.isEmpty())
        {
            etCode.setError(getString(R.string.error_field_required));
            if (this.callback != null)
            {
                this.callback.onRedeemed(false);
            }
        }
        else if (showProgress(true))
        {
            App.getInstance().getApiHelper().redeemInvite(code, new Response.Listener<StatusResponse>()
            {
                @Override
                public void onResponse(StatusResponse response)
                {
                    // The screen may be closed or re-created before the answer arrives.
                    if (!isAdded())
                    {
                        return;
                    }
                    if (response.isSuccessful())
                    {
                        // The keyboard is hidden only on success; after a rejected code it stays
                        // open on the field that now shows the error.
                        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(etCode.getWindowToken(), 0);
                        EventHelper.event(R.string.ga__category__register, R.string.ga__action__register__result, R.string.ga__label__register__result_invited);
                        Adjust.trackEvent(getString(R.string.adj__register));
                        if (callback != null)
                        {
                            callback.onRedeemed(true);
                        }
                    }
                    else
                    {
                        EventHelper.event(R.string.ga__category__register, R.string.ga__action__register__result, R.string.ga__label__register__result_failed);
                        if (callback != null)
                        {
                            callback.onRedeemed(false);
                        }
                        etCode.setError(getString(R.string.error_code_invalid));
                    }
                    showProgress(false);
                }
            }, new Response.ErrorListener()
            {
                @Override
                public void onErrorResponse(VolleyError error)
                {
                    if (!isAdded())
                    {
                        return;
                    }
                    EventHelper.event(R.string.ga__category__register, R.string.ga__action__register__result, R.string.ga__label__register__result_failed);
                    if (callback != null)
                    {
                        callback.onRedeemed(false);
                    }
                    // Request failures show a toast instead of a field error, and the code field
                    // is left without an error.
                    Toast.makeText(getActivity(), R.string.error_network_request, Toast.LENGTH_SHORT).show();
                    showProgress(false);
                }
            });
        }
    }

    public static InvitationRedeemFragment newInstance()
    {
        // No callback and no skip option; a callback can still be attached later with setCallback.
        return newInstance(null, false);
    }

    public static InvitationRedeemFragment newInstance(RedeemCallback cb, boolean showSkip)
    {
        InvitationRedeemFragment fragment = new InvitationRedeemFragment();
        fragment.setCallback(cb);
        Bundle bundle = new Bundle();
        bundle.putBoolean(ARG_SHOW_SKIP, showSkip);
        fragment.setArguments(bundle);
        return fragment;
    }

    public InvitationRedeemFragment()
    {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View rootView = inflater.inflate(R.layout.fragment_invitation_redeem, container, false);

        etCode = (EditText) rootView.findViewById(R.id.frag_invite__code);
        etCode.setOnEditorActionListener(new TextView.OnEditorActionListener()
        {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
            {
                // Only send, done and go start a redeem and are reported as handled; any other
                // action falls through to default handling.
                boolean handled = false;
                if ((actionId == EditorInfo.IME_ACTION_SEND) || (actionId == EditorInfo.IME_ACTION_DONE)
                                                                || (actionId == EditorInfo.IME_ACTION_GO))
                {
                    redeem();
                    handled = true;
                }
                return handled;
            }
        });

        // When no config data has been stored yet, the app is asked to read the config feed; the
        // result is not awaited here.
        SharedPreferences prefs = getActivity().getSharedPreferences("preferences_config", Context.MODE_PRIVATE);
        String configData = prefs.getString(getString(R.string.cPrefConfigData), null);
        if (configData == null)
        {
            App.getInstance().readConfigFeed();
        }

        return rootView;
    }

    /**
     * Changes the dialog only when the requested state differs from the current one, and returns
     * whether it did. Traced: show=true with no dialog creates one (true); show=true with a dialog
     * returns false; show=false with a dialog dismisses it and clears the field (true); show=false
     * with none returns false. It is synchronized so the check and the update of progress happen
     * together.
     */
    private synchronized boolean showProgress(boolean show)
    {
        boolean change = false;
        if (!((progress != null) && show) && (show || (progress != null)))
        {
            if (show)
            {
                // Not cancelable, so the back key cannot close it while the request runs.
                progress = new AlertDialog.Builder(getActivity()).setMessage(R.string.action__register)
                        .setCancelable(false).create();
                progress.show();
            }
            else
            {
                progress.dismiss();
                progress = null;
            }
            change = true;
        }
        return change;
    }
}
