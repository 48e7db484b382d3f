/*
 * The activity puts CameraFragment into its container on a fresh start and routes the back key
 * through it.
 */
package com.veltedor.cameraui

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import callbacks.BackPressHandler
import com.veltedor.cameraui.ui.camera.CameraFragment

/**
 * The camera screen: hosts CameraFragment, which gets the first say on a back press.
 */
class CameraXActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_camerax)
        // After recreation the fragment manager restores the fragment itself.
        if (savedInstanceState == null) {
            // commitNow makes the fragment present as soon as onCreate returns.
            supportFragmentManager.beginTransaction()
                .replace(R.id.camera_fragment_container, CameraFragment())
                .commitNow()
        }
    }

    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        val fragment = supportFragmentManager.findFragmentById(R.id.camera_fragment_container)
        // If the fragment is not a BackPressHandler, or returns false, the press falls through to
        // the activity's own back handling.
        if (fragment is BackPressHandler && fragment.onBackPressed()) {
            return
        }
        @Suppress("DEPRECATION")
        super.onBackPressed()
    }
}
