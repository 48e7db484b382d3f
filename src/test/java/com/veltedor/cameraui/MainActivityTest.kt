package com.veltedor.cameraui

import android.Manifest
import android.app.Activity
import android.content.ClipData
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.View
import androidx.appcompat.app.AlertDialog
import androidx.startup.InitializationProvider
import org.robolectric.RuntimeEnvironment
import com.android.billingclient.api.BillingClient
import com.google.firebase.analytics.FirebaseAnalytics
import com.veltedor.cameraui.core.BillingController
import com.veltedor.cameraui.ui.camera.CameraFragment
import config.ConfigKeys
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import premium.PremiumManager
import rate.RateHelper

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val app = RuntimeEnvironment.getApplication() as App
    private lateinit var controller: ActivityController<MainActivity>
    private val activity get() = controller.get()

    @Before
    fun setUp() {
        FirebaseAnalytics.clearEvents()
        controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        idle()
    }

    @After
    fun tearDown() {
        BillingClient.clearTestPurchases()
        PremiumManager.getInstance().rateHelper.configuration.reset()
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    private fun click(id: Int) {
        activity.findViewById<View>(id).performClick()
        idle()
    }

    private fun nextStarted(): Intent? = shadowOf(app).nextStartedActivity

    @Test
    fun cameraOpensCameraXActivityWithCameraFragment() {
        click(R.id.ivCamera)
        val intent = nextStarted()!!
        assertEquals(CameraXActivity::class.java.name, intent.component!!.className)
        val camera = Robolectric.buildActivity(CameraXActivity::class.java, intent).setup().get()
        idle()
        assertTrue(camera.supportFragmentManager.fragments.any { it is CameraFragment })
    }

    @Test
    fun settingsOpensSettingsActivity() {
        click(R.id.iv_settings)
        assertEquals(SettingsActivity::class.java.name, nextStarted()!!.component!!.className)
    }

    /** Opens the picker and returns its request, as the system's picker receives it. */
    private fun openPicker(): Intent {
        FirebaseAnalytics.clearEvents()
        click(R.id.ivGallery)
        assertEquals(listOf("open__gallery"), FirebaseAnalytics.eventNames())
        return nextStarted()!!
    }

    private fun pick(request: Intent, resultCode: Int, data: Intent?): Intent? {
        shadowOf(activity).receiveResult(request, resultCode, data)
        idle()
        return nextStarted()
    }

    @Test
    fun galleryOpensPickerForSeveralImages() {
        val request = openPicker()
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, request.action)
        assertEquals("image/*", request.type)
        assertTrue(request.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false))
        assertEquals(activity.getString(R.string.gallery), request.getStringExtra(Intent.EXTRA_TITLE))
    }

    @Test
    fun pickingOneImageSharesItAsStream() {
        val image = Uri.parse("content://media/external/images/1")
        val sharing = pick(openPicker(), Activity.RESULT_OK, Intent().setData(image))!!
        assertEquals(SharingActivity::class.java.name, sharing.component!!.className)
        assertEquals(image, sharing.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java))
        assertFalse(sharing.hasExtra("extra_uris"))
        assertTrue(sharing.getBooleanExtra("extra_document_orientation_portrait", false))
        assertTrue(sharing.getBooleanExtra("extra_from_app", false))
    }

    @Test
    fun pickingSeveralImagesSharesThemAsUriArray() {
        val uris = listOf("content://media/external/images/1", "content://media/external/images/2")
        val clip = ClipData.newRawUri("images", Uri.parse(uris[0])).apply { addItem(ClipData.Item(Uri.parse(uris[1]))) }
        val sharing = pick(openPicker(), Activity.RESULT_OK, Intent().apply { clipData = clip })!!
        assertEquals(SharingActivity::class.java.name, sharing.component!!.className)
        assertArrayEquals(uris.toTypedArray(), sharing.getStringArrayExtra("extra_uris"))
        assertFalse(sharing.hasExtra(Intent.EXTRA_STREAM))
        assertTrue(sharing.getBooleanExtra("extra_document_orientation_portrait", false))
        assertTrue(sharing.getBooleanExtra("extra_from_app", false))
    }

    @Test
    fun pickingNothingStartsNothing() {
        assertNull(pick(openPicker(), Activity.RESULT_CANCELED, null))
        assertNull(pick(openPicker(), Activity.RESULT_OK, Intent()))
    }

    @Test
    fun medalOpensRatingFlowAndHidesOncePurchased() {
        val medal = activity.findViewById<View>(R.id.iv_medal)
        assertEquals(View.VISIBLE, medal.visibility)

        click(R.id.iv_medal)
        val rating = nextStarted()!!
        assertEquals(NewCameraActivity::class.java.name, rating.component!!.className)
        // The rating flow's screen, with the camera allowed and WorkManager started as the system would
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        Robolectric.setupContentProvider(InitializationProvider::class.java, "com.veltedor.cameraui.androidx-startup")
        val camera = Robolectric.buildActivity(NewCameraActivity::class.java, rating).setup().get()
        idle()
        assertEquals(2003, camera.dialogMode)
        assertTrue(FirebaseAnalytics.eventNames().contains("rate_page1_show"))

        // Bought elsewhere: the next resume hides the medal.
        BillingClient.addTestPurchase("photo_to_pdf_ext_features_pack_1")
        BillingController.instance(app).update()
        idle()
        assertEquals(View.VISIBLE, medal.visibility)
        controller.pause().resume()
        assertEquals(View.GONE, medal.visibility)
    }

    @Test
    fun backWithoutRateDialogLeaves() {
        // Defaults: no rate dialog on back press.
        back()
        assertNull(ShadowDialog.getLatestDialog())
        assertTrue(activity.isFinishing)
    }

    @Test
    fun backValidateIntentNeedsPositiveIntent() {
        val rateHelper = PremiumManager.getInstance().rateHelper
        rateHelper.configuration.set(ConfigKeys.RATE_ON_BACK_PRESS, true)
        rateHelper.configuration.set(ConfigKeys.RATE_MODE, RateHelper.RateMode.VALIDATE_INTENT)
        rateHelper.preferences.edit().putString("rate_intent", "negative").commit()
        back()
        assertNull(ShadowDialog.getLatestDialog())
        assertTrue(activity.isFinishing)
    }

    /** The system's back press reaches the activity's onBackPressed. */
    @Suppress("DEPRECATION")
    private fun back() {
        activity.onBackPressed()
        idle()
    }

    private fun backShowsRateDialogThenLeaves() {
        back()
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertTrue(dialog.isShowing)
        assertFalse(activity.isFinishing)
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick()
        idle()
        assertFalse(dialog.isShowing)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun backShowsRateDialogInModeAll() {
        val configuration = PremiumManager.getInstance().rateHelper.configuration
        configuration.set(ConfigKeys.RATE_ON_BACK_PRESS, true)
        configuration.set(ConfigKeys.RATE_MODE, RateHelper.RateMode.ALL)
        backShowsRateDialogThenLeaves()
    }

    @Test
    fun backShowsRateDialogAfterPositiveIntent() {
        val rateHelper = PremiumManager.getInstance().rateHelper
        rateHelper.configuration.set(ConfigKeys.RATE_ON_BACK_PRESS, true)
        rateHelper.preferences.edit().putString("rate_intent", "positive").commit()
        backShowsRateDialogThenLeaves()
    }
}
