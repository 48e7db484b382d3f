/*
 * Works as a one-argument function object chosen by `mode`. Mode 0 runs an optional no-argument
 * action for a permission requester and serves as the requester's `onDenied` handler. Mode 1 logs
 * a "click_to_focus" event for a tap, ignoring its coordinates. Any other mode turns an element
 * into text for the collection in `payload`.
 */
package app.settings.handlers

import android.graphics.PointF
import com.veltedor.cameraui.ex.logEvent
import com.veltedor.cameraui.ui.camera.CameraFragment
import com.zipoapps.permissions.PermissionRequester

class FunctionAdapter(private val payload: Any?, private val mode: Int) : (Any?) -> Any? {
    @Suppress("UNCHECKED_CAST")
    override fun invoke(o: Any?): Any? {
        when (this.mode) {
            0 -> {
                val action = this.payload as (() -> Any?)?
                o as PermissionRequester
                action?.invoke()
                return Unit
            }

            1 -> {
                val fragment = this.payload as CameraFragment
                o as PointF
                fragment.analytics.logEvent("click_to_focus")
                return Unit
            }

            else -> return if (o === this.payload as AbstractCollection<*>) "(this Collection)" else o.toString()
        }
    }
}
