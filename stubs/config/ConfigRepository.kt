// Stand-in for the zipoapps premium helper's preference reads (not served by Maven Central).
package config

import android.content.SharedPreferences

object ConfigRepository {
    fun getString(preferences: SharedPreferences, key: String, default: String): String =
        preferences.getString(key, default) ?: default
}
