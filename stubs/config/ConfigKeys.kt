// Stand-in for the zipoapps premium helper's configuration keys (not served by Maven Central).
package config

object ConfigKeys {
    /** Boolean: a back press on the home screen may first show the rate dialog. */
    const val RATE_ON_BACK_PRESS = "rate_on_back_press"

    /** rate.RateHelper.RateMode: when the back-press rate dialog may show. */
    const val RATE_MODE = "rate_mode"
}
