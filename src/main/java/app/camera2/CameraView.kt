package app.camera2

import com.veltedor.cameraui.core.PdfFile
import moxy.MvpView
import moxy.viewstate.strategy.AddToEndSingleStrategy
import moxy.viewstate.strategy.OneExecutionStateStrategy
import moxy.viewstate.strategy.StateStrategyType

/**
 * By default each command's last call is replayed to a reattached view.
 */
@StateStrategyType(AddToEndSingleStrategy::class)
interface CameraView : MvpView {
    /**
     * These commands run once and are not replayed when the view reattaches.
     */
    @StateStrategyType(OneExecutionStateStrategy::class)
    fun showSavedPhoto(photo: PdfFile)

    @StateStrategyType(OneExecutionStateStrategy::class)
    fun showPhotoPreview(photo: PdfFile, mirrored: Boolean)

    @StateStrategyType(OneExecutionStateStrategy::class)
    fun showPhoto(photo: PdfFile)

    fun resume()

    fun init()

    fun setLoading(loading: Boolean)

    fun hideLoading()
}
