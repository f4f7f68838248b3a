/*
 * Stand-in for the Facebook SDK's LoginManager (no sign-in service here). A sign-in started by
 * LoginButton succeeds at once: the current AccessToken becomes STAND_IN_TOKEN (valid 60 days),
 * and on the next run of the main looper the callback gets onSuccess with it. logOut() clears it.
 * STAND_IN_TOKEN is the Facebook token that the backend stand-in's data knows.
 */
package com.facebook.login;

import android.os.Handler;
import android.os.Looper;

import com.facebook.AccessToken;
import com.facebook.FacebookCallback;

import java.util.Date;

public class LoginManager {
    public static final String STAND_IN_TOKEN = "facebook-stand-in-token";
    private static final long VALIDITY_MS = 60L * 24 * 60 * 60 * 1000;
    private static LoginManager instance;

    public static synchronized LoginManager getInstance() {
        if (instance == null) {
            instance = new LoginManager();
        }
        return instance;
    }

    /** Signs in and reports to the callback (LoginButton's click). */
    public void logIn(final FacebookCallback<LoginResult> callback) {
        final AccessToken token = new AccessToken(STAND_IN_TOKEN, new Date(System.currentTimeMillis() + VALIDITY_MS));
        AccessToken.setCurrentAccessToken(token);
        if (callback != null) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    callback.onSuccess(new LoginResult(token));
                }
            });
        }
    }

    public void logOut() {
        AccessToken.setCurrentAccessToken(null);
    }
}
