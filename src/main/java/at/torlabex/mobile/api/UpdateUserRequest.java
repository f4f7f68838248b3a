/*
 * Builds the POST that updates the user's profile: the form fields come from UserPostHelper, the
 * address is the update-user base with the stored login token appended, and the parsed reply goes
 * to the caller's listeners.
 */
package at.torlabex.mobile.api;

import at.torlabex.mobile.model.UserPostHelper;
import at.torlabex.mobile.model.volley.StatusResponse;
import at.torlabex.mobile.util.App;

import com.android.volley.Response;

/**
 * POSTs the user's profile form to auth/user/{token}; the reply is a StatusResponse.
 */
public class UpdateUserRequest<T> extends GsonRequest<T> {

    /**
     * The cast is unchecked, and Gson always parses a StatusResponse here, so T has to be
     * StatusResponse or a supertype of it.
     */
    @SuppressWarnings("unchecked")
    public UpdateUserRequest(UserPostHelper userPostHelper, Response.Listener<T> listener,
                             Response.ErrorListener errorListener) {
        super(Method.POST, ApiHelper.URL_UPDATE_USER + App.getInstance().getLoginToken(),
                userPostHelper.getPostParams(), (Class<T>) StatusResponse.class, null, listener, errorListener);
    }
}
