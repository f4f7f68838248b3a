/* Stand-in for the PushApps SDK's message listener: handed each push message as an Intent with its extras. */
package com.mitevex.pushapps;

import android.content.Context;
import android.content.Intent;

public interface PushAppsMessageInterface {
    void onMessage(Context context, Intent intent);
}
