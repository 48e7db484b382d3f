/*
 * Keeps one process-wide record of when the app last became active and pushes that time to the ad
 * sessions of tracked window views. onForegroundChanged acts only on an inactive-to-foreground
 * transition, and advances lastActiveDate only when the new time is later than the stored one. The
 * broadcast to sessions happens only when hasListeners is set, and active always ends equal to the
 * latest flag.
 */
package app.tracking;

import time.Clock;
import views.TrackedView;
import ads.AdSession;

import java.util.Collections;
import java.util.Date;

public final class ActiveTimeTracker implements ActivityLifecycleMonitor.ForegroundListener {
    public static final ActiveTimeTracker instance;
    public boolean active;
    public Clock clock;

    public Date lastActiveDate;
    public boolean hasListeners;
    public ActivityLifecycleMonitor lifecycleMonitor;

    static {
        ActivityLifecycleMonitor monitor = new ActivityLifecycleMonitor();
        ActiveTimeTracker tracker = new ActiveTimeTracker();
        tracker.clock = new Clock();
        tracker.lifecycleMonitor = monitor;
        instance = tracker;
    }

    @Override
    public final void onForegroundChanged(boolean foreground) {
        Date lastActive;
        if (!this.active && foreground) {
            this.clock.getClass();
            Date now = new Date();
            Date previous = this.lastActiveDate;
            if (previous == null || now.after(previous)) {
                this.lastActiveDate = now;
                if (this.hasListeners) {
                    for (TrackedView trackedView : Collections.unmodifiableCollection(TrackedViewRegistry.INSTANCE.windowViews)) {
                        AdSession session = trackedView.video;
                        Date current = this.lastActiveDate;
                        if (current != null) {
                            // Each session gets its own copy, so no session can alter the shared
                            // lastActiveDate.
                            lastActive = (Date) current.clone();
                        } else {
                            lastActive = null;
                        }
                        session.updateLastActiveDate(lastActive);
                    }
                }
            }
        }
        this.active = foreground;
    }
}
