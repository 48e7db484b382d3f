/*
 * Bridges AppLovin's callback-based native ad loading to coroutines by resuming waiting
 * continuations with a PHResult when a load ends. On success, the holder's continuation gets the
 * ad wrapped with its loader, and the constructor's continuation gets Unit. On failure, the load
 * callback's continuation and the constructor's continuation both get a failure carrying the error
 * message.
 */
package app.ads

import admanager.AppLovinNativeProvider

import com.applovin.mediation.MaxAd
import com.applovin.mediation.MaxError
import com.applovin.mediation.nativeAds.MaxNativeAdListener
import com.applovin.mediation.nativeAds.MaxNativeAdLoader
import com.applovin.mediation.nativeAds.MaxNativeAdView
import com.zipoapps.premiumhelper.util.PHResult

import kotlin.coroutines.resume
import kotlinx.coroutines.CancellableContinuation

class AppLovinNativeAdListener(
    val holder: AppLovinNativeProvider.ResultHolder,
    val adLoader: MaxNativeAdLoader,
    val callback: AppLovinNativeProvider.LoadCallback,
    val continuation: CancellableContinuation<PHResult<Unit>>,
) : MaxNativeAdListener() {
    override fun onNativeAdLoaded(nativeAdView: MaxNativeAdView?, nativeAd: MaxAd?) {
        // Only an active continuation is resumed, so a cancelled or already-resumed waiter is
        // skipped; a null ad becomes a failure instead of a wrapper.
        holder.continuation.takeIf { it.isActive }?.let { cont ->
            nativeAd?.let {
                cont.resume(PHResult.Success(AppLovinNativeAdWrapper(adLoader , it)))
            } ?: cont.resume(PHResult.Failure(IllegalStateException("The ad is empty")))

        }
        continuation.takeIf { it.isActive }?.resume(PHResult.Success(Unit))
    }

    override fun onNativeAdLoadFailed(adUnitId: String?, error: MaxError?) {
        // Here the message falls back to an empty string when the error or its message is null,
        // while the failure below may carry a null message.
        callback.continuation.resume(PHResult.Failure(IllegalStateException(error?.message.orEmpty())))
        continuation.takeIf { it.isActive }?.let {
            it.resume(PHResult.Failure(IllegalStateException(error?.message)))
        }
    }

    override fun onNativeAdClicked(ad: MaxAd?) {

    }

    override fun onNativeAdExpired(ad: MaxAd?) {

    }

}
