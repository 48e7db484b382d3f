/*
 * Reads build-time settings from app resources: the document processor class name, the first
 * version with in-app purchases, and the pro and in-app switches. Every call reads the resource
 * again; nothing is cached.
 */
package com.veltedor.cameraui.core

import android.content.Context
import com.veltedor.cameraui.App
import com.veltedor.cameraui.R

class ConfigController(val context: Context) {

    companion object {
        fun instance(context: Context): ConfigController {
            return (context.applicationContext as App).configController()
        }
    }


    fun documentProcessorClass(): String {
        return context.getString(R.string.document_processor)
    }

    fun firstVersionWithInApp(): String {
        return context.getString(R.string.first_version_with_in_app)
    }

    fun proVersion(): Boolean {
        return context.resources.getBoolean(R.bool.pro_version)
    }

    fun enabledInApp(): Boolean {
        return context.resources.getBoolean(R.bool.enable_in_app)
    }
}
