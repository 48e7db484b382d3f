/*
 * Main screen that routes taps to the camera, settings and feature-offer screens and opens a
 * multi-select gallery picker whose chosen images go to SharingActivity. Back presses either show
 * a rate dialog or go through the premium manager's back-press handler, which decides whether the
 * activity finishes. The medal icon's visibility follows the billing state each time the screen
 * resumes.
 */
package com.veltedor.cameraui

import android.Manifest
import android.annotation.SuppressLint
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.appcompat.widget.AppCompatImageView
import app.ui.setVisibleOrGone
import androidx.appcompat.app.AppCompatActivity
import com.esafirm.imagepicker.features.ImagePickerConfig
import com.esafirm.imagepicker.features.ImagePickerLauncher
import com.esafirm.imagepicker.features.ImagePickerMode
import com.esafirm.imagepicker.features.enableLog
import com.esafirm.imagepicker.features.registerImagePicker
import com.esafirm.imagepicker.model.Image
import com.veltedor.cameraui.ex.logEvent
import com.google.firebase.analytics.FirebaseAnalytics
import com.zipoapps.permissions.PermissionRequester
import com.veltedor.cameraui.core.BillingController
import config.ConfigKeys
import config.ConfigRepository
import premium.BackPressRateListener
import premium.PremiumManager
import rate.RateHelper

@SuppressLint("MissingPermission")
class MainActivity : AppCompatActivity() {
    lateinit var storagePermissionRequester: PermissionRequester
    lateinit var cameraPermissionRequester: PermissionRequester

    private val analyticsLazy: Lazy<FirebaseAnalytics> = lazy {
        FirebaseAnalytics.getInstance(this)
    }
    /**
     * An empty picker result returns without starting anything. Several images are sent as a
     * String array of URIs under "extra_uris", and a single image as a Uri under EXTRA_STREAM. For
     * example, 3 picks give an array of 3 strings, while 1 pick gives no array at all.
     */
    private val imagePickerLauncher: ImagePickerLauncher = registerImagePicker { result: List<Image> ->
        val images = result.takeIf { it.isNotEmpty() } ?: return@registerImagePicker
        with(this@MainActivity) {
            val intent = Intent(this@MainActivity, SharingActivity::class.java)
            if (images.size > 1) {
                val uris = images.map { it.uri.toString() }.toTypedArray()
                intent.putExtra("extra_uris", uris)
            } else {
                val image = images.first()
                intent.putExtra(Intent.EXTRA_STREAM, image.uri)
            }
            intent.apply {
                putExtra("extra_document_orientation_portrait", true)
                putExtra("extra_from_app", true)
            }
            startActivity(intent)
        }
    }

    override fun onBackPressed() {
        val premiumManager = PremiumManager.getInstance()
        val rateHelper = premiumManager.rateHelper
        // The rate dialog replaces the exit flow when it is enabled and the rate mode allows it
        val allowPopup = if (rateHelper.configuration.getBoolean(ConfigKeys.RATE_ON_BACK_PRESS)) {
            val rateMode: RateHelper.RateMode = rateHelper.configuration.getEnum(ConfigKeys.RATE_MODE)
            // VALIDATE_INTENT shows the popup only when the stored "rate_intent" equals
            // "positive". A missing value falls back to an empty string, so no popup appears.
            when (rateMode) {
                RateHelper.RateMode.VALIDATE_INTENT ->
                    ConfigRepository.getString(rateHelper.preferences, "rate_intent", "") == "positive"
                RateHelper.RateMode.ALL -> true
                RateHelper.RateMode.NONE -> false
            }
        } else {
            false
        }
        if (allowPopup) {
            premiumManager.rateHelper.showRateDialog(this@MainActivity, BackPressRateListener(this, premiumManager))
        } else {
            // The activity closes only when the handler returns true; otherwise the press is
            // consumed and the screen stays.
            if (premiumManager.backPressHandler.handleBackPress(this@MainActivity)) super.onBackPressed()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)


        // Both requesters are built in onCreate because they take this activity; the lateinit
        // fields throw if they are read before this runs.
        storagePermissionRequester = PermissionRequester(this, Manifest.permission.READ_EXTERNAL_STORAGE)
        cameraPermissionRequester = PermissionRequester(this, Manifest.permission.CAMERA)

        setContentView(R.layout.activity_main)

        findViewById<AppCompatImageView>(R.id.iv_medal).setOnClickListener {
            startActivity(NewCameraActivity.newIntent(this@MainActivity, 2003))
        }
        findViewById<AppCompatImageView>(R.id.iv_settings).setOnClickListener {
            startActivity(Intent(this@MainActivity, SettingsActivity::class.java))
        }
        findViewById<TextView>(R.id.ivCamera).setOnClickListener {
            startActivity(Intent(this@MainActivity, CameraXActivity::class.java))
        }
        findViewById<TextView>(R.id.ivGallery).setOnClickListener {
            openGallery()
        }
    }

    override fun onResume() {
        super.onResume()
        // Checked in onResume rather than onCreate, so the medal disappears (GONE) as soon as the
        // user comes back after buying feature pack 1.
        findViewById<View>(R.id.iv_medal).setVisibleOrGone(!BillingController.instance(this).featurePack1IsPurchased())
    }

    fun openGallery() {
        // Reading firebaseAnalytics here creates the instance on first use through analyticsLazy.
        with(firebaseAnalytics) { logEvent("open__gallery") }
        // Allows several images, browsed by folder, with videos and the in-picker camera tile left
        // out; the result arrives in imagePickerLauncher's callback.
        imagePickerLauncher.launch(ImagePickerConfig {
            mode = ImagePickerMode.MULTIPLE
            isFolderMode = true
            isIncludeVideo = false
            isShowCamera = false
            enableLog(false)
            folderTitle = getString(R.string.gallery)
        })
    }

    /**
     * Delegates to analyticsLazy, so getInstance(this) runs only on the first read and later reads
     * reuse the same object.
     */
    val firebaseAnalytics: FirebaseAnalytics by analyticsLazy

    companion object {
        const val DEFAULT_INDEX = 0
    }
}
