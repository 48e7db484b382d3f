/*
 * Kind 0 builds an OrientationSensor from a Context and a CameraController's device; every other
 * kind calls setProperty with the data string and "user_status" and returns Unit.
 */
package app.camera

import android.content.Context
import orientation.OrientationSensor
import properties.PropertyStore

class ContextAction(private val kind: Int, private val src: Any, private val data: Any?) : () -> Any {

    override fun invoke(): Any = when (kind) {
        0 -> OrientationSensor(
            src as Context,
            (data as CameraController).cameraDevice
        )
        else -> {
            (src as PropertyStore).setProperty(data as String, "user_status")
            Unit
        }
    }
}
