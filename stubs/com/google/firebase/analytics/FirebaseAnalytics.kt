// Stand-in for Firebase Analytics (not served by Maven Central): one process-wide instance whose
// logEvent writes the event to logcat and keeps it in `events`, so runs and tests can read what the
// app logged. Names are checked as Firebase documents them (a letter, then up to 39 letters, digits
// or underscores, no reserved prefix); an invalid event is reported to logcat and dropped.
package com.google.firebase.analytics

import android.content.Context
import android.os.Bundle
import android.util.Log
import java.util.Collections

class FirebaseAnalytics private constructor() {

    fun logEvent(name: String, params: Bundle?) {
        if (!NAME.matches(name) || RESERVED_PREFIXES.any { name.startsWith(it) }) {
            Log.w(TAG, "Invalid event name, event dropped: $name")
            return
        }
        // A copy, so a caller that reuses its Bundle does not change what was recorded.
        val copy = params?.let { Bundle(it) }
        Log.d(TAG, "Logging event: $name${copy?.let { " " + describe(it) } ?: ""}")
        events.add(name to copy)
    }

    companion object {
        private const val TAG = "FirebaseAnalytics"
        private val NAME = Regex("[A-Za-z][A-Za-z0-9_]{0,39}")
        private val RESERVED_PREFIXES = listOf("firebase_", "google_", "ga_")
        private val instance = FirebaseAnalytics()

        /** Every accepted event in the order logged: name and a copy of its parameters. */
        @JvmStatic
        val events: MutableList<Pair<String, Bundle?>> = Collections.synchronizedList(mutableListOf())

        @JvmStatic
        fun getInstance(context: Context): FirebaseAnalytics = instance

        /** The names of the logged events, in order. */
        @JvmStatic
        fun eventNames(): List<String> = synchronized(events) { events.map { it.first } }

        @JvmStatic
        fun clearEvents() = events.clear()

        @Suppress("DEPRECATION")
        private fun describe(bundle: Bundle): String =
            bundle.keySet().sorted().joinToString(prefix = "{", postfix = "}") { "$it=${bundle.get(it)}" }
    }
}
