/*
 * Wraps ApiHelper.login so callers get a three-way result through Callback. onSuccess(true) comes
 * after App.handleLogin has stored the user, onSuccess(false) comes for a locked or
 * not-yet-activated account, and onError comes for everything else.
 */
package at.torlabex.mobile.util;

import at.torlabex.mobile.model.volley.LoginResponse;

import com.android.volley.Response;
import com.android.volley.VolleyError;

public class LoginHelper {

    private static final String TAG = "LoginHelper";

    public interface Callback {
        void onSuccess(boolean isSuccess);

        void onError(VolleyError error);
    }

    public static void login(String email, String password, final Callback callback) {
        App.getInstance().getApiHelper().login(email, password, new LoginResponseListener(callback),
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError volleyError) {
                        // Network and server failures pass Volley's error object straight through.
                        callback.onError(volleyError);
                    }
                });
    }

    public static class LoginResponseListener implements Response.Listener<LoginResponse> {

        private final Callback callback;

        public LoginResponseListener(Callback callback) {
            this.callback = callback;
        }

        @Override
        public void onResponse(LoginResponse response) {
            if (response.isSuccessful()) {
                App.getInstance().handleLogin(response.getResult());
                callback.onSuccess(true);
            } else if (response.getStatusCode() == LoginResponse.STATUS_LOCKED_NOT_ACTIVATED) {
                callback.onSuccess(false);
            } else {
                // Unsuccessful replies with any other status pass a null error, so an onError
                // implementation must handle null.
                callback.onError(null);
            }
        }
    }
}
