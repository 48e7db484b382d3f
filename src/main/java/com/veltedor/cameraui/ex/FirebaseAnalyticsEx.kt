/*
 * Logs an analytics event by name, with the parameter bundle optional.
 */
package com.veltedor.cameraui.ex

import android.os.Bundle

import com.google.firebase.analytics.FirebaseAnalytics

fun FirebaseAnalytics.logEvent(event: String, bundle: Bundle? = null) { logEvent(event, bundle) }
