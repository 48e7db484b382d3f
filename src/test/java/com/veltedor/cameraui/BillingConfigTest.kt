/*
 * Robolectric tests for the app's billing, remote config and settings controllers, run against the
 * real App from RuntimeEnvironment. The test BillingClient and FirebaseRemoteConfig take seeded
 * purchases and remote values. tearDown clears both after every test and activates again, so the
 * next test sees the defaults. Billing and purchase callbacks arrive on the main looper, so tests
 * idle it before reading results. Most tests use the App's own controller, which started
 * connecting in App.onCreate. A fresh one is built when a test needs an unconnected controller or
 * one whose resources turn in-app billing off.
 */
package com.veltedor.cameraui

import android.content.Context
import android.content.ContextWrapper
import android.content.res.Resources
import android.os.Looper
import org.robolectric.RuntimeEnvironment
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingResult
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.veltedor.cameraui.core.BillingController
import com.veltedor.cameraui.core.DocumentProcessor
import com.veltedor.cameraui.core.RemoteConfigController
import com.veltedor.cameraui.core.SettingsController
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class BillingConfigTest {
    /**
     * The application Robolectric creates from the manifest, already through onCreate.
     */
    private val app = RuntimeEnvironment.getApplication() as App
    private val billing get() = app.billingController()
    /**
     * The product id the feature pack is bought under. Tests seed purchases with it.
     */
    private val pack = "photo_to_pdf_ext_features_pack_1"

    @After
    fun tearDown() {
        // Purchases seeded by one test must not show up as owned in the next.
        BillingClient.clearTestPurchases()
        FirebaseRemoteConfig.getInstance().setRemoteValues(emptyMap())
        // Activates the emptied values, so the controller reads the bundled defaults again.
        FirebaseRemoteConfig.getInstance().fetchAndActivate()
    }

    /**
     * Runs everything posted to the main looper, which is where billing and purchase callbacks are
     * delivered.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** Starts a purchase flow from a screen and returns what its listener heard. */
    private fun purchase(controller: BillingController = billing): List<Boolean> {
        val results = mutableListOf<Boolean>()
        // A real activity is built because the purchase flow is launched from one.
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        controller.featurePack1Purchase(activity) { results += it }
        // The listener may be called later, so results is read only after the looper is idle.
        idle()
        return results
    }

    @Test
    fun purchaseFlowFailsForUnpaidUser() {
        // Lets the App's own billing connection finish before ready is checked.
        idle()
        assertTrue(billing.ready())
        // With no seeded purchase, the flow reports failure exactly once.
        assertEquals(listOf(false), purchase())
        assertFalse(billing.featurePack1IsPurchased())
    }

    @Test
    fun purchaseFailsBeforeSkuIsKnown() {
        // A fresh controller has not connected, so the feature pack's details are unknown.
        BillingClient.addTestPurchase(pack)
        assertEquals(listOf(false), purchase(BillingController(app)))
    }

    @Test
    fun purchaseFlowSucceedsAndPremiumFollows() {
        idle()
        BillingClient.addTestPurchase(pack)
        // Exactly one success is reported, and the controller's purchased flag follows it.
        assertEquals(listOf(true), purchase())
        assertTrue(billing.featurePack1IsPurchased())
    }

    @Test
    fun unacknowledgedPurchaseIsAcknowledged() {
        idle()
        // The false argument seeds the purchase as not yet acknowledged.
        BillingClient.addTestPurchase(pack, false)
        // update reads purchases again, and idling lets any acknowledgement it starts finish.
        billing.update()
        idle()
        assertTrue(billing.featurePack1IsPurchased())
        // What the store now holds, seen through a client of its own.
        val client = BillingClient.newBuilder(app).enablePendingPurchases().setListener { _, _ -> }.build()
        client.startConnection(object : BillingClientStateListener {
            override fun onBillingSetupFinished(result: BillingResult) {}
            override fun onBillingServiceDisconnected() {}
        })
        idle()
        // single() also checks that the store holds exactly one purchase.
        assertTrue(client.queryPurchases(BillingClient.SkuType.INAPP).purchasesList!!.single().isAcknowledged)
    }

    @Test
    fun disabledBillingNeverConnectsNorReportsPurchases() {
        BillingClient.addTestPurchase(pack)
        // Built on an App whose enable_in_app resource is false.
        val controller = BillingController(appWithInAppDisabled())
        controller.init()
        controller.update()
        // After init, update and idling, the controller must still not be ready.
        idle()
        assertFalse(controller.ready())
        assertFalse(controller.featurePack1IsPurchased())
        // Purchasing through it reports one failure rather than staying silent.
        assertEquals(listOf(false), purchase(controller))
    }

    /** An App whose resources say enable_in_app false. */
    private fun appWithInAppDisabled(): App {
        // The real resources answer everything except the one overridden boolean.
        val real = app.resources
        @Suppress("DEPRECATION")
        val resources = object : Resources(real.assets, real.displayMetrics, real.configuration) {
            override fun getBoolean(id: Int) = if (id == R.bool.enable_in_app) false else real.getBoolean(id)
        }
        // A bare App that is never given onCreate, so the companion's instance stays the real App.
        val disabled = App()
        val base = object : ContextWrapper(app) {
            override fun getResources() = resources
            // Returning disabled makes App.from on this context resolve to the new App, not the
            // real one.
            override fun getApplicationContext(): Context = disabled
        }
        // attachBaseContext is protected, so reflection sets the wrapper as the new App's base
        // context.
        ContextWrapper::class.java.getDeclaredMethod("attachBaseContext", Context::class.java)
            .apply { isAccessible = true }.invoke(disabled, base)
        return disabled
    }

    @Test
    fun remoteConfigDefaultsAndBannerPriority() {
        val remote = RemoteConfigController.instance(app)
        // Bundled defaults: payments available, no banner.
        assertTrue(remote.paymentsAvailable())
        assertFalse(remote.bannerPhotoToDoc() || remote.bannerPhotoToPdfPro() || remote.bannerFollowUsOnFacebook())

        val config = FirebaseRemoteConfig.getInstance()
        // A local helper that replaces the remote values and activates them through the controller
        // under test.
        fun fetch(vararg values: Pair<String, Any>) {
            config.setRemoteValues(mapOf(*values))
            remote.fetchAndActivate()
        }
        // With all three banners at 1, only photo-to-doc reads true: doc ranks first, then pro,
        // then facebook.
        fetch("banner_photo_to_doc" to 1, "banner_photo_to_pdf_pro" to 1, "banner_follow_us_on_facebook" to 1)
        assertEquals(listOf(true, false, false),
            listOf(remote.bannerPhotoToDoc(), remote.bannerPhotoToPdfPro(), remote.bannerFollowUsOnFacebook()))
        fetch("banner_photo_to_pdf_pro" to 1, "banner_follow_us_on_facebook" to 1)
        assertEquals(listOf(false, true, false),
            listOf(remote.bannerPhotoToDoc(), remote.bannerPhotoToPdfPro(), remote.bannerFollowUsOnFacebook()))
        // photo-to-doc at 2 does not count, so facebook, the only banner at 1, wins.
        fetch("banner_follow_us_on_facebook" to 1, "banner_photo_to_doc" to 2)
        // Only exactly 1 counts as on.
        assertEquals(listOf(false, false, true),
            listOf(remote.bannerPhotoToDoc(), remote.bannerPhotoToPdfPro(), remote.bannerFollowUsOnFacebook()))

        // Both payment flags must be on.
        fetch("paid_limits" to 1, "paid_settings_save_to" to 0)
        // Here paid_settings_save_to is off.
        assertFalse(remote.paymentsAvailable())
        fetch("paid_limits" to 2, "paid_settings_save_to" to 1)
        // Here paid_limits is 2, which is not on.
        assertFalse(remote.paymentsAvailable())
    }

    @Test
    fun appStartActivatesFetchedValues() {
        // Seeded but not yet activated, so the controller still returns the default.
        FirebaseRemoteConfig.getInstance().setRemoteValues(mapOf("paid_limits" to 0))
        assertTrue(RemoteConfigController.instance(app).paymentsAvailable())
        // Running onCreate again triggers its fetchAndActivate, which makes the seeded 0 visible.
        app.onCreate()
        assertFalse(RemoteConfigController.instance(app).paymentsAvailable())
    }

    @Test
    fun oldUserComparesFirstVersionWithFirstInAppVersion() {
        // The preferences file these checks edit. commit makes each write take effect before the
        // next check.
        val prefs = app.getSharedPreferences("photo2pdf_prefs", Context.MODE_PRIVATE)
        val settings = SettingsController.with(app)
        // No first version stored means not an old user.
        assertFalse(settings.oldUser())
        fun firstVersion(version: String) = prefs.edit().putString("key_first_version", version).commit()
        // A first version older than the first in-app version makes an old user.
        firstVersion("0.9.5")
        assertTrue(settings.oldUser())
        // The first in-app version itself does not count as old.
        firstVersion(app.getString(R.string.first_version_with_in_app))
        assertFalse(settings.oldUser())
        // A later version such as 1.10 is not an old user either.
        firstVersion("1.10")
        assertFalse(settings.oldUser())
    }

    @Test
    fun documentProcessorNamesLoadableProcessor() {
        // Both the configured class name and the resource default must name a loadable class.
        for (name in listOf(app.configController().documentProcessorClass(), app.getString(R.string.def_document_processor))) {
            // getConstructor throws if the class has no constructor taking a Context.
            val processor = Class.forName(name).getConstructor(Context::class.java).newInstance(app)
            assertTrue(processor is DocumentProcessor)
        }
    }
}
