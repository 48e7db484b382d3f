/*
 * Maps screen-off and screen-on broadcasts to ScreenLockTracker, leaving the wasLocked flag as it
 * is.
 */
package app.tracking;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public final class ScreenStateReceiver extends BroadcastReceiver {
    @Override
    public final void onReceive(Context context, Intent intent) {
        ScreenLockTracker screenLockTracker = ScreenLockTracker.INSTANCE;
        if (intent.getAction().equals("android.intent.action.SCREEN_OFF")) {
            // The update runs before isLocked is written so the tracker still compares against the
            // previous screen state.
            screenLockTracker.updateLockState(true, screenLockTracker.wasLocked);
            screenLockTracker.isLocked = true;
        } else if (intent.getAction().equals("android.intent.action.SCREEN_ON")) {
            screenLockTracker.updateLockState(false, screenLockTracker.wasLocked);
            screenLockTracker.isLocked = false;
        }
    }
}
