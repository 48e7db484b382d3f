/*
 * Schedules and posts a delayed notification asking the user to rate the app, with two answer
 * actions and a tap action that open the camera activity, and logs analytics for it.
 * showNotificationDelayed enqueues a unique one-time WorkManager job that runs
 * RateNotificationTask after the delay. That worker fetches the manager instance from App, records
 * the notification time, builds the notification and posts it under id 1001. The constructor
 * creates the notification channel and registers the receiver for the swipe-away broadcast.
 */
package com.veltedor.cameraui.core

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.work.ExistingWorkPolicy
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import androidx.work.Worker
import androidx.work.WorkerParameters
import com.veltedor.cameraui.App
import com.veltedor.cameraui.NewCameraActivity
import com.veltedor.cameraui.R
import com.veltedor.cameraui.ex.logEvent
import com.google.firebase.analytics.FirebaseAnalytics
import java.util.concurrent.TimeUnit

class RateNotificationManager(val context: Context) {
    val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
    /**
     * The delete intent and the receiver's IntentFilter both use this string, so they must stay
     * equal; the package-name prefix scopes it to this app.
     */
    val cancelAction = context.packageName + ".RateNotificationManager.CANCEL_ACTION"

    /**
     * Lazy so the analytics instance is fetched only on the first logged event; the worker reads
     * this same field.
     */
    val analyticsLazy = lazy { FirebaseAnalytics.getInstance(context) }

    init {
        // Channels exist only from API 26; on older versions the channel id given to the builder
        // is ignored.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val notificationChannel = NotificationChannel(
                    "photo2pdf_notification_channel_",
                    context.getString(R.string.call_channel_name),
                    NotificationManager.IMPORTANCE_HIGH)
            notificationChannel.description = context.getString(R.string.call_channel_description)
            // Clearing the sound keeps the channel silent despite its high importance.
            notificationChannel.setSound(null, null)
            notificationManager.createNotificationChannel(notificationChannel)
        }

        // Fired when the user swipes the notification away
        context.registerReceiver(object : BroadcastReceiver() {
            override fun onReceive(context: Context?, intent: Intent?) {
                analyticsLazy.value.logEvent("rate_ntf_swipe")
            }
        }, IntentFilter(cancelAction))
    }

    /**
     * Schedules the notification when the settings allow one now; a new call replaces the work
     * scheduled before.
     */
    fun showNotificationDelayed() {
        // When the settings refuse, nothing is enqueued and any job scheduled earlier stays in
        // place.
        if (SettingsController.with(context).isNeedToShowNotification()) {
            val request = OneTimeWorkRequest.Builder(RateNotificationTask::class.java)
                    .setInitialDelay(NOTIFICATION_DELAY_MINUTES, TimeUnit.MINUTES)
                    .build()
            // REPLACE drops the pending job, so the delay restarts from the latest call.
            WorkManager.getInstance(context).enqueueUniqueWork(WORK_NAME, ExistingWorkPolicy.REPLACE, request)
        }
    }

    fun cancelAll() {
        // Removes only the scheduled work; a notification already posted stays until
        // cancelNotification.
        WorkManager.getInstance(context).cancelUniqueWork(WORK_NAME)
    }

    fun cancelNotification() {
        // Must match the id passed to notify in the worker.
        notificationManager.cancel(1001)
    }

    class RateNotificationTask(context: Context, params: WorkerParameters) : Worker(context, params) {
        override fun doWork(): Result {
            // Uses the app-wide instance rather than a new one, so the channel and receiver
            // created in its init are the ones in use.
            val rateNotificationManager = App.from(applicationContext).rateNotificationManager

            SettingsController.with(rateNotificationManager.context).writeNotificationTime()

            val context = rateNotificationManager.context
            // Inside this block newIntent resolves against NewCameraActivity.
            NewCameraActivity.apply {
                FirebaseAnalytics.getInstance(context).logEvent("rate_ntf_click")
                // Distinct request codes keep the three activity PendingIntents separate, since
                // extras alone do not make them distinct.
                val openCameraIntent = PendingIntent.getActivity(context, 100,
                        newIntent(context, 2003),
                        PendingIntent.FLAG_CANCEL_CURRENT)
                FirebaseAnalytics.getInstance(context).logEvent("rate_ntf_good_click")
                val goodIntent = PendingIntent.getActivity(context, 101,
                        newIntent(context, 2001),
                        PendingIntent.FLAG_CANCEL_CURRENT)
                FirebaseAnalytics.getInstance(context).logEvent("rate_ntf_bad_click")
                val badIntent = PendingIntent.getActivity(context, 102,
                        newIntent(context, 2002),
                        0)
                // This broadcast reaches the receiver registered in init when the notification is
                // dismissed.
                val deleteIntent = PendingIntent.getBroadcast(context, 103,
                        Intent(rateNotificationManager.cancelAction),
                        PendingIntent.FLAG_CANCEL_CURRENT)

                // The channel id must equal the one created in init.
                val builder = NotificationCompat.Builder(context, "photo2pdf_notification_channel_")
                        .setPriority(NotificationCompat.PRIORITY_HIGH)
                        .setSmallIcon(R.mipmap.ic_launcher)
                        .setContentText(context.getString(R.string.rate_dialog__page_1__question))
                        .setOngoing(false)
                        .setAutoCancel(true)
                        .setContentIntent(openCameraIntent)
                        .addAction(NotificationCompat.Action(0,
                                context.getString(R.string.rate_dialog__page_1__answer_happy),
                                goodIntent))
                        .addAction(NotificationCompat.Action(0,
                                context.getString(R.string.rate_dialog__page_1__answer_unhappy),
                                badIntent))
                        .setDeleteIntent(deleteIntent)

                val notification = builder
                        .build()
                rateNotificationManager.analyticsLazy.value.logEvent("rate_ntf_show")
                // Posting with the same id replaces any earlier rate notification.
                rateNotificationManager.notificationManager.notify(1001, notification)
            }

            // Always success, so WorkManager never retries this job.
            return Result.success()
        }
    }

    companion object {
        /**
         * Shared by enqueue and cancel so both address the same unique job.
         */
        private const val WORK_NAME = "rate_notification"
        private const val NOTIFICATION_DELAY_MINUTES = 60L
    }
}
