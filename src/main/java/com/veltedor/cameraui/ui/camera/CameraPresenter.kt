/*
 * Moxy presenter that keeps the last produced document and lazily builds settings and a document
 * processor; it tells the view to init on the first attach and to resume on every attach.
 */
package com.veltedor.cameraui.ui.camera

import app.camera2.CameraView as CameraMvpView
import com.veltedor.cameraui.core.OutputFile
import moxy.InjectViewState
import moxy.MvpPresenter

@InjectViewState
class CameraPresenter : MvpPresenter<CameraMvpView>() {

    var outputFile: OutputFile? = null

    val settings by lazy(StorageFactory)

    val processor by lazy(DocumentProcessorFactory)

    override fun attachView(view: CameraMvpView) {
        super.attachView(view)
        viewState.resume()
    }

    override fun onFirstViewAttach() {
        super.onFirstViewAttach()
        viewState.init()
    }
}
