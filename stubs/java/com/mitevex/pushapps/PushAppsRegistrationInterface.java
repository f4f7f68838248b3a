/* Stand-in for the PushApps SDK's registration listener: told the device id once registered or unregistered. */
package com.mitevex.pushapps;

import android.content.Context;

public interface PushAppsRegistrationInterface {
    void onRegistered(Context context, String registrationId);

    void onUnregistered(Context context, String registrationId);

    void onError(Context context, String message);
}
