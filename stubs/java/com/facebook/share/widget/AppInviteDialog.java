/*
 * Stand-in for the Facebook SDK's AppInviteDialog (no invitation service here): it can always
 * show; show() opens nothing.
 */
package com.facebook.share.widget;

import android.support.v4.app.Fragment;

import com.facebook.share.model.AppInviteContent;

public class AppInviteDialog {

    public static boolean canShow() {
        return true;
    }

    public static void show(Fragment fragment, AppInviteContent content) {
    }
}
