package com.veltedor.cameraui.ui.camera

import com.veltedor.cameraui.App
import com.veltedor.cameraui.core.SettingsController

/**
 * Uses the application context, matching how the fragment builds its own instances.
 */
object StorageFactory : () -> SettingsController {
    override fun invoke(): SettingsController {
        return SettingsController.with(App.getInstance())
    }
}
