/*
 * Holds three untyped values whose meaning depends on which constructor built the instance, and
 * each method casts them to the types it needs. As a transcoder, it transforms a drawable
 * resource, choosing the bitmap or drawable transformation by drawable kind. As a provider, it
 * builds an event runtime from three sub-providers, and getBlocking waits on a future. The
 * no-argument constructor fills two maps of standard font names. Calling a method on an instance
 * built for another role fails with a ClassCastException.
 */
package app.image

import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.os.Looper

import bitmap.BitmapResource
import clock.EventClock
import drawabletranscode.DrawableTranscoder
import gif.GifDrawable
import inject.Provider
import logging.Logger
import options.Options
import pool.BitmapPool
import resource.Resource
import runtime.EventRuntime
import scheduling.Scheduler
import scheduling.SchedulerProvider
import transcode.BitmapTranscoder
import transcode.Transcoder
import upload.Uploader
import upload.UploaderProvider
import upload.WorkInitializer
import upload.WorkInitializerProvider
import uptime.UptimeClock

import java.util.Locale
import java.util.concurrent.Executor
import java.util.concurrent.Future
import java.util.concurrent.locks.ReentrantReadWriteLock

class DrawablePipeline(
    val settings: Any,
    val bitmapTransformation: Any,
    val resourceTransformation: Any,
) :
    Provider, Transcoder {
    /**
     * A bitmap drawable has its bitmap rewrapped in a pool-backed resource for the bitmap
     * transformation, a GIF drawable passes the original resource on, and any other drawable
     * yields null.
     */
    override fun transform(result: Resource, options: Options): Resource? {
        val drawable = result.get() as Drawable
        if (drawable is BitmapDrawable) {
            return (bitmapTransformation as BitmapTranscoder).transform(BitmapResource.obtain(drawable.bitmap, settings as BitmapPool), options)
        } else if (drawable is GifDrawable) {
            return (resourceTransformation as DrawableTranscoder).transform(result, options)
        }
        return null
    }

    fun getBlocking(): Any? {
        // Waiting on the future would block the UI thread, so calls from the main looper throw
        // instead.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            throw IllegalThreadStateException("Operation should not run from main thread.")
        }
        return (settings as Future<*>).get()
    }

    /**
     * Each call builds a new runtime with fresh clocks and whatever the three providers return at
     * that moment.
     */
    override fun get(): Any {
        val eventClock = EventClock(19)
        val uptimeClock = UptimeClock(29)
        val scheduler = (settings as SchedulerProvider).get() as Scheduler
        val uploader = (bitmapTransformation as UploaderProvider).get() as Uploader
        val workInitializer = (resourceTransformation as WorkInitializerProvider).get() as WorkInitializer
        return EventRuntime(eventClock, uptimeClock, scheduler, uploader, workInitializer)
    }

    /**
     * Stores the future, logger and executor in the three slots; only the future is read, by
     * getBlocking.
     */
    constructor(future: Future<*>, logger: Logger, executor: Executor) :
        this(future as Any, logger as Any, executor as Any)

    // Maps lower-cased standard font names to their canonical names, and font families to their members.
    @Suppress("UNCHECKED_CAST")
    constructor() : this(HashMap<String, String>(), HashMap<String, List<String>>(), ReentrantReadWriteLock()) {
        // Locale.ROOT keeps lower-casing independent of the device language, so keys such as
        // times-italic come out the same on every device.
        val locale = Locale.ROOT
        // For example, the key helvetica-bold holds Helvetica-Bold.
        val names = settings as HashMap<String, String>
        names.put("Courier".lowercase(locale), "Courier")
        names.put("Courier-Bold".lowercase(locale), "Courier-Bold")
        names.put("Courier-Oblique".lowercase(locale), "Courier-Oblique")
        names.put("Courier-BoldOblique".lowercase(locale), "Courier-BoldOblique")
        names.put("Helvetica".lowercase(locale), "Helvetica")
        names.put("Helvetica-Bold".lowercase(locale), "Helvetica-Bold")
        names.put("Helvetica-Oblique".lowercase(locale), "Helvetica-Oblique")
        names.put("Helvetica-BoldOblique".lowercase(locale), "Helvetica-BoldOblique")
        names.put("Symbol".lowercase(locale), "Symbol")
        names.put("Times-Roman".lowercase(locale), "Times-Roman")
        names.put("Times-Bold".lowercase(locale), "Times-Bold")
        names.put("Times-Italic".lowercase(locale), "Times-Italic")
        names.put("Times-BoldItalic".lowercase(locale), "Times-BoldItalic")
        names.put("ZapfDingbats".lowercase(locale), "ZapfDingbats")
        // Each family lists its members in regular, bold, oblique or italic, then bold-oblique
        // order; single-face families list only themselves.
        val families = bitmapTransformation as HashMap<String, List<String>>
        val courier = ArrayList<String>()
        courier.add("Courier")
        courier.add("Courier-Bold")
        courier.add("Courier-Oblique")
        courier.add("Courier-BoldOblique")
        families.put("Courier".lowercase(locale), courier)
        val helvetica = ArrayList<String>()
        helvetica.add("Helvetica")
        helvetica.add("Helvetica-Bold")
        helvetica.add("Helvetica-Oblique")
        helvetica.add("Helvetica-BoldOblique")
        families.put("Helvetica".lowercase(locale), helvetica)
        val symbol = ArrayList<String>()
        symbol.add("Symbol")
        families.put("Symbol".lowercase(locale), symbol)
        val times = ArrayList<String>()
        times.add("Times-Roman")
        times.add("Times-Bold")
        times.add("Times-Italic")
        times.add("Times-BoldItalic")
        families.put("Times".lowercase(locale), times)
        // Times-Roman is also a family key and shares the same list object as times, so both
        // lookups return all four Times faces, and changing one list changes both.
        families.put("Times-Roman".lowercase(locale), times)
        val zapfDingbats = ArrayList<String>()
        zapfDingbats.add("ZapfDingbats")
        families.put("ZapfDingbats".lowercase(locale), zapfDingbats)
    }
}
