/*
 * hasQ is true on Android 10 (API 29) and newer.
 */
package com.veltedor.cameraui.core

import android.os.Build

/**
 * Checks of the running Android version.
 */
object Compatibility {
    fun hasQ(): Boolean = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
}
