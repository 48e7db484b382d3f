// Stand-in for the crash logger (a crash-reporting SDK, not served by Maven Central), plain: a logged
// exception goes to logcat.
package logging

import android.util.Log

class CrashLogger private constructor() {
    fun log(e: Throwable) {
        Log.e("CrashLogger", "Non-fatal exception", e)
    }

    companion object {
        private val instance = CrashLogger()

        @JvmStatic
        fun getInstance() = instance
    }
}
