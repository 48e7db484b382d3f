/*
 * Turns activity start and stop callbacks into a single foreground flag and reports changes
 * through an overridable hook and an optional ForegroundListener. A start marks the app
 * foreground; a stop re-checks the process importance and the focused-window test. The hook runs
 * before the listener, and neither is called while enabled is false, though the flag is still
 * updated, so changes made while disabled are never reported later.
 */
package app.tracking;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.os.Bundle;

public class ActivityLifecycleMonitor implements Application.ActivityLifecycleCallbacks {
    public boolean enabled = false;

    public boolean foreground = false;
    public ForegroundListener listener;

    public interface ForegroundListener {
        void onForegroundChanged(boolean foreground);
    }

    /**
     * No-op hook; subclasses override it to react before the listener is told.
     */
    public void onForegroundChanged(boolean foreground) {
    }

    /**
     * Fallback focus check used by onActivityStopped; false here, so only process importance
     * decides.
     */
    public boolean hasFocusedWindow() {
        return false;
    }

    @Override
    public final void onActivityDestroyed(Activity activity) {
    }

    @Override
    public final void onActivityPaused(Activity activity) {
    }

    @Override
    public final void onActivityResumed(Activity activity) {
    }

    @Override
    public final void onActivitySaveInstanceState(Activity activity, Bundle bundle) {
    }

    @Override
    public final void onActivityCreated(Activity activity, Bundle bundle) {
    }

    /**
     * Only the first start while in the background counts; further starts with foreground already
     * true do nothing.
     */
    @Override
    public final void onActivityStarted(Activity activity) {
        if (!this.foreground) {
            this.foreground = true;
            if (this.enabled) {
                onForegroundChanged(true);
                ForegroundListener foregroundListener = this.listener;
                if (foregroundListener != null) {
                    foregroundListener.onForegroundChanged(true);
                }
            }
        }
    }

    @Override
    public final void onActivityStopped(Activity activity) {
        boolean isForeground;
        ActivityManager.RunningAppProcessInfo runningAppProcessInfo = new ActivityManager.RunningAppProcessInfo();
        ActivityManager.getMyMemoryState(runningAppProcessInfo);
        if (runningAppProcessInfo.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
                || hasFocusedWindow()) {
            isForeground = true;
        } else {
            isForeground = false;
        }
        if (this.foreground != isForeground) {
            this.foreground = isForeground;
            if (this.enabled) {
                onForegroundChanged(isForeground);
                ForegroundListener foregroundListener = this.listener;
                if (foregroundListener != null) {
                    foregroundListener.onForegroundChanged(isForeground);
                }
            }
        }
    }
}
