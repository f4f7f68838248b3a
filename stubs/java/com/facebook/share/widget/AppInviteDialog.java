/*
 * Stand-in for the Facebook SDK's AppInviteDialog (no invitation service here): it can always
 * show; show() opens nothing and keeps the content in shown, oldest first, where a test
 * may read it.
 */
package com.facebook.share.widget;

import android.support.v4.app.Fragment;

import com.facebook.share.model.AppInviteContent;

import java.util.ArrayList;
import java.util.List;

public class AppInviteDialog {
    public static final List<AppInviteContent> shown = new ArrayList<AppInviteContent>();

    public static boolean canShow() {
        return true;
    }

    public static void show(Fragment fragment, AppInviteContent content) {
        shown.add(content);
    }
}
