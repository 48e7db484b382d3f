package com.veltedor.cameraui.ui.camera

import com.veltedor.cameraui.App
import documents.Storage
import documents.StorageConfig

/**
 * Uses the application context and applies StorageConfig before handing out the Storage, matching
 * how the fragment builds its own instances.
 */
object StorageFactory : () -> Storage {
    override fun invoke(): Storage {
        val context = App.getInstance()
        val storage = Storage(context)
        StorageConfig(storage)
        return storage
    }
}
