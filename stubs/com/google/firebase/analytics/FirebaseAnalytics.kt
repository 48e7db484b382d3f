// Stand-in for Firebase Analytics (not served by Maven Central): one process-wide instance whose
// logEvent writes the event to logcat and keeps it in `events`, so runs and tests can read what the
// app logged.
package com.google.firebase.analytics

import android.content.Context
import android.os.Bundle
import android.util.Log
import java.util.Collections

class FirebaseAnalytics private constructor() {

    fun logEvent(name: String, params: Bundle?) {
        // A copy, so a caller that reuses its Bundle does not change what was recorded.
        val copy = params?.let { Bundle(it) }
        Log.d(TAG, "Logging event: $name${copy?.let { " " + describe(it) } ?: ""}")
        events.add(name to copy)
    }

    companion object {
        private const val TAG = "FirebaseAnalytics"
        private val instance = FirebaseAnalytics()

        /** Every event in the order logged: name and a copy of its parameters. */
        @JvmStatic
        val events: MutableList<Pair<String, Bundle?>> = Collections.synchronizedList(mutableListOf())

        /**
         * The context is ignored; the real getInstance uses it to reach the app's analytics setup.
         */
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
