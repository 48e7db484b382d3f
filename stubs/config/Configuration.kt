// Stand-in for the zipoapps premium helper's configuration (not served by Maven Central): values by
// key, kept as text as a remote configuration would hand them over. Defaults: RATE_ON_BACK_PRESS
// false (no rate dialog on back press) and RATE_MODE VALIDATE_INTENT (when enabled, only after the
// user said yes in an earlier rate dialog). Tests change them with set() and restore them with reset().
package config

class Configuration internal constructor() {
    private val values = mutableMapOf<String, String>()

    init {
        reset()
    }

    fun getBoolean(key: String): Boolean = get(key)?.toBoolean() ?: false

    inline fun <reified T : Enum<T>> getEnum(key: String): T =
        enumValueOf(requireNotNull(get(key)) { "No value for $key" })

    fun get(key: String): String? = synchronized(values) { values[key] }

    fun set(key: String, value: Any) = synchronized(values) { values[key] = value.toString() }

    fun reset() = synchronized(values) {
        values.clear()
        values[ConfigKeys.RATE_ON_BACK_PRESS] = "false"
        values[ConfigKeys.RATE_MODE] = "VALIDATE_INTENT"
    }
}
