/*
 * Fetches a banner exit view and attaches it on the main dispatcher. It then passes the shown ad
 * type to analyticsSender.g with the tag exit_ad. Nothing is attached or sent when the container
 * or its view is null.
 */
package ads.exit

import T5.a_2

import com.veltedor.cameraui.ui.ixreren.PdfListActivity
import com.zipoapps.premiumhelper.e_2

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun loadAndShowBannerCoroutine(
    exitAds: ExitAds,
    activity: PdfListActivity
) {
    val bannerView = exitAds.getBannerView(activity)
    if (bannerView == null || bannerView.exitView == null) {
        return
    }

    withContext(Dispatchers.Main) {
        exitAds.attachExitView(activity, bannerView)
    }

    val premiumHelper = e_2.a_2.a()
    val analyticsSender = premiumHelper.j
    val adType = if (bannerView.isNative) a_2.a_3.NATIVE else a_2.a_3.BANNER_MEDIUM_RECT
    analyticsSender.g(adType, "exit_ad")
}
