/*
 * The Application subclass stores itself in a static field during onCreate and builds each
 * controller lazily, on first use, reusing it after that. onCreate sets the context holder first,
 * then starts billing and the remote fetch, which brings those two controllers into being. The
 * config controller is only built when it is first asked for.
 */
package com.veltedor.cameraui

import android.app.Application
import android.content.Context
import app.tracking.AppContextHolder
import com.veltedor.cameraui.core.BillingController
import com.veltedor.cameraui.core.ConfigController
import com.veltedor.cameraui.core.RateNotificationManager
import com.veltedor.cameraui.core.RemoteConfigController

/**
 * The application: creates the controllers once and hands them out. Billing connects and remote
 * config is fetched at start.
 */
class App : Application() {

    private val configController by lazy { ConfigController(this) }
    private val billingController by lazy { BillingController(this) }
    private val remoteConfigController by lazy { RemoteConfigController() }

    /**
     * One instance for the whole process, since each instance registers its own swipe receiver.
     */
    val rateNotificationManager: RateNotificationManager by lazy { RateNotificationManager(this) }

    override fun onCreate() {
        super.onCreate()
        instance = this
        // Remote config reads its defaults XML through this holder.
        AppContextHolder.INSTANCE.context = this
        billingController.init()
        remoteConfigController.fetchAndActivate()
    }

    fun configController(): ConfigController = configController

    fun billingController(): BillingController = billingController

    fun remoteConfigController(): RemoteConfigController = remoteConfigController

    companion object {
        private lateinit var instance: App

        @JvmStatic
        fun getInstance(): App = instance

        /**
         * getInstance and appContext read the static field, so both throw if called before
         * onCreate has set it.
         */
        @JvmStatic
        fun appContext(): Context = instance.applicationContext

        @JvmStatic
        fun from(context: Context): App = context.applicationContext as App
    }
}
