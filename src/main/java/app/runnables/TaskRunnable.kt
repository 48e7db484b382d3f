/*
 * Runs one action chosen by kind on whatever thread executes this Runnable, casting src to the
 * type that action needs. Kind 0 starts delayed work at most once and arms a ten-minute timer for
 * it. Kind 1 passes a DivView's children to its release visitor before removing them. Kind 4 loads
 * an emoji font and reports success or failure to the loader's callback. The single-function
 * constructor selects kind 11, which just invokes src.
 */
package app.runnables

import android.graphics.Typeface
import android.media.MediaCodec
import android.os.Handler
import androidx.activity.ComponentActivity
import androidx.appcompat.widget.a0_2
import androidx.emoji2.text.l_2
import com.vungle.ads.internal.b_2
import com.vungle.ads.t_2
import timing.DelayTimer
import tracing.Tracer
import typefaces.FontFiles
import typefaces.TypefaceHelper
import utils.ViewExtensions
import views.DivView

class TaskRunnable(private val src: Any, private val kind: Int) : Runnable {

    constructor(block: () -> Any?) : this(block, 11)

    /**
     * Each lock on loader.d is held only briefly. The font fetch and typeface building run outside
     * it, and the callback field is read again under the lock before each report.
     */
    private fun loadEmojiFont() {
        val loader = src as l_2.b_2
        synchronized(loader.d) {
            // With no callback set, the method returns before any fetch is attempted.
            if (loader.h == null) return
        }
        try {
            val font = loader.c()
            val code = font.resultCode
            if (code == 2) {
                // only acquires and releases the lock
                synchronized(loader.d) {
                }
            }
            // Every nonzero code, 2 included, throws here. The catch below then passes the
            // exception to the callback's a method.
            if (code != 0) {
                throw RuntimeException("fetchFonts result is not OK. ($code)")
            }
            var fontBuffer: Typeface?
            var reader: androidx.emoji2.text.n_2? = null
            try {
                // The trace sections nest: the inner MetadataRepo section closes in its own
                // finally before the outer one does, so begin and end calls stay balanced even
                // when building fails.
                Tracer.Sections.begin("EmojiCompat.FontRequestEmojiCompatConfig.buildTypeface")
                val batch = arrayOf(font)
                val delegate = TypefaceHelper.impl
                fontBuffer = delegate.createFromFonts(loader.a, batch, 0)
                val nioBuf = FontFiles.map(loader.a, font.uri)
                // If either the mapped buffer or the typeface is null, the method throws, and the
                // catch turns that into a failure report.
                if (nioBuf != null && fontBuffer != null) {
                    try {
                        Tracer.Sections.begin("EmojiCompat.MetadataRepo.create")
                        reader = androidx.emoji2.text.n_2(fontBuffer, androidx.emoji2.text.m_2.a(nioBuf))
                    } finally {
                        Tracer.Sections.end()
                    }
                } else {
                    throw RuntimeException("Unable to open file.")
                }
            } finally {
                Tracer.Sections.end()
            }
            synchronized(loader.d) {
                val callback = loader.h
                if (callback != null) {
                    callback.b(reader)
                }
            }
            // b() is called after the callback on both the success path and the failure path.
            loader.b()
        } catch (ex: Throwable) {
            synchronized(loader.d) {
                val callback = loader.h
                if (callback != null) {
                    callback.a(ex)
                }
            }
            loader.b()
        }
    }

    override fun run() {
        when (kind) {
            0 -> {
                val handler = src as DelayedWorkHandler
                // The state guards against a second start. Only state 0 goes ahead, and it is set
                // to 1 before the processor is asked, so a repeated run only logs.
                if (handler.state != 0) {
                    androidx.work.l_2.e().a(DelayedWorkHandler.TAG, "Already started work for " + handler.workId)
                } else {
                    handler.state = 1
                    androidx.work.l_2.e().a(DelayedWorkHandler.TAG, "onAllConstraintsMet for " + handler.workId)

                    val foreground = handler.dispatcher.processor
                    // If the processor refuses the work, it is stopped at once and no timer is
                    // armed.
                    if (!foreground.startWork(handler.token, null)) {
                        handler.stopWork()
                    } else {
                        val timer = handler.dispatcher.workTimer
                        val scheduled = handler.workId
                        // Under the timer's lock, any earlier timer for the same work id is
                        // stopped before the new runnable and its listener are stored, so each id
                        // keeps one pending timer. The delay is 10 × 60 × 1000 = 600,000 ms, ten
                        // minutes.
                        synchronized(timer.lock) {
                            androidx.work.l_2.e().a(DelayTimer.TAG, "Starting timer for " + scheduled)
                            timer.stopTimer(scheduled)
                            val task = DelayTimer.TimerRunnable(timer, scheduled)
                            timer.timers[scheduled] = task
                            timer.listeners[scheduled] = handler
                            (timer.scheduler.handler as Handler).postDelayed(task, 10 * 60 * 1000L)
                        }
                    }
                }
            }
            1 -> {
                val divView = src as DivView
                // Every child goes through the release visitor while still attached;
                // removeAllViews runs only after the loop.
                for (v in ViewExtensions.children(divView)) {
                    com.google.android.play.core.appupdate.d_2.H(divView.releaseViewVisitor, v)
                }
                divView.removeAllViews()
            }
            2 -> {
                (src as ComponentActivity).invalidateMenu()
            }
            3 -> {
                (src as a0_2).c(false)
            }
            4 -> {
                loadEmojiFont()
            }
            5 -> {
                val codec = src as MediaCodec
                codec.start()
            }
            6 -> {
                com.monetization.ads.mediation.banner.e_2.b(src as com.monetization.ads.mediation.banner.d_2)
            }
            7 -> {
                t_2.b.d(src as t_2)
            }
            8 -> {
                b_2.a.f(src as b_2)
            }
            9 -> {
                com.vungle.ads.internal.presenter.g_2.h(src as com.vungle.ads.internal.presenter.g_2)
            }
            10 -> {
                (src as com.google.firebase.installations.a_2).b()
            }
            else -> (src as () -> Any?).invoke()
        }
    }
}
