/*
 * Lazily created singleton that pauses and resumes BackgroundTimer as the app moves between
 * foreground and background. getInstance builds it once with fixed constructor arguments and
 * returns the same object afterwards.
 */
package app.tracking;

import android.os.Handler;

import config.SchedulerConfig;
import tasks.TaskTimer;
import timers.BackgroundTimer;

public final class PeriodicTaskController implements ActivityLifecycleMonitor.ForegroundListener {
    public static PeriodicTaskController instance = null;
    public float ratio = 0.0f;
    public TaskTimer timer;

    public final com.google.android.play.core.appupdate.d_2 appUpdateHelper;
    public TrackedViewRegistry registry;

    public PeriodicTaskController(SchedulerConfig schedulerConfig, com.google.android.play.core.appupdate.d_2 appUpdateHelper) {
        this.appUpdateHelper = appUpdateHelper;
    }

    public static PeriodicTaskController getInstance() {
        if (instance == null) {
            com.google.android.play.core.appupdate.d_2 appUpdateHelper = new com.google.android.play.core.appupdate.d_2(8);
            SchedulerConfig schedulerConfig = new SchedulerConfig(6);
            instance = new PeriodicTaskController(schedulerConfig, appUpdateHelper);
        }
        return instance;
    }

    @Override
    public final void onForegroundChanged(boolean foreground) {
        // Returning to foreground restarts the timer through BackgroundTimer.start().
        if (foreground) {
            BackgroundTimer.instance.getClass();
            BackgroundTimer.start();
            return;
        }
        BackgroundTimer.instance.getClass();
        // In background, drop the pending timer callbacks
        Handler handler = BackgroundTimer.handler;
        // Clearing the handler after removing tickRunnable leaves it null, so a second background
        // event finds nothing to remove and does nothing.
        if (handler != null) {
            handler.removeCallbacks(BackgroundTimer.tickRunnable);
            BackgroundTimer.handler = null;
        }
    }
}
