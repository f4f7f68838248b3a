/*
 * Holds one process-wide instance, created by init, and getInstance returns null until init has
 * run. The constructor restores the user from the JSON stored under one preference key. setUser
 * replaces the user in memory and writes or removes that JSON, so getUser and the stored copy
 * match.
 */
package at.torlabex.mobile.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import at.torlabex.mobile.model.volley.User;

import com.google.gson.Gson;

/**
 * Holds the logged-in user and keeps it, as JSON in the default preferences, across restarts.
 */
public class UserManager {
    private static final String PREF_USER = "pref_user";
    private static UserManager instance;

    private final SharedPreferences prefs;
    private final Gson gson = new Gson();
    private User user;

    private UserManager(Context context) {
        // The application context is used because the instance lives in a static field and must
        // not keep an activity alive.
        prefs = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
        String json = prefs.getString(PREF_USER, null);
        if (json != null) {
            user = gson.fromJson(json, User.class);
        }
    }

    public static void init(Context context) {
        instance = new UserManager(context);
    }

    public static UserManager getInstance() {
        return instance;
    }

    public User getUser() {
        return user;
    }

    public void setUser(User user) {
        this.user = user;
        if (user == null) {
            // A null user removes the key, so the next init starts with no user instead of parsing
            // stale JSON.
            prefs.edit().remove(PREF_USER).apply();
        } else {
            prefs.edit().putString(PREF_USER, gson.toJson(user)).apply();
        }
    }
}
