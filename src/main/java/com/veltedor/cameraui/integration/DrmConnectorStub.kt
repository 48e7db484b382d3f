package com.veltedor.cameraui.integration

import android.app.Activity

import androidx.annotation.Keep

import connector.DrmConnector

@Keep
class DrmConnectorStub : DrmConnector {
    override fun validateActivity(activity: Activity) = Unit
}
