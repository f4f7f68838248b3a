/*
 * Stand-in for the Facebook SDK's AccessToken: the token string a sign-in hands the app, which the
 * app sends to its backend. The current token is kept in memory and in the application's shared
 * preferences (loaded by FacebookSdk.sdkInitialize) until LoginManager.logOut().
 */
package com.facebook;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Date;

public class AccessToken {
    private static final String PREFS = "com.facebook.AccessToken.stand-in";
    private static final String KEY_TOKEN = "token";
    private static final String KEY_EXPIRES = "expires";

    private static AccessToken current;

    private final String token;
    private final Date expires;

    public AccessToken(String token, Date expires) {
        this.token = token;
        this.expires = expires;
    }

    public String getToken() {
        return token;
    }

    public boolean isExpired() {
        return new Date().after(expires);
    }

    public static synchronized AccessToken getCurrentAccessToken() {
        return current;
    }

    /** Sets (or with null clears) the current token and keeps it in the preferences. */
    public static synchronized void setCurrentAccessToken(AccessToken token) {
        current = token;
        Context context = FacebookSdk.getApplicationContext();
        if (context != null) {
            SharedPreferences.Editor editor = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit();
            if (token == null) {
                editor.clear();
            } else {
                editor.putString(KEY_TOKEN, token.token).putLong(KEY_EXPIRES, token.expires.getTime());
            }
            editor.apply();
        }
    }

    static synchronized void load(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        String token = prefs.getString(KEY_TOKEN, null);
        current = token == null ? null : new AccessToken(token, new Date(prefs.getLong(KEY_EXPIRES, 0)));
    }
}
