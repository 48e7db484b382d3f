// Stand-in for fotoapparat 2.x (not served by Maven Central): a camera result that is computed once,
// either awaited on the caller's thread (blocking; call it off the main thread) or delivered to a
// callback on the main looper.
package io.fotoapparat.result

import android.os.Handler
import android.os.Looper

class PendingResult<T : Any> internal constructor(compute: () -> T?) {
    private val result by lazy(compute)

    fun await(): T = result ?: throw IllegalStateException("No camera result: the camera is not started")

    /** Calls [callback] on the main looper with the result, null when there is none. */
    fun whenAvailable(callback: (T?) -> Unit) {
        Handler(Looper.getMainLooper()).post { callback(result) }
    }
}
