/*
 * Stand-in for the Facebook SDK's LoginButton: a plain Button. A click first runs the app's own
 * OnClickListener, then signs in through the stand-in LoginManager, which hands the callback given
 * to registerCallback onSuccess(LoginResult) on the next run of the main looper.
 */
package com.facebook.login.widget;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.util.AttributeSet;
import android.widget.Button;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;

public class LoginButton extends Button {
    private FacebookCallback<LoginResult> callback;

    public LoginButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setReadPermissions(String... permissions) {
    }

    /** The fragment the real SDK would start its sign-in screen from; the stand-in opens none. */
    public void setFragment(Fragment fragment) {
    }

    public void registerCallback(CallbackManager callbackManager, FacebookCallback<LoginResult> callback) {
        this.callback = callback;
    }

    @Override
    public boolean performClick() {
        boolean handled = super.performClick();
        LoginManager.getInstance().logIn(callback);
        return handled;
    }
}
