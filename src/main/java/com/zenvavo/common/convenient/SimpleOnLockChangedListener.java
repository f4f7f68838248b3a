/*
 * No-op implementation of both lock callbacks, so subclasses override only what they need.
 */
package com.zenvavo.common.convenient;

import com.zenvavo.common.util.Lock;

public class SimpleOnLockChangedListener implements Lock.OnLockChangedListener {

    @Override
    public void onLock() {
    }

    @Override
    public void onUnlock() {
    }
}
