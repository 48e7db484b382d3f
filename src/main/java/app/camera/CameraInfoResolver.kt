/*
 * Invoking runs a SettingsQuery on the device through Blocking.run and casts the result to
 * CameraSettings.
 */
package app.camera

import coroutines.Blocking
import device.Device
import parameters.CameraSettings
import settingsquery.SettingsQuery

class CameraInfoResolver(private val settings: Device) : () -> CameraSettings {
    override fun invoke(): CameraSettings = Blocking.run(SettingsQuery(settings, null)) as CameraSettings
}
