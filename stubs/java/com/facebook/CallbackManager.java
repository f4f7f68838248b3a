/*
 * Stand-in for the Facebook SDK's CallbackManager. The real SDK returns sign-in results through
 * the host's onActivityResult; the stand-in sign-in (LoginManager) hands its result to the
 * registered callback directly, so no activity result is ever one of its own and
 * onActivityResult reports that it handled nothing.
 */
package com.facebook;

import android.content.Intent;

public interface CallbackManager {

    boolean onActivityResult(int requestCode, int resultCode, Intent data);

    class Factory {
        public static CallbackManager create() {
            return new CallbackManager() {
                @Override
                public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
                    return false;
                }
            };
        }
    }
}
