/*
 * Wraps one deferred action as a Runnable: run switches on the integer tag, casts the stored
 * object to that tag's expected type and acts on it. Tag 0 invokes a lambda; tag 11 re-reads,
 * refreshes and rewrites a stored installation entry and notifies listeners; the other tags flush
 * an update, change a view's visibility or fade it in, forward to static calls, handle or time out
 * intents, or finish an activity. Any unlisted tag reaches the activity branch, so a tag that does
 * not match its object throws ClassCastException.
 */
package app.tasks

import android.content.Intent
import android.text.TextUtils
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.view.ViewPropertyAnimator
import androidx.core.widget.ContentLoadingProgressBar
import com.google.firebase.installations.FirebaseInstallationsException
import com.vungle.ads.j_2
import com.vungle.ads.t_2
import com.zipoapps.premiumhelper.ui.settings.delete_account.PhDeleteAccountActivity
import installation.InstallationStore.RegistrationStatus
import java.io.IOException
import lock.ProcessLock
import messaging.IntentServiceConnection
import messaging.ServiceHelper
import update.PendingUpdate

class TaskRunnable private constructor(@JvmField val type: Int, @JvmField val `object`: Any) : Runnable {
    /**
     * Swaps the argument order, so callers choose any tag, e.g. TaskRunnable(view, 2) fades that
     * view in.
     */
    constructor(obj: Any, type: Int) : this(type, obj)
    constructor(r: () -> Unit) : this(0, r)
    /**
     * Stores only the intent under tag 12; run calls ServiceHelper.handleIntent statically, so the
     * helper is not kept.
     */
    constructor(service: ServiceHelper, intent: Intent) : this(12, intent)

    override fun run() {
        when (type) {
            0 -> (`object` as Function0<*>).invoke()
            1 -> {
                val pendingUpdate = `object` as PendingUpdate
                // Commits only if a value is waiting, then clears the flag either way, so running
                // the same task again does nothing.
                if (pendingUpdate.hasPending)
                    pendingUpdate.commit(pendingUpdate.value, true)
                pendingUpdate.hasPending = false
            }
            2 -> {
                val viewGroup = `object` as ViewGroup
                // Zeroing alpha before making the view visible avoids a frame at full opacity
                // before the 250 ms fade to 1.
                viewGroup.alpha = 0f
                viewGroup.setVisibility(View.VISIBLE)
                val alphaViewAnimation: ViewPropertyAnimator = viewGroup.animate().alpha(1.0f)
                alphaViewAnimation.setDuration(250L).setListener(null)
                alphaViewAnimation.start()
            }
            3 -> {
                val progressBar = `object` as ContentLoadingProgressBar
                progressBar.visibility = 8
            }
            // Tags 4 to 10 only forward the object to a static method of its class.
            4 -> com.applovin.exoplayer2.a.a_2.x(`object` as com.applovin.exoplayer2.a.a_2)
            5 -> com.applovin.exoplayer2.m.a.i_2.a(`object` as com.applovin.exoplayer2.m.a.i_2)
            6 -> j_2.a.d(`object` as j_2)
            7 -> t_2.b.a(`object` as t_2)
            8 -> com.vungle.ads.internal.b_2.a.d(`object` as com.vungle.ads.internal.b_2)
            9 -> com.vungle.ads.internal.j_2.b(`object` as com.vungle.ads.internal.j_2)
            10 -> com.vungle.ads.internal.presenter.g_2.f(`object` as com.vungle.ads.internal.presenter.g_2)
            11 -> {
                // Registers or refreshes the stored entry, stores the result and notifies listeners of an id change
                val fid = `object` as com.google.firebase.installations.a_2
                val `object` = com.google.firebase.installations.a_2.m
                // Reads under the shared static monitor and the cross-process lock, which is
                // released in finally even if the read throws; if acquire returns null, only the
                // monitor guards the read.
                val persistedInstallationEntry = synchronized(`object`) {
                    val firebaseApp = fid.a
                    firebaseApp.checkState()
                    val processLock = ProcessLock.acquire(firebaseApp.context)
                    try {
                        fid.c.readEntry()
                    } finally {
                        if (processLock != null)
                            processLock.release()
                    }
                }
                val updatedEntry = try {
                    // Entries in any other state are passed to c only when needsRefresh says so,
                    // else run returns without writing; error or unregistered entries go to f.
                    if (persistedInstallationEntry.registrationStatus() != RegistrationStatus.REGISTER_ERROR &&
                        persistedInstallationEntry.registrationStatus() != RegistrationStatus.UNREGISTERED
                    ) {
                        if (!fid.d.needsRefresh(persistedInstallationEntry))
                            return
                        fid.c(persistedInstallationEntry)
                    } else {
                        fid.f(persistedInstallationEntry)
                    }
                } catch (e: FirebaseInstallationsException) {
                    // A failure goes to g and stops the run before anything is written.
                    fid.g(e)
                    return
                }
                // The write retakes the same monitor and lock; the refresh above ran outside both.
                synchronized(`object`) {
                    val firebaseApp = fid.a
                    firebaseApp.checkState()
                    val processLock = ProcessLock.acquire(firebaseApp.context)
                    try {
                        fid.c.writeEntry(updatedEntry)
                    } finally {
                        if (processLock != null)
                            processLock.release()
                    }
                }
                synchronized(fid) {
                    // Notifies only when listeners exist and the id differs between the read and
                    // updated entries; TextUtils.equals counts two nulls as equal.
                    if (fid.k.size != 0 &&
                        !TextUtils.equals(persistedInstallationEntry.installationId, updatedEntry.installationId)
                    ) {
                        for (listener in fid.k)
                            listener.onIdChanged()
                    }
                }
                if (updatedEntry.registrationStatus() == RegistrationStatus.REGISTERED) {
                    val installationId = updatedEntry.installationId
                    synchronized(fid) {
                        fid.j = installationId
                    }
                }
                // A register error is reported as bad config; otherwise not-generated and
                // migration-pending entries are reported to g with an IOException, and all other
                // entries go to h.
                if (updatedEntry.registrationStatus() == RegistrationStatus.REGISTER_ERROR) {
                    val errorStatus = FirebaseInstallationsException.a_2.BAD_CONFIG
                    fid.g(FirebaseInstallationsException(errorStatus))
                } else {
                    val status = updatedEntry.status
                    if (status != RegistrationStatus.NOT_GENERATED && status != RegistrationStatus.ATTEMPT_MIGRATION)
                        fid.h(updatedEntry)
                    else
                        fid.g(IOException("Installation ID could not be validated with the Firebase servers (maybe it was deleted). Firebase Installations will need to create a new Installation ID and auth token. Please retry your last request."))
                }
            }
            12 -> ServiceHelper.handleIntent(`object` as Intent)
            13 -> {
                val request = `object` as IntentServiceConnection.QueuedIntent
                Log.w(
                    "FirebaseMessaging",
                    "Service took too long to process intent: " + request.intent.action + " Releasing WakeLock."
                )
                // trySetResult does nothing if the result is already completed, so this timeout
                // cannot throw on a request that has finished.
                request.result.trySetResult(null)
            }
            else -> (`object` as PhDeleteAccountActivity).finish()
        }
    }
}
