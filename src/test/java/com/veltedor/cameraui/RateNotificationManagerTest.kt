/*
 * Tests the rate-prompt notification: the preference rules that allow it, the unique work that
 * schedules it, the worker that posts it with three pending intents and analytics events, and the
 * broadcast reached when it is swiped away. Each test rebuilds the preferences with user(), whose
 * defaults pass every rule, and changes one argument to hit a single rule. WorkManager is brought
 * up in setUp through the androidx startup provider. The worker is run directly through runTask,
 * so its result and notification can be checked at once.
 */
package com.veltedor.cameraui

import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.os.Looper
import androidx.startup.InitializationProvider
import androidx.work.Data
import androidx.work.ListenableWorker
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.WorkerFactory
import androidx.work.WorkerParameters
import androidx.work.impl.WorkManagerImpl
import com.google.firebase.analytics.FirebaseAnalytics
import com.veltedor.cameraui.core.RateNotificationManager
import com.veltedor.cameraui.core.SettingsController
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.util.UUID
import java.util.concurrent.Executors

@RunWith(RobolectricTestRunner::class)
class RateNotificationManagerTest {
  private val app = RuntimeEnvironment.getApplication() as App
  /**
   * A getter, so each use goes through App.from at that moment.
   */
  private val manager get() = App.from(app).rateNotificationManager
  private val notifications get() = shadowOf(app.getSystemService(NotificationManager::class.java))
  /**
   * Milliseconds in a day, used to place timestamps a given number of days back.
   */
  private val day = 86_400_000L

  @Before
  fun setUp() {
    // Empties the recorded analytics events, so each test sees only its own.
    FirebaseAnalytics.clearEvents()
    // Runs the androidx startup provider, which initialises WorkManager before any test asks for
    // it.
    Robolectric.setupContentProvider(InitializationProvider::class.java, "com.veltedor.cameraui.androidx-startup")
  }

  /** A user for whom every rule allows the notification, changed by the arguments. */
  private fun user(daysOfUse: Long = 2, pdfs: Long = 3, pdfSinceUpdate: Boolean = true, daysSinceNotification: Long? = null,
                   dontShow: Boolean = false, inAppDialogSeen: Boolean = false) {
    val now = System.currentTimeMillis()
    // clear() comes first, so no key from an earlier call survives. key_current_time is set one
    // minute ago. key_pdf_last_time is either now, after that mark, or two minutes ago, before it;
    // that before/after is what pdfSinceUpdate switches.
    app.getSharedPreferences("photo2pdf_prefs", Context.MODE_PRIVATE).edit().clear()
        .putLong("key_first_time", now - daysOfUse * day)
        .putLong("key_current_time", now - 60_000)
        .putLong("key_pdf_counter", pdfs)
        .putLong("key_pdf_last_time", if (pdfSinceUpdate) now else now - 120_000)
        .putLong("key_notification_show_time", daysSinceNotification?.let { now - it * day } ?: 0L)
        .putBoolean("key_dont_show_notification", dontShow)
        .putBoolean("key_in_app_dialog_was_appeared", inAppDialogSeen)
        .commit()
  }

  /**
   * Asks the settings rules directly, without scheduling anything.
   */
  private fun allowed() = SettingsController.with(app).isNeedToShowNotification()

  @Test
  fun rulesGateTheNotification() {
    user(); assertTrue(allowed())
    // One day of use is enough; zero is not.
    user(daysOfUse = 1); assertTrue(allowed())
    user(daysOfUse = 0); assertFalse(allowed())
    // Three PDFs pass the rule; two fail it.
    user(pdfs = 2); assertFalse(allowed())
    user(pdfSinceUpdate = false); assertFalse(allowed())
    // A notification three days ago no longer blocks a new one; one two days ago still does.
    user(daysSinceNotification = 3); assertTrue(allowed())
    user(daysSinceNotification = 2); assertFalse(allowed())
    user(dontShow = true); assertFalse(allowed())
    user(inAppDialogSeen = true); assertFalse(allowed())
  }

  /**
   * Lists every WorkInfo under the unique name, including replaced and cancelled runs; get()
   * blocks until the query completes.
   */
  private fun work() = WorkManager.getInstance(app).getWorkInfosForUniqueWork("rate_notification").get()

  @Test
  fun schedulingReplacesAndCancelling() {
    // With no PDFs the rules fail, so the call enqueues nothing.
    user(pdfs = 0)
    manager.showNotificationDelayed()
    assertTrue(work().isEmpty())

    user()
    manager.showNotificationDelayed()
    val first = work().single()
    assertEquals(WorkInfo.State.ENQUEUED, first.state)
    // A second call replaces the first: exactly one run is enqueued afterwards, and it has a new
    // id.
    manager.showNotificationDelayed()
    val second = work().single { it.state == WorkInfo.State.ENQUEUED }
    assertNotEquals(first.id, second.id)

    manager.cancelAll()
    assertTrue(work().all { it.state == WorkInfo.State.CANCELLED })
  }

  private fun runTask(): Notification {
    // Builds WorkerParameters by hand: a random id, no input or tags, an attempt count and
    // generation of 0, a fresh background executor and WorkManager's task executor. The progress
    // and foreground updaters throw, so the test fails if the worker reports either.
    val params = WorkerParameters(UUID.randomUUID(), Data.EMPTY, emptyList(), WorkerParameters.RuntimeExtras(), 0, 0,
        Executors.newSingleThreadExecutor(), WorkManagerImpl.getInstance(app).workTaskExecutor,
        WorkerFactory.getDefaultWorkerFactory(), { _, _, _ -> error("no progress") }, { _, _, _ -> error("no foreground") })
    // doWork() runs synchronously on the test thread, skipping the scheduler and its delay.
    val result = RateNotificationManager.RateNotificationTask(app, params).doWork()
    assertEquals(ListenableWorker.Result.success(), result)
    // The worker posts under id 1001; !! fails the test when nothing was posted.
    return notifications.getNotification(1001)!!
  }

  private fun modeOf(intent: android.app.PendingIntent): Int {
    // The shadow keeps the Intent wrapped by the PendingIntent. Each one must open
    // NewCameraActivity and carry its mode as an int extra, with -1 meaning the extra is absent.
    val saved = shadowOf(intent).savedIntent
    assertEquals(NewCameraActivity::class.java.name, saved.component!!.className)
    return saved.getIntExtra("extra_dialog_mode", -1)
  }

  @Test
  fun taskPostsTheNotificationWithItsIntents() {
    val notification = runTask()
    // Posting also stores the notification time, which must fall within the last minute.
    assertTrue(System.currentTimeMillis() - SettingsController.with(app).notificationTime() < 60_000)
    assertTrue(notifications.notificationChannels.any { it.id == notification.channelId })
    assertEquals(app.getString(R.string.rate_dialog__page_1__question), notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString())
    // Tapping the body opens mode 2003, the happy answer opens 2001 and the unhappy one opens
    // 2002.
    assertEquals(2003, modeOf(notification.contentIntent))
    assertEquals(app.getString(R.string.rate_dialog__page_1__answer_happy), notification.actions[0].title)
    assertEquals(2001, modeOf(notification.actions[0].actionIntent))
    assertEquals(app.getString(R.string.rate_dialog__page_1__answer_unhappy), notification.actions[1].title)
    assertEquals(2002, modeOf(notification.actions[1].actionIntent))
    // Posting records these four event names in exactly this order.
    assertEquals(listOf("rate_ntf_click", "rate_ntf_good_click", "rate_ntf_bad_click", "rate_ntf_show"), FirebaseAnalytics.eventNames())

    manager.cancelNotification()
    assertNull(notifications.getNotification(1001))
  }

  @Test
  fun swipeReachesTheOneReceiver() {
    val notification = runTask()
    // Drops the events logged while posting, so only the swipe's event remains.
    FirebaseAnalytics.clearEvents()
    notification.deleteIntent.send()
    // The delete intent is a broadcast; idling the main looper delivers it to the receiver before
    // the check.
    shadowOf(Looper.getMainLooper()).idle()
    assertEquals(listOf("rate_ntf_swipe"), FirebaseAnalytics.eventNames())
  }
}
