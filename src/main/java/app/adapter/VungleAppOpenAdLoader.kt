/*
 * Subclasses the app-open renderer with the given ad factory, but overrides two hooks so that a
 * successful load triggers no further work and no bidding token is ever supplied.
 */
package app.adapter

import com.google.android.gms.ads.mediation.MediationAdLoadCallback
import com.google.android.gms.ads.mediation.MediationAppOpenAd
import com.google.android.gms.ads.mediation.MediationAppOpenAdCallback
import com.google.android.gms.ads.mediation.MediationAppOpenAdConfiguration
import com.vungle.ads.AdConfig

import factory.VungleAdFactory
import renderer.VungleAppOpenAdRenderer

class VungleAppOpenAdLoader(
    adConfiguration: MediationAppOpenAdConfiguration,
    callback: MediationAdLoadCallback<MediationAppOpenAd, MediationAppOpenAdCallback>,
    delegate: VungleAdFactory
) : VungleAppOpenAdRenderer(adConfiguration, callback, delegate) {
    override fun onAdLoadSuccess(adConfig: AdConfig, adConfiguration: MediationAppOpenAdConfiguration) {
    }

    override fun getBiddingToken(adConfiguration: MediationAppOpenAdConfiguration): String? {
        // A null token means no bidding token is offered, whatever configuration is passed in.
        return null;
    }
}
