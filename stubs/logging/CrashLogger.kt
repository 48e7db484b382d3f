// Stand-in for the crash logger (a crash-reporting SDK, not served by Maven Central), plain: a logged
// exception goes to logcat and is kept as `last`, so runs and tests can read it.
package logging

import android.util.Log

class CrashLogger private constructor() {
    @Volatile
    var last: Throwable? = null
        private set

    fun log(e: Throwable) {
        Log.e("CrashLogger", "Non-fatal exception", e)
        last = e
    }

    companion object {
        private val instance = CrashLogger()

        @JvmStatic
        fun getInstance() = instance
    }
}
