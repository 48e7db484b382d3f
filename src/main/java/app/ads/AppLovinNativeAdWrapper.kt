/*
 * Pairs a loaded native ad with the loader that produced it.
 */
package app.ads

import com.applovin.mediation.MaxAd
import com.applovin.mediation.nativeAds.MaxNativeAdLoader

data class AppLovinNativeAdWrapper(val adLoader: MaxNativeAdLoader, val nativeAd: MaxAd)
