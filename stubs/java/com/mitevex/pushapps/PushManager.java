/*
 * Stand-in for the PushApps SDK's PushManager (no push service here). init() and register() give
 * the device an id (a random UUID, kept in the app's preferences until unregister()) and hand it,
 * on the next run of the main looper, to the registered PushAppsRegistrationInterface's
 * onRegistered; getDeviceId() and getDeviceRegistrationId() return it. A push message arrives
 * through deliver(Intent): while push is enabled, the registered PushAppsMessageInterface
 * gets onMessage(context, intent); that is how a test delivers a push, e.g.
 * PushManager.getInstance(ctx).deliver(new Intent().putExtra(PushManager.NOTIFICATION_MESSAGE_KEY, "text")
 * .putExtra("coupon", "uid")). The push setting is kept in the app's preferences too.
 */
package com.mitevex.pushapps;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import java.util.UUID;

public class PushManager {
    public static final String NOTIFICATION_MESSAGE_KEY = "message";
    private static final String PREFS = "com.mitevex.pushapps.stand-in";
    private static final String KEY_ID = "deviceId";
    private static final String KEY_ENABLED = "pushEnabled";
    private static PushManager instance;

    private Context context;
    private PushAppsRegistrationInterface registrationListener;
    private PushAppsMessageInterface messageListener;

    public static synchronized PushManager getInstance(Context context) {
        if (instance == null) {
            instance = new PushManager();
        }
        instance.context = context.getApplicationContext();
        return instance;
    }

    public static void init(Context context, String senderId, String appToken) {
        getInstance(context).register();
    }

    public void registerForRegistrationEvents(PushAppsRegistrationInterface listener) {
        registrationListener = listener;
    }

    public void registerForMessagesEvents(PushAppsMessageInterface listener) {
        messageListener = listener;
    }

    public void setDeviceIDType(int type) {
    }

    public void setShouldStackNotifications(boolean stack) {
    }

    public void setNotificationIcon(int iconRes) {
    }

    public void setPushEnabled(boolean enabled) {
        prefs().edit().putBoolean(KEY_ENABLED, enabled).apply();
    }

    public String getDeviceId() {
        return prefs().getString(KEY_ID, null);
    }

    public String getDeviceRegistrationId() {
        return getDeviceId();
    }

    public void register() {
        String id = getDeviceId();
        if (id == null) {
            id = UUID.randomUUID().toString();
            prefs().edit().putString(KEY_ID, id).apply();
        }
        final String registeredId = id;
        post(new Runnable() {
            @Override
            public void run() {
                if (registrationListener != null) {
                    registrationListener.onRegistered(context, registeredId);
                }
            }
        });
    }

    public void unregister() {
        final String id = getDeviceId();
        prefs().edit().remove(KEY_ID).apply();
        post(new Runnable() {
            @Override
            public void run() {
                if (registrationListener != null && id != null) {
                    registrationListener.onUnregistered(context, id);
                }
            }
        });
    }

    /** Delivers a push message with the intent's extras to the registered message interface. */
    public void deliver(Intent message) {
        if (prefs().getBoolean(KEY_ENABLED, true) && messageListener != null) {
            messageListener.onMessage(context, message);
        }
    }

    private SharedPreferences prefs() {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    private static void post(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }
}
