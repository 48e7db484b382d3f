// Stand-in for Firebase Remote Config's settings (not served by Maven Central): the settings the
// app builds, kept by FirebaseRemoteConfig.setConfigSettingsAsync.
package com.google.firebase.remoteconfig

class FirebaseRemoteConfigSettings private constructor(val minimumFetchIntervalInSeconds: Long) {

    class Builder {
        // 12 hours, Remote Config's documented default.
        private var minimumFetchIntervalInSeconds = 12 * 60 * 60L

        fun setMinimumFetchIntervalInSeconds(seconds: Long): Builder = apply {
            // Keeps a negative value as given, unlike Firebase, whose builder throws
            // IllegalArgumentException.
            minimumFetchIntervalInSeconds = seconds
        }

        fun build() = FirebaseRemoteConfigSettings(minimumFetchIntervalInSeconds)
    }
}
