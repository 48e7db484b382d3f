/*
 * Singleton monitor that treats a stopped activity as still foreground when any tracked window
 * view has focus, and forwards each foreground change to the active views' web views as a setState
 * bridge call.
 */
package app.tracking;

import android.annotation.SuppressLint;
import android.view.View;

import java.util.Collections;

import views.TrackedView;
import ads.AdSession;

public final class ForegroundStateTracker extends ActivityLifecycleMonitor {
    @SuppressLint({"StaticFieldLeak"})
    public static final ForegroundStateTracker INSTANCE = new ForegroundStateTracker();

    @Override
    public final boolean hasFocusedWindow() {
        for (TrackedView trackedView : Collections.unmodifiableCollection(TrackedViewRegistry.INSTANCE.windowViews)) {
            // The container is a weak reference, so a view already collected is skipped rather
            // than counted.
            View view = trackedView.container.get();
            if (view != null && view.hasWindowFocus()) {
                return true;
            }
        }
        return false;
    }

    @Override
    public final void onForegroundChanged(boolean foreground) {
        for (TrackedView view : Collections.unmodifiableCollection(TrackedViewRegistry.INSTANCE.activeViews)) {
            AdSession video = view.video;
            // Sessions without a live web view are skipped.
            if (video.webViewRef.get() != null) {
                WebViewJsBridge.INSTANCE.callBridge(video.getWebView(), "setState", foreground ? "foregrounded" : "backgrounded", video.sessionId);
            }
        }
    }
}
