/*
 * Invoking runs a SessionQuery through Blocking.run; a result that is not a CameraSession throws
 * ClassCastException.
 */
package app.camera

import coroutines.Blocking
import device.Device
import session.CameraSession
import sessionquery.SessionQuery

class CameraSessionLoader(private val settings: Device) : () -> Any {
    override fun invoke(): Any = Blocking.run(SessionQuery(settings, null)) as CameraSession
}
