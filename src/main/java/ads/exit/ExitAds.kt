/*
 * Builds the view shown as an exit ad and tracks whether it is on screen. getNativeAdView and
 * getBannerView each ask the ad manager whether their ad type is allowed. Each then builds an
 * ExitViewContainer or returns null, logging or swallowing exceptions instead of throwing them.
 * attachExitView puts the chosen view into the activity's exit ad container. exitAdVisible and
 * currentExitView are mutable state shared with the listeners and coroutines that show and dismiss
 * the ad.
 */
package ads.exit

import T5.a_2

import android.content.Context
import android.util.DisplayMetrics
import android.view.Display
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import com.veltedor.cameraui.App
import com.veltedor.cameraui.R
import com.veltedor.cameraui.ui.ixreren.PdfListActivity
import com.google.android.gms.ads.nativead.NativeAd
import com.google.android.gms.ads.nativead.NativeAdView
import com.zipoapps.premiumhelper.e_2
import com.zipoapps.premiumhelper.util.A_2
import com.zipoapps.premiumhelper.util.B_2

import k6.b_2

import kotlin.math.roundToInt

import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine

/**
 * Manages displaying and lifecycle handling for exit ads shown to users.
 */
class ExitAds(val adManager: a_2, val app: App?) {
    /**
     * Pairs the ad view with a flag that is true for the native path and false for the banner
     * path; exitView itself may be null.
     */
    data class ExitViewContainer(val exitView: View?, val isNative: Boolean)

    private val log by q6.d_2("PremiumHelper")
    var lifecycleCallback: ActivityResumeCallback? = null
    /**
     * Set back to false by ExitAdClickListener and ExitAdDismissListener when the ad is closed.
     */
    var exitAdVisible = false
    /**
     * Holds the view chosen by loadExitAdCoroutine, or null when no native view was obtained.
     */
    var currentExitView: ExitViewContainer? = null

    /**
     * When premiumHelper.h.h() is true, returns false without reading the config; otherwise the
     * result is the config flag b_2.C.
     */
    fun shouldShowExitAd(): Boolean {
        val premiumHelper = e_2.a_2.a()
        val config = premiumHelper.i
        val isPremium = premiumHelper.h.h()
        if (isPremium) return false
        return config.g(b_2.C)
    }

    fun attachExitView(activity: PdfListActivity, containerView: ExitViewContainer) {
        val adContainer = activity.findViewById<ViewGroup>(R.id.exit_ad_container)
        if (adContainer != null) {
            val containerTag = containerView.exitView
            // Android throws when adding a view that already has a parent, so an attached view is
            // left where it is. The progress bar is hidden in either case.
            if (containerTag?.parent == null) {
                adContainer.addView(containerTag)
            }
            val progressbar = activity.findViewById<View>(R.id.exit_ad_progressbar)
            progressbar!!.visibility = View.GONE
        }
    }

    /**
     * Returns null when native ads are not allowed, when the fetch result is not A_2.c_2, or when
     * any exception is raised. The APPLOVIN provider goes through getAdView instead of inflating a
     * layout.
     */
    suspend fun getNativeAdView(context: Context, container: ViewGroup, isNativeAllowed: Boolean): ExitViewContainer? {
        return try {
            if (adManager.f(a_2.a_3.NATIVE, true)) {
                if (adManager.f == b_2.a_2.APPLOVIN) {
                    ExitViewContainer(getAdView(context), true)
                } else {
                    // Attempt to fetch native ad using AdManager
                    val adResult = adManager.h(true) as A_2

                    when (adResult) {
                        is A_2.c_2 -> {
                            // Successfully fetched ad, inflate native ad view
                            val inflater = LayoutInflater.from(context)
                            // attachToRoot is false, so the container only supplies layout params;
                            // attachExitView adds the view later.
                            val adView = inflater.inflate(R.layout.native_ad_big_layout_exit, container, false) as NativeAdView
                            val nativeAd = adResult.b as NativeAd
                            e6.a_2.a(nativeAd, adView)
                            ExitViewContainer(adView, true)
                        }

                        else -> {
                            // Log failure if ad is not successfully fetched
                            log.c("Failed to get native ad for ExitAd view. Error: ${B_2.a(adResult)}")
                            null
                        }
                    }
                }
            }
            else
            {
                null
            }
        } catch (exception: Exception) {
            // Log any exception that occurs during ad fetching
            log.c("Failed to get native ad for ExitAd view. Error: ${exception.message}")
            null
        }
    }

    suspend fun getAdView(context: Context): View? {
        try {
            // Suspends until ExitAdViewCoroutine, launched in GlobalScope, resumes the
            // continuation. Any exception raised while waiting is logged and turned into null.
            val adView: View? = suspendCancellableCoroutine { continuation ->
                GlobalScope.launch(block = ExitAdViewCoroutine(this@ExitAds, continuation, context, null))
            }
            return adView
        } catch (exception: Exception) {
            log.d(exception)
            return null
        }
    }

    suspend fun getBannerView(activity: PdfListActivity): ExitViewContainer?
    {
        val bannerAllowed: Boolean = this.adManager.f(a_2.a_3.BANNER, true)
        if (!bannerAllowed)
        {
            return null
        }

        val metrics: DisplayMetrics = DisplayMetrics()
        val defaultDisplay: Display = activity.windowManager.defaultDisplay
        defaultDisplay.getMetrics(metrics)
        val density: Float = metrics.density
        // Converts the pixel width by density before rounding. For example, 1080 px at density
        // 2.75 gives 392.7, which rounds to 393 and is passed along with 250.
        val adSize = Y5.f_2.a_2((metrics.widthPixels / density).roundToInt(), 250)

        val banner: Y5.a_2? = try
        {
            // Any exception from the request is swallowed and treated as no banner.
            this.adManager.h.a(adSize, false, true) as Y5.a_2?
        }
        catch (e: Exception)
        {
            null
        }

        // Once banners are allowed, a container is always returned, even when the banner or its
        // view is null, so callers must check exitView.
        return ExitViewContainer(exitView = banner?.view, isNative = false)
    }
}
