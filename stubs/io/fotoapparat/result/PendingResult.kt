// Stand-in for fotoapparat 2.x (not served by Maven Central): a camera result that is computed once,
// either awaited on the caller's thread (blocking; call it off the main thread) or delivered to a
// callback on the main looper. A result of the running preview (its parameters) is delivered, like
// the library's, once the preview's view is laid out.
package io.fotoapparat.result

import android.os.Handler
import android.os.Looper
import android.view.View
import androidx.core.view.doOnLayout

class PendingResult<T : Any> internal constructor(private val preview: View? = null, compute: () -> T?) {
    private val result by lazy(compute)

    fun await(): T = result ?: throw IllegalStateException("No camera result: the camera is not started")

    /** Calls [callback] on the main looper with the result, null when there is none. */
    fun whenAvailable(callback: (T?) -> Unit) {
        val deliver = { Handler(Looper.getMainLooper()).post { callback(result) } }
        if (preview != null) preview.doOnLayout { deliver() } else deliver()
    }
}
