/*
 * A singleton function object. It does not rethrow, so the exception ends here.
 */
package mvp

import logging.CrashLogger

/**
 * The camera's error callback: a failed camera is reported to the crash log; the screen stays.
 */
object CameraErrorHandler : (Exception) -> Unit {
    override fun invoke(e: Exception) {
        CrashLogger.getInstance().log(e)
    }
}
