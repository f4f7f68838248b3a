/*
 * Stand-in for the PushApps SDK's PushActivity, which a push notification opens: it starts the
 * app's launcher activity with the message's extras and finishes.
 */
package com.mitevex.pushapps;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class PushActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent launch = getPackageManager().getLaunchIntentForPackage(getPackageName());
        if (launch != null) {
            Bundle extras = getIntent().getExtras();
            if (extras != null) {
                launch.putExtras(extras);
            }
            startActivity(launch);
        }
        finish();
    }
}
