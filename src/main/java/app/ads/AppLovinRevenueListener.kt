/*
 * Reports native ad revenue to the app's analytics. Each paid event is logged as a paid impression
 * built from the ad's values, and non-premium users also get a native impression.
 */
package app.ads

import admanager.AdManager
import admanager.AppLovinNativeProvider

import com.applovin.mediation.MaxAd
import com.applovin.mediation.MaxAdRevenueListener
import com.zipoapps.premiumhelper.PremiumHelper

import revenue.AppLovinAdValues

class AppLovinRevenueListener(
    val isPremium: Boolean,
    callback: AppLovinNativeProvider.LoadCallback
) : MaxAdRevenueListener {

    override fun onAdRevenuePaid(ad: MaxAd?) {
        if (!isPremium) {
            PremiumHelper.getInstance().analytics.onAdImpression(AdManager.AdType.NATIVE, null)
        }
        // The ad must be non-null, because a null ad throws here.
        PremiumHelper.getInstance().analytics.onPaidImpression(AppLovinAdValues.fromMaxAd(ad!!))
    }
}
