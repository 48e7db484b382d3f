/*
 * Collects static helpers around a small open base class, grouped by concern. One group builds
 * ParsingException values from JSON parsing failures, each with a reason, a message and optionally
 * a cause, a JSON source and a summary. Another group handles durations packed into a Long: the
 * low bit 0 means the remaining bits hold nanoseconds, and 1 means they hold milliseconds.
 * parseDuration scans an ISO string, uses parseLongSafe and the durationOf helpers for each
 * component, and adds the components up with RawDurationMath.plus. The rest are independent view,
 * expression, camera and serialization checks; apart from the nullable static fields, they share
 * no state and need no call order.
 */
package app.rennero

import android.content.Context
import android.hardware.Camera
import android.net.Uri
import android.os.SystemClock
import android.util.DisplayMetrics
import android.view.View
import android.view.ViewGroup
import android.widget.Button

import androidx.lifecycle.LifecycleCoroutineScopeImpl
import androidx.lifecycle.LifecycleOwner

import app.camera.ErrorReportTask

import cache.CacheHolder

import cameraparams.CameraParameters
import cameraparams.Resolution
import cameraparams.Zoom

import capabilities.CameraCapabilities

import charmaps.CharTokenTable

import childviews.ChildViewSequence

import com.bumptech.glide.manager.g_2
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.gson.internal.f_2
import com.yandex.div.json.ParsingException

import containers.ContainerLayout

import conversions.Conversions

import dialogs.ThemedDialog

import divconfig.DivConfiguration

import divmodel.DivAction

import durationmath.RawDurationMath

import errors.ErrorCollector

import evaluables.Evaluable

import evaluation.EvaluationContext

import expressions.ConstantExpressionList
import expressions.Expression
import expressions.ExpressionList
import expressions.ExpressionResolver

import histograms.HistogramReporter

import hooks.HostHook

import jsonsources.JsonArraySource
import jsonsources.JsonObjectSource

import kotlinx.coroutines.CompletedExceptionally
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.serialization.SerializationException
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.json.JsonDecoder
import kotlinx.serialization.json.JsonEncoder

import lazyvalues.CachedValue

import mappers.AntiBandingModeMapper
import mappers.FlashModeMapper
import mappers.FocusModeMapper
import mappers.FpsRangeMapper

import org.json.JSONArray
import org.json.JSONObject

import orientation.Orientation

import overflow.OverflowCalculator

import parsing.ParsingErrorLoggers
import parsing.ParsingExceptionReason

import providers.LazyProvider

import records.Record
import records.RecordKey

import sized.SizedMap

import summaries.JsonSummaries

import targets.Target

import templateenv.TemplateEnvironment

import templateload.TemplateLoader

import templates.FutureHolder
import templates.TemplateCache

import templatestorage.TemplateDatabase
import templatestorage.TemplateQueries
import templatestorage.TemplateRepository
import templatestorage.TemplateRepositoryImpl

import templatestore.TemplateStore

import warnings.WarningReporter

import java.util.concurrent.CopyOnWriteArraySet

import kotlin.math.roundToLong
import kotlin.reflect.KClass
import kotlin.time.DurationUnit
import kotlin.time.toTimeUnit

/**
 * Base class whose kind, fixed at construction, chooses what c() creates, while a() supplies a
 * monotonic clock reading.
 */
open class RenneRo(@JvmField val kind: Int) : g_2, f_2, HostHook {
    /**
     * Returns milliseconds since boot from SystemClock.elapsedRealtime, which keeps counting in
     * deep sleep and ignores wall-clock changes, so the difference of two readings is usable as
     * elapsed time.
     */
    override fun a(): Long =
        SystemClock.elapsedRealtime()

    /**
     * Creates a new empty container on every call: kind 20 gives an insertion-ordered
     * LinkedHashMap, and any other kind gives an ArrayDeque, so callers must cast according to the
     * kind they constructed with.
     */
    override fun c(): Any =
        when (kind) { 20 -> LinkedHashMap<Any, Any>(); else -> java.util.ArrayDeque<Any>() }

    open fun onLayoutChanged(target: Target, first: Float, second: Float) {
        throw NullPointerException()
    }

    companion object {

        /**
         * Largest magnitude kept in nanosecond form; larger durations switch to the millisecond
         * form.
         */
        private const val MAX_NANOS = 4611686018426999999L

        /**
         * Clamp bound for millisecond-form durations, applied before encodeLongDuration shifts the
         * value.
         */
        private const val MAX_MILLIS = 4611686018427387903L

        private const val NANOS_IN_MILLIS = 1_000_000L

        /**
         * Millisecond count up to which millis * NANOS_IN_MILLIS stays within MAX_NANOS; integer
         * division rounds down, so the product never exceeds the bound.
         */
        private const val MAX_NANOS_IN_MILLIS = MAX_NANOS / NANOS_IN_MILLIS

        /**
         * Mutable, nullable static tables, so readers must handle null until something assigns
         * them.
         */
        @JvmField
        var keyTableA: ByteArray? = null

        @JvmField
        var keyTableB: ByteArray? = null

        @JvmField
        var keyTableC: ByteArray? = null

        @JvmField
        var shortTable: ShortArray? = null

        /**
         * Shared mutable static holder that stays null until assigned.
         */
        @JvmField
        var cacheHolder: CacheHolder? = null

        /**
         * Returns the one coroutine scope stored on the lifecycle, creating it lazily;
         * compare-and-set on the lifecycle's internal reference decides which thread's scope wins
         * when several threads call at once.
         */
        @JvmStatic
        fun getLifecycleScope(owner: LifecycleOwner): LifecycleCoroutineScopeImpl {
            val lifecycle = owner.lifecycle
            val scopeRef = lifecycle.internalScopeRef
            // The outer loop re-reads the reference after a lost race, so every caller ends up
            // returning the single scope that was stored.
            while (true) {
                val existingScope = scopeRef.get() as LifecycleCoroutineScopeImpl?
                if (existingScope != null) return existingScope
                // SupervisorJob keeps one failed child from cancelling its siblings, and
                // Main.immediate runs work without re-dispatching when the caller is already on
                // the main thread.
                val newScope = LifecycleCoroutineScopeImpl(
                    lifecycle, SupervisorJob() + Dispatchers.Main.immediate
                )
                do {
                    // Only the thread whose compareAndSet stores its scope calls register; a
                    // losing candidate is dropped without ever being registered.
                    if (scopeRef.compareAndSet(null, newScope)) {
                        newScope.register()
                        return newScope
                    }
                } while (scopeRef.get() == null)
            }
        }

        /**
         * Every value-quoting builder here passes the value through truncatedToString, so a huge
         * JSON value adds at most 100 characters to the message.
         */
        @JvmStatic
        fun invalidValueAtPath(value: Any?, path: String): ParsingException =
            ParsingException(ParsingExceptionReason.INVALID_VALUE, "Value '${truncatedToString(value)}' at path '$path' is not valid")

        /**
         * Carries the cause and the array as source, but no summary.
         */
        @JvmStatic
        fun invalidValueAtPosition(jsonArray: JSONArray, key: String, index: Int, value: Any?, e: Exception): ParsingException =
            ParsingException(
                ParsingExceptionReason.INVALID_VALUE,
                "Value '${truncatedToString(value)}' at $index position of '$key' is not valid",
                e,
                JsonArraySource(jsonArray)
            )

        /**
         * Unlike invalidValueForKeyWithCause, this attaches a summary of the object and has no
         * cause.
         */
        @JvmStatic
        fun invalidValueForKey(json: JSONObject, key: String, value: Any?): ParsingException =
            ParsingException(
                ParsingExceptionReason.INVALID_VALUE,
                "Value '${truncatedToString(value)}' for key '$key' is not valid",
                null,
                JsonObjectSource(json),
                JsonSummaries.summarize(json)
            )

        @JvmStatic
        fun invalidValueForKeyWithCause(json: JSONObject, key: String, value: Any?, e: Exception): ParsingException =
            ParsingException(
                ParsingExceptionReason.INVALID_VALUE,
                "Value '${truncatedToString(value)}' for key '$key' is not valid",
                e,
                JsonObjectSource(json)
            )

        /**
         * Only constant expressions count as resolved; any other kind needs a resolver to produce
         * a value.
         */
        @JvmStatic
        fun isResolvedValue(expression: Expression<*>): Boolean =
            expression is Expression.ConstantExpression<*>

        @JvmStatic
        fun isNullOrResolvedValue(expression: Expression<*>?): Boolean =
            expression == null || expression is Expression.ConstantExpression<*>

        @JvmStatic
        fun isRtlLayout(group: ViewGroup): Boolean =
            group.resources.configuration.layoutDirection == View.LAYOUT_DIRECTION_RTL

        /**
         * A Button counts only when it is VISIBLE and has text other than whitespace, so a visible
         * button labelled "  " gives false; any other view counts whenever it is VISIBLE, whatever
         * its content, and INVISIBLE or GONE give false.
         */
        @JvmStatic
        fun isVisibleWithText(view: View): Boolean {
            if (view is Button) {
                if (view.visibility == View.VISIBLE) {
                    if (!view.text.trim().isBlank()) {
                        return true
                    }
                }
                return false
            }
            return view.visibility == View.VISIBLE
        }

        /**
         * Combining both tests catches characters that only one of them recognizes; for example,
         * the no-break space U+00A0 is a space char but not Java whitespace.
         */
        @JvmStatic
        fun isBlankChar(c: Char): Boolean =
            Character.isWhitespace(c) || Character.isSpaceChar(c)

        @JvmStatic
        fun logEvent(analytics: FirebaseAnalytics, name: String?) {
            analytics.a(null, name)
        }

        /**
         * Equal widths and heights collapse into one Resolution in the returned set.
         */
        @JvmStatic
        fun toSizeSet(sizes: Collection<Camera.Size>): Set<Resolution> =
            sizes.map { Resolution(it.width, it.height) }.toSet()

        @JvmStatic
        fun missingValueForKey(key: String, json: JSONObject): ParsingException =
            ParsingException(
                ParsingExceptionReason.MISSING_VALUE,
                "Value for key '$key' is missing",
                null,
                JsonObjectSource(json),
                JsonSummaries.summarize(json)
            )

        /** True when the parent or any further ancestor carries a `true` tag under this id. */
        @JvmStatic
        fun hasAncestorTagged(view: View): Boolean {
            // Recursion stops at the first parent that is not a ViewGroup, such as the view root,
            // and returns false there; a missing or non-Boolean tag counts as false.
            val parent = view.parent as? ViewGroup ?: return false
            val tagged = parent.getTag(2131362092) as? Boolean
            return (tagged ?: false) || hasAncestorTagged(parent)
        }

        /** Parses a long, saturating to Long.MIN_VALUE / Long.MAX_VALUE when there are more than 16 significant digits. */
        @JvmStatic
        fun parseLongSafe(s: String): Long {
            val length = s.length
            // Skips only one leading sign, so start is 1 for "+12" or "-12" and 0 otherwise.
            val start = if (length > 0 && "+-".contains(s[0])) 1 else 0
            // The saturation check runs only when more than 16 characters follow the sign, so
            // short inputs go straight to toLong. Any non-digit ends the check early and leaves
            // the input to toLong, which then throws NumberFormatException.
            run checkOverflow@{
                if (length - start > 16) {
                    var firstNonZero = start
                    for (index in start until length) {
                        val ch = s[index]
                        if (ch == '0') {
                            // firstNonZero advances only while the zeros are contiguous from
                            // start, so it stops at the first significant digit;
                            // "00000000000000000012" is therefore not saturated.
                            if (firstNonZero == index) firstNonZero++
                        } else if (ch !in '1'..'9') {
                            return@checkOverflow
                        }
                    }
                    if (length - firstNonZero > 16) {
                        // Example: "-12345678901234567" has 17 significant digits and returns
                        // Long.MIN_VALUE without parsing, even though its exact value fits in a
                        // Long.
                        return if (s[0] == '-') Long.MIN_VALUE else Long.MAX_VALUE
                    }
                }
            }
            // A leading plus followed by a digit is dropped before parsing; any other input is
            // handed to toLong unchanged.
            if (s.startsWith("+") && length > 1) {
                val ch = s[1]
                if (ch in '0'..'9') {
                    return s.drop(1).toLong()
                }
            }
            return s.toLong()
        }

        /**
         * Returns the repository already held by the holder when there is one. Otherwise it builds
         * a TemplateDatabase, puts TemplateQueries over it and returns a TemplateRepositoryImpl
         * combining storage, queries and database. The new repository is not written back into the
         * holder here.
         */
        @JvmStatic
        fun createJsonTemplateParser(
            holder: FutureHolder,
            context: Context,
            configuration: DivConfiguration?,
            parsingHistogramReporter: HistogramReporter
        ): TemplateRepository {
            // holder.result must be a CachedValue, and a non-null value must be a
            // TemplateRepository; otherwise the cast throws ClassCastException.
            val cached = (holder.result as CachedValue).value
            if (cached != null) {
                return cached as TemplateRepository
            }
            val divJsonTemplateCache = TemplateCache(parsingHistogramReporter)
            val sizedMap = SizedMap(0)
            val database = TemplateDatabase(context, sizedMap, "")
            val provider = LazyProvider(ErrorReportTask(divJsonTemplateCache, 1))
            val environment = TemplateEnvironment()
            CopyOnWriteArraySet<Any>()
            val logger = ParsingErrorLoggers.DEFAULT
            val store = TemplateStore(database, logger, environment, provider)
            TemplateLoader(store, logger)
            val storage = com.yandex.div.storage.a_2()
            LinkedHashMap<Any, Any>()
            val queries = TemplateQueries(database)
            return TemplateRepositoryImpl(storage, queries, database)
        }

        /**
         * A CompletedExceptionally state becomes a failure carrying its cause; any other state,
         * including null, becomes a success holding the state unchanged.
         */
        @JvmStatic
        fun unwrapResult(state: Any?): Result<Any?> =
            if (state is CompletedExceptionally) Result.failure(state.cause) else Result.success(state)

        @JvmStatic
        fun resolveThemeColor(dialog: ThemedDialog, attr: Int?, fallback: ErrorReportTask? = null): Int {
            val context = dialog.windowContext
            // attr must not be null: a null attr throws NullPointerException before any TypedArray
            // is obtained.
            val array = context.theme.obtainStyledAttributes(intArrayOf(attr!!))
            try {
                val color = array.getColor(0, 0)
                // A resolved color of 0 is treated as unset. When a fallback is given, its result,
                // which must be a Number, is returned instead, so a theme color of fully
                // transparent black also triggers the fallback.
                if (color != 0 || fallback == null) {
                    return color
                }
                return (fallback.invoke() as Number).toInt()
            } finally {
                // Recycling in finally releases the TypedArray even when the fallback throws or
                // its result fails the Number cast.
                array.recycle()
            }
        }

        @JvmStatic
        fun unresolvedValueForKey(key: String, value: Any?, e: Exception): ParsingException =
            ParsingException(
                ParsingExceptionReason.INVALID_VALUE,
                "Value '${truncatedToString(value)}' for key '$key' could not be resolved",
                e
            )

        /**
         * Always throws. A null subClass gives the missing-discriminator message; otherwise the
         * message names the subclass three times and explains how to register it.
         */
        @JvmStatic
        fun throwUnregisteredSubclass(baseClass: KClass<*>, subClass: String?) {
            val scope = "in the scope of '${baseClass.simpleName}'"
            throw SerializationException(
                when (subClass) {
                    null -> "Class discriminator was missing and no default polymorphic serializers were registered $scope"
                    else -> buildString {
                        append("Class '")
                        append(subClass)
                        append("' is not registered for polymorphic serialization ")
                        append(scope)
                        append(".\nTo be registered automatically, class '")
                        append(subClass)
                        append("' has to be '@Serializable', and the base class '")
                        append(baseClass.simpleName)
                        append("' has to be sealed and '@Serializable'.\nAlternatively, register the serializer for '")
                        append(subClass)
                        append("' explicitly in a corresponding SerializersModule.")
                    }
                }
            )
        }

        /**
         * Relies on DurationUnit being ordered from NANOSECONDS to DAYS. Units up to SECONDS
         * convert straight to nanoseconds with no range check. Larger units go through
         * durationOfLongUnit, which switches to milliseconds when nanoseconds would pass
         * MAX_NANOS.
         */
        @JvmStatic
        fun durationOfIntUnit(value: Int, unit: DurationUnit): Long {
            if (unit <= DurationUnit.SECONDS) {
                return durationOfRawNanos(Conversions.convertLong(value.toLong(), unit, DurationUnit.NANOSECONDS))
            }
            return durationOfLongUnit(value.toLong(), unit)
        }

        @JvmStatic
        fun durationOfLongUnit(value: Long, unit: DurationUnit): Long {
            // MAX_NANOS expressed in the caller's unit, which is the bound under which converting
            // the value to nanoseconds stays within range.
            val maxNsInUnit = Conversions.convertLong(MAX_NANOS, DurationUnit.NANOSECONDS, unit)
            if (-maxNsInUnit <= value && value <= maxNsInUnit) {
                return durationOfRawNanos(Conversions.convertLong(value, unit, DurationUnit.NANOSECONDS))
            }
            // TimeUnit.convert saturates at Long.MIN_VALUE or Long.MAX_VALUE on overflow. coerceIn
            // then clamps to ±MAX_MILLIS, so the left shift in encodeLongDuration keeps the sign.
            val valueMs = DurationUnit.MILLISECONDS.toTimeUnit().convert(value, unit.toTimeUnit())
            return encodeLongDuration(valueMs.coerceIn(-MAX_MILLIS, MAX_MILLIS))
        }

        /**
         * 0 and 360 both map to Portrait, and 90, 180 and 270 map to their own constants; every
         * other value, such as 45 or -90, throws IllegalArgumentException.
         */
        @JvmStatic
        fun orientationFromDegrees(degrees: Int): Orientation {
            if (degrees != 0) {
                if (degrees == 90) return Orientation.Horizontal.Landscape
                if (degrees == 180) return Orientation.Vertical.ReversePortrait
                if (degrees == 270) return Orientation.Horizontal.ReverseLandscape
                if (degrees != 360) {
                    throw IllegalArgumentException("Cannot convert $degrees to absolute Orientation.")
                }
            }
            return Orientation.Vertical.Portrait
        }

        @JvmStatic
        fun truncatedToString(value: Any?): String {
            // Example: a 150-character string becomes its first 97 characters plus "...", exactly
            // 100 in all; a null value yields "null".
            val string = value.toString()
            return if (string.length > 100) string.take(97).plus("...") else string
        }

        /**
         * Unlike the other builders, this quotes the value without truncation.
         */
        @JvmStatic
        fun typeMismatchForExpression(expressionKey: String, rawExpression: String, value: Any?, e: ClassCastException): ParsingException =
            ParsingException(
                ParsingExceptionReason.TYPE_MISMATCH,
                "Expression '" + expressionKey + "': '" + rawExpression + "' received value of wrong type: '" + value + '\'',
                e
            )

        @JvmStatic
        fun typeMismatchForArrayItem(jsonArray: JSONArray, key: String, index: Int, value: Any): ParsingException {
            val message = "Value at $index position of '$key' has wrong type ${value.javaClass.name}"
            val source = JsonArraySource(jsonArray)
            // The summary is a limitedCopy of the array called with 1, not the full array text.
            val summary = Conversions.limitedCopy(jsonArray, 1).toString()
            return ParsingException(ParsingExceptionReason.TYPE_MISMATCH, message, null, source, summary)
        }

        @JvmStatic
        fun typeMismatchForObjectKey(json: JSONObject, key: String, value: Any): ParsingException =
            ParsingException(
                ParsingExceptionReason.TYPE_MISMATCH,
                "Value for key '$key' has wrong type ${value.javaClass.name}",
                null,
                JsonObjectSource(json),
                JsonSummaries.summarize(json)
            )

        /**
         * Builds exactly length characters by cycling through pad. For example, length 5 with pad
         * "ab" gives "ababa", and length 2 with pad "xyz" gives "xy".
         */
        @JvmStatic
        fun padString(context: EvaluationContext, function: Evaluable, length: Int, pad: String): String {
            // An empty pad or a length of zero or less returns an empty result; only the empty pad
            // also records a warning.
            if (pad.isEmpty() || length <= 0) {
                if (pad.isEmpty()) {
                    val reporter = context.warningReporter as WarningReporter
                    val message = "Warning occurred while evaluating '${function.rawExpression}': String for padding is empty."
                    // The warning is added to the collector's errors before notifyChanged, so
                    // listeners already see the new entry when they are notified.
                    val collector = reporter.collector as ErrorCollector
                    val warning = Throwable(message)
                    collector.errors.add(warning)
                    collector.notifyChanged()
                }
                return ""
            }
            val builder = StringBuilder(length)
            for (index in 0 until length) {
                builder.append(pad[index % pad.length])
            }
            return builder.toString()
        }

        @JvmStatic
        fun bindViewItems(view: View, items: List<DivAction>?, resolver: ExpressionResolver, subscriber: (Boolean) -> Unit) {
            // Does nothing unless the view is a BindableView and items is not null; otherwise it
            // subscribes the same callback to every item's isEnabled.
            if (view is views.BindableView && items != null) {
                for (item in items) {
                    item.isEnabled.observe(resolver, subscriber)
                }
            }
        }

        /**
         * A null list gives an empty list; kept items stay in their original order.
         */
        @JvmStatic
        fun filterVisibleItems(items: List<DivAction>?, resolver: ExpressionResolver): List<DivAction> =
            items?.filter { it.isEnabled.evaluate(resolver) } ?: emptyList()

        @JvmStatic
        fun createOverflowMode(
            sideUnchangedUri: Uri,
            left: Int,
            top: Int,
            right: Int,
            bottom: Int,
            displayMetrics: DisplayMetrics
        ): OverflowCalculator {
            // Only the "overflow" query parameter decides the mode: "ring" gives Ring, while a
            // missing parameter, "clamp" or any other value gives Clamp.
            val overflow = sideUnchangedUri.getQueryParameter("overflow")
            if (overflow == null || overflow == "clamp") {
                return OverflowCalculator.Clamp(left, top, right, bottom, displayMetrics)
            }
            if (overflow == "ring") {
                return OverflowCalculator.Ring(left, top, right, bottom, displayMetrics)
            }
            return OverflowCalculator.Clamp(left, top, right, bottom, displayMetrics)
        }

        /** Parses an ISO-8601 duration string such as "PT1H30M" or "-P2DT0.5S" into a packed duration value. */
        @JvmStatic
        fun parseDuration(s: String): Long {
            val length = s.length
            if (length == 0) throw IllegalArgumentException("The string is empty")
            val first = s[0]
            // base is 1 when a sign is present; only '-' makes the result negative, and a leading
            // '+' is accepted and ignored.
            val base = if (first != '+' && first != '-') 0 else 1
            val negative = base > 0 && s.startsWith('-')
            if (length <= base) throw IllegalArgumentException("No components")
            // The character after the optional sign must be 'P'; "-" alone fails with "No
            // components", and a bare "P" fails at the next check.
            if (s[base] != 'P') throw IllegalArgumentException()
            var start = base + 1
            if (start == length) throw IllegalArgumentException()

            var last: DurationUnit? = null
            var result = 0L
            var afterT = false
            // Each pass consumes either one T marker or one number with its unit; for "PT1H30M"
            // the passes are T, then "1" with H, then "30" with M.
            while (start < length) {
                if (s[start] == 'T') {
                    // A second T, or a T at the very end, is rejected.
                    if (afterT || ++start == length) throw IllegalArgumentException()
                    afterT = true
                    continue
                }
                var end = start
                while (end < s.length) {
                    val ch = s[end]
                    // Accepts '0' to '9' (':' is the character right after '9') plus '+', '-' and
                    // '.', so a component such as "-5" or "1.5" is taken whole, and malformed
                    // signs fail later during parsing.
                    if ((ch < '0' || ch >= ':') && !"+-.".contains(ch)) break
                    end++
                }
                val valueStr = s.substring(start, end)
                if (valueStr.isEmpty()) throw IllegalArgumentException()
                start += valueStr.length
                if (start < 0 || start >= s.length) {
                    throw IllegalArgumentException("Missing unit for value $valueStr")
                }
                val unitChar = s[start]
                start++
                val unit = if (!afterT) {
                    if (unitChar != 'D') {
                        throw IllegalArgumentException("Invalid or unsupported duration ISO non-time unit: $unitChar")
                    }
                    DurationUnit.DAYS
                } else {
                    when (unitChar) {
                        'H' -> DurationUnit.HOURS
                        'M' -> DurationUnit.MINUTES
                        'S' -> DurationUnit.SECONDS
                        else -> throw IllegalArgumentException("Invalid duration ISO time unit: $unitChar")
                    }
                }
                // DurationUnit runs from small to large, so each component must be strictly
                // smaller than the one before it; "PT30M1H" and "PT1H1H" both throw.
                if (last != null && last <= unit) {
                    throw IllegalArgumentException("Unexpected order of duration components")
                }
                val dotIndex = valueStr.indexOf('.')
                // A fraction is handled only for seconds that have a digit before the dot. A
                // fraction on any other unit, or ".5S" where the dot comes first, goes to
                // parseLongSafe, whose toLong throws NumberFormatException.
                if (unit == DurationUnit.SECONDS && dotIndex > 0) {
                    val wholePart = valueStr.substring(0, dotIndex)
                    val withWhole = RawDurationMath.plus(result, durationOfLongUnit(parseLongSafe(wholePart), unit))
                    val unitFragment = valueStr.substring(dotIndex)
                    // Example: for "PT0.5S" the whole part "0" adds nothing, and the fragment ".5"
                    // becomes 500000000 ns, which is packed as 1000000000.
                    val fragmentDouble = unitFragment.toDouble()
                    val fragmentNanos = Conversions.convertDouble(fragmentDouble, unit, DurationUnit.NANOSECONDS)
                    if (fragmentNanos.isNaN()) throw IllegalArgumentException("Duration value cannot be NaN.")
                    val roundedNanos = fragmentNanos.roundToLong()
                    result = RawDurationMath.plus(
                        withWhole,
                        if (-MAX_NANOS <= roundedNanos && roundedNanos <= MAX_NANOS) durationOfRawNanos(roundedNanos)
                        else durationOfMillis(Conversions.convertDouble(fragmentDouble, unit, DurationUnit.MILLISECONDS).roundToLong())
                    )
                } else {
                    result = RawDurationMath.plus(result, durationOfLongUnit(parseLongSafe(valueStr), unit))
                }
                // Recording the unit just used is what lets the next component's ordering check
                // work.
                last = unit
            }
            if (negative) {
                // Negates the magnitude stored above the low bit and keeps the low bit as the form
                // flag. For example, 6 (3 ns) becomes -6, and 7 (3 ms) becomes -5, whose low bit
                // is still 1 and whose value shifted right by one is -3.
                return (-(result shr 1) shl 1) + (result.toInt() and 1).toLong()
            }
            return result
        }

        @JvmStatic
        fun asJsonDecoder(decoder: Decoder): JsonDecoder =
            (decoder as? JsonDecoder)
                ?: throw IllegalStateException(
                    "This serializer can be used only with Json format." +
                        "Expected Decoder to be JsonDecoder, got ${decoder::class}"
                )

        @JvmStatic
        fun asJsonEncoder(encoder: Encoder): JsonEncoder =
            (encoder as? JsonEncoder)
                ?: throw IllegalStateException(
                    "This serializer can be used only with Json format." +
                        "Expected Encoder to be JsonEncoder, got ${encoder::class}"
                )

        @JvmStatic
        fun lookupByteOrZero(c: Char): Byte =
            if (c < '~') CharTokenTable.TOKEN_CLASSES[c.code] else 0

        /**
         * Throws NullPointerException carrying the given message, unlike Kotlin's own
         * requireNotNull, which throws IllegalArgumentException.
         */
        @JvmStatic
        fun requireNotNull(value: Any?, message: String?) {
            if (value == null) {
                throw NullPointerException(message)
            }
        }

        @JvmStatic
        fun checkRadix(radix: Int) {
            // Accepts radixes 2 through 36 inclusive and rejects everything else.
            if (2 > radix || radix >= 37) {
                throw IllegalArgumentException("radix $radix was not in valid range ${IntRange(2, 36)}")
            }
        }

        @JvmStatic
        fun combineHash(first: Int, second: Int): Int =
            first * 31 + second

        @JvmStatic
        fun dependencyFailedForKey(json: JSONObject, key: String, cause: ParsingException): ParsingException =
            ParsingException(
                ParsingExceptionReason.DEPENDENCY_FAILED,
                "Value for key '$key' is failed to create",
                cause,
                JsonObjectSource(json),
                JsonSummaries.summarize(json)
            )

        /** Packs a millisecond value; the low bit 1 marks millisecond precision. */
        @JvmStatic
        fun encodeLongDuration(millis: Long): Long =
            (millis shl 1) + 1L

        /**
         * Example: 5 ms is within range, so it is stored as 5000000 ns and packed as 10000000.
         * Counts beyond MAX_NANOS_IN_MILLIS keep millisecond form, clamped to ±MAX_MILLIS.
         */
        @JvmStatic
        fun durationOfMillis(millis: Long): Long {
            if (-MAX_NANOS_IN_MILLIS <= millis && millis <= MAX_NANOS_IN_MILLIS) {
                return durationOfRawNanos(millis * NANOS_IN_MILLIS)
            }
            return encodeLongDuration(millis.coerceIn(-MAX_MILLIS, MAX_MILLIS))
        }

        /** Packs a nanosecond value; the low bit 0 marks nanosecond precision. */
        @JvmStatic
        fun durationOfRawNanos(nanos: Long): Long =
            nanos shl 1

        /**
         * Identical characters return true at once. When ignoring case, both the uppercase and
         * lowercase forms are compared, which catches pairs whose uppercase forms differ but whose
         * lowercase forms agree.
         */
        @JvmStatic
        fun equalsIgnoreCaseOptional(ch1: Char, ch2: Char, ignoreCase: Boolean): Boolean {
            if (ch1 == ch2) {
                return true
            }
            if (!ignoreCase) {
                return false
            }
            val upper1 = ch1.uppercaseChar()
            val upper2 = ch2.uppercaseChar()
            return upper1 == upper2 || upper1.lowercaseChar() == upper2.lowercaseChar()
        }

        /**
         * Two nulls are equal. One null, or any non-constant expression, gives false, even when
         * both arguments are the same non-constant instance.
         */
        @JvmStatic
        fun areEqualValues(a: Expression<*>?, b: Expression<*>?): Boolean {
            if (a == null && b == null) {
                return true
            }
            return a is Expression.ConstantExpression<*> && b is Expression.ConstantExpression<*> && a.rawValue() == b.rawValue()
        }

        /**
         * Same rule as areEqualValues: only two constant lists with equal values, or two nulls,
         * count as equal.
         */
        @JvmStatic
        fun areEqualRefs(a: ExpressionList<*>?, b: ExpressionList<*>?): Boolean {
            if (a == null && b == null) {
                return true
            }
            return a is ConstantExpressionList<*> && b is ConstantExpressionList<*> && a.values == b.values
        }

        /**
         * Drops every element the transform maps to null; the set keeps the order of first
         * occurrence and merges duplicates.
         */
        @JvmStatic
        fun <T, R : Any> mapNotNullToSet(list: List<T>, transform: (T) -> R?): Set<R> =
            list.mapNotNull(transform).toSet()

        @JvmStatic
        fun toPair(record: Record): RecordKey =
            RecordKey(record.key, record.version)

        @JvmStatic
        fun getFirstChild(layout: ContainerLayout): View =
            layout.getChildAt(0) ?: throw IndexOutOfBoundsException("Index: 0, Size: ${layout.childCount}")

        /**
         * Reads camera.parameters once and wraps them, then takes each capability's value. Mode
         * and fps lists pass through their mappers, which drop entries mapped to null; size lists
         * and sensitivities become sets, so duplicates merge.
         */
        @JvmStatic
        fun getCameraCapabilities(camera: Camera): CameraCapabilities {
            val parameters = camera.parameters
            val capabilities = CameraParameters(parameters)
            val zoom: Zoom = capabilities.zoom.value
            val flashModes = mapNotNullToSet(capabilities.flashModes.value, FlashModeMapper)
            val focusModes = mapNotNullToSet(capabilities.focusModes.value, FocusModeMapper)
            val maxNumFocusAreas = capabilities.maxNumFocusAreas.value
            val smoothZoomSupported = capabilities.smoothZoomSupported.value
            val maxNumMeteringAreas = capabilities.maxNumMeteringAreas.value
            val jpegQualityRange = capabilities.jpegQualityRange.value
            val exposureCompensationRange = capabilities.exposureCompensationRange.value
            val antiBandingModes = mapNotNullToSet(capabilities.antiBandingModes.value, AntiBandingModeMapper)
            val sensorSensitivities = capabilities.sensorSensitivities.value.toSet()
            val previewFpsRanges = mapNotNullToSet(capabilities.supportedPreviewFpsRanges.value, FpsRangeMapper)
            val pictureSizes = toSizeSet(capabilities.pictureResolutions.value)
            val previewSizes = toSizeSet(capabilities.previewResolutions.value)
            // Arguments are positional, and previewFpsRanges comes before antiBandingModes here,
            // so this order must follow the constructor if the constructor changes.
            return CameraCapabilities(
                zoom,
                flashModes,
                focusModes,
                smoothZoomSupported,
                maxNumFocusAreas,
                maxNumMeteringAreas,
                jpegQualityRange,
                exposureCompensationRange,
                previewFpsRanges,
                antiBandingModes,
                pictureSizes,
                previewSizes,
                sensorSensitivities
            )
        }

        @JvmStatic
        fun wrapGroup(group: ViewGroup): ChildViewSequence =
            ChildViewSequence(group)
    }
}
