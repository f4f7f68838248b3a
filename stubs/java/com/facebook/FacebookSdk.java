/*
 * Stand-in for the Facebook SDK's entry point (the sign-in and share service is not had here):
 * sdkInitialize keeps the application context and loads the access token that the last stand-in
 * sign-in kept there, so a signed-in user stays signed in across starts.
 */
package com.facebook;

import android.content.Context;

public final class FacebookSdk {
    private static Context applicationContext;

    private FacebookSdk() {
    }

    public static synchronized void sdkInitialize(Context context) {
        applicationContext = context.getApplicationContext();
        AccessToken.load(applicationContext);
    }

    static synchronized Context getApplicationContext() {
        return applicationContext;
    }
}
