// Stand-in for Firebase Remote Config (not served by Maven Central). There is no server: values come
// from the defaults XML (Android's <defaultsMap><entry><key/><value/></entry></defaultsMap>, parsed
// for real), and fetchAndActivate() activates whatever a test handed to setRemoteValues (nothing by
// default, so it completes with false and the defaults stay in force).
// Context: setDefaultsAsync reads the XML through app.tracking.AppContextHolder.INSTANCE.context, the
// project's app-wide context holder; the Application must set it in onCreate, before the first call,
// or setDefaultsAsync throws IllegalStateException.
package com.google.firebase.remoteconfig

import app.tracking.AppContextHolder
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import org.xmlpull.v1.XmlPullParser

class FirebaseRemoteConfig private constructor() {
    private val defaults = mutableMapOf<String, String>()
    private val active = mutableMapOf<String, String>()
    private val remote = mutableMapOf<String, String>()

    var settings: FirebaseRemoteConfigSettings = FirebaseRemoteConfigSettings.Builder().build()
        private set

    fun setConfigSettingsAsync(settings: FirebaseRemoteConfigSettings): Task<Void?> {
        // Only stored: fetchAndActivate here applies no minimum fetch interval or fetch timeout,
        // unlike the real client.
        this.settings = settings
        return Tasks.forResult(null)
    }

    /** Replaces the defaults with the entries of the XML resource [resourceId]. */
    fun setDefaultsAsync(resourceId: Int): Task<Void?> {
        val context = AppContextHolder.INSTANCE.context
            ?: throw IllegalStateException("AppContextHolder.INSTANCE.context is not set: set it in Application.onCreate")
        val parsed = context.resources.getXml(resourceId).use { parseDefaults(it) }
        synchronized(this) {
            defaults.clear()
            defaults.putAll(parsed)
        }
        return Tasks.forResult(null)
    }

    /** The active value, else the default, as a number; 0 when missing or not a number. */
    fun getLong(key: String): Long = synchronized(this) { active[key] ?: defaults[key] }?.trim()?.toLongOrNull() ?: 0L

    /** Completes with true when the fetched values differ from the active ones and were activated. */
    fun fetchAndActivate(): Task<Boolean> = synchronized(this) {
        val changed = remote != active
        active.clear()
        active.putAll(remote)
        Tasks.forResult(changed)
    }

    /** For tests: what the next fetch receives from the "server" (values as their string form). */
    fun setRemoteValues(values: Map<String, Any>) = synchronized(this) {
        remote.clear()
        values.forEach { (key, value) -> remote[key] = value.toString() }
    }

    private fun parseDefaults(parser: XmlPullParser): Map<String, String> {
        val result = linkedMapOf<String, String>()
        var tag: String? = null
        var key: String? = null
        var value: String? = null
        var event = parser.eventType
        while (event != XmlPullParser.END_DOCUMENT) {
            when (event) {
                XmlPullParser.START_TAG -> tag = parser.name
                XmlPullParser.TEXT -> when (tag) {
                    "key" -> key = parser.text
                    "value" -> value = parser.text
                }
                XmlPullParser.END_TAG -> {
                    if (parser.name == "entry") {
                        // An entry without a key or a value is skipped.
                        if (key != null && value != null) result[key] = value
                        key = null
                        value = null
                    }
                    tag = null
                }
            }
            event = parser.next()
        }
        return result
    }

    companion object {
        private val instance = FirebaseRemoteConfig()

        @JvmStatic
        fun getInstance(): FirebaseRemoteConfig = instance
    }
}
