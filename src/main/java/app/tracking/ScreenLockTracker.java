/*
 * Keeps the device lock state as two flags and, when their combination changes, sends
 * setDeviceLockState to the web view of every active view. updateLockState does not write either
 * field; callers store the new value after calling it.
 */
package app.tracking;

import android.annotation.SuppressLint;
import android.content.Context;

import java.lang.ref.WeakReference;
import java.util.Collections;

import views.TrackedView;
import ads.AdSession;

public final class ScreenLockTracker {
    @SuppressLint({"StaticFieldLeak"})
    public static final ScreenLockTracker INSTANCE;

    public WeakReference<Context> contextRef;
    public boolean isLocked = false;

    public boolean wasLocked = false;

    /**
     * The wasLocked parameter shadows the field: the new state is locked || parameter, the old one
     * is the two fields. For example, fields false and false with a call (true, false) gives new
     * true against old false, so sessions receive locked.
     */
    public final void updateLockState(boolean locked, boolean wasLocked) {
        boolean oldState;
        boolean newState;
        if (wasLocked || locked) {
            newState = true;
        } else {
            newState = false;
        }
        if (this.wasLocked || this.isLocked) {
            oldState = true;
        } else {
            oldState = false;
        }
        // Sessions are notified only when the combined lock state changes
        if (newState != oldState) {
            for (TrackedView trackedView : Collections.unmodifiableCollection(TrackedViewRegistry.INSTANCE.activeViews)) {
                AdSession video = trackedView.video;
                boolean lockedNow = false;
                if (wasLocked || locked) {
                    lockedNow = true;
                }
                if (video.webViewRef.get() != null) {
                    WebViewJsBridge.INSTANCE.callBridge(video.getWebView(), "setDeviceLockState", lockedNow ? "locked" : "unlocked");
                }
            }
        }
    }

    static {
        INSTANCE = new ScreenLockTracker();
    }
}
