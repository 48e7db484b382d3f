package com.veltedor.cameraui.ui.camera

import documents.OutputFile
import moxy.InjectViewState
import moxy.MvpPresenter
import mvp.CameraMvpView

@InjectViewState
class CameraPresenter : MvpPresenter<CameraMvpView>() {

    var outputFile: OutputFile? = null

    /**
     * Built on first access only.
     */
    private val storage by lazy(StorageFactory)

    private val processor by lazy(DocumentProcessorFactory)

    /**
     * Every attach, including reattach after onStop, restarts the camera through resume.
     */
    override fun attachView(view: CameraMvpView) {
        super.attachView(view)
        viewState.resume()
    }

    /**
     * Runs once per presenter instance, not on every reattach.
     */
    override fun onFirstViewAttach() {
        super.onFirstViewAttach()
        viewState.init()
    }
}
