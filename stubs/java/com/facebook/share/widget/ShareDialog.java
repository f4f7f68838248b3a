/*
 * Stand-in for the Facebook SDK's ShareDialog (no share service here): show() opens nothing and
 * keeps the content in shown, oldest first, where a test may read it.
 */
package com.facebook.share.widget;

import android.app.Activity;

import com.facebook.share.model.ShareLinkContent;

import java.util.ArrayList;
import java.util.List;

public class ShareDialog {
    public static final List<ShareLinkContent> shown = new ArrayList<ShareLinkContent>();

    public static void show(Activity activity, ShareLinkContent content) {
        shown.add(content);
    }
}
