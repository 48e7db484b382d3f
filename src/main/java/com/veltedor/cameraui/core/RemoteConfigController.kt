/*
 * Reads feature flags from Firebase Remote Config and turns them into decisions about paid
 * features and about which promotional banner to show. A flag counts as on only when its long
 * value is exactly 1. fetchAndActivate must complete before fetched values replace the XML
 * defaults.
 */
package com.veltedor.cameraui.core

import android.content.Context
import com.veltedor.cameraui.App
import com.veltedor.cameraui.R
import com.google.android.gms.tasks.Task
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings

class RemoteConfigController {
    /**
     * Built on first use. The one-second minimum fetch interval means nearly every
     * fetchAndActivate call goes to the server rather than a cached result.
     */
    private val remoteConfig by lazy {
        FirebaseRemoteConfig.getInstance().apply {
            val configSettings = FirebaseRemoteConfigSettings.Builder()
                    .setMinimumFetchIntervalInSeconds(1)
                    .build()
            setConfigSettingsAsync(configSettings)
            setDefaultsAsync(R.xml.remote_config_default)
        }
    }

    private fun remoteConfigSaveTo(): Boolean = remoteConfig.getLong("paid_settings_save_to") == 1L
    private fun remoteConfigPaidLimits(): Boolean = remoteConfig.getLong("paid_limits") == 1L

    fun fetchAndActivate(): Task<Boolean> = remoteConfig.fetchAndActivate()

    fun paymentsAvailable() = remoteConfigPaidLimits() && remoteConfigSaveTo() && !("" == "pro")

    private fun remoteBannerFollowUsOnFacebook(): Boolean = remoteConfig.getLong("banner_follow_us_on_facebook") == 1L
    private fun remoteBannerPhotoToPdfPro(): Boolean = remoteConfig.getLong("banner_photo_to_pdf_pro") == 1L
    private fun remoteBannerPhotoToDoc(): Boolean = remoteConfig.getLong("banner_photo_to_doc") == 1L

    /**
     * Banners are ranked photo-to-doc, then PDF pro, then follow-us, so at most one of the three
     * public banner methods returns true. With all three flags at 1, only bannerPhotoToDoc does.
     */
    fun bannerFollowUsOnFacebook(): Boolean =
            remoteBannerFollowUsOnFacebook() && !remoteBannerPhotoToPdfPro() && !remoteBannerPhotoToDoc()

    fun bannerPhotoToPdfPro(): Boolean = remoteBannerPhotoToPdfPro() && !remoteBannerPhotoToDoc()
    fun bannerPhotoToDoc(): Boolean = remoteBannerPhotoToDoc()

    companion object {
        fun instance(context: Context) = (context.applicationContext as App).remoteConfigController()
    }
}
