package com.veltedor.cameraui.integration

import android.content.Context

import androidx.annotation.Keep

import connector.C2Connector

@Keep
class C2ConnectorStub : C2Connector {
    override fun init(context: Context, orientation: Int) = Unit
}
