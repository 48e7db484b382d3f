/*
 * Moxy view contract for the camera screen. Commands use AddToEndSingleStrategy by default, so
 * each method's latest call is kept and replayed to a view that reattaches. Members marked
 * OneExecutionStateStrategy run once and are never replayed.
 */
package app.camera2

import com.veltedor.cameraui.core.OutputFile
import moxy.MvpView
import moxy.viewstate.strategy.AddToEndSingleStrategy
import moxy.viewstate.strategy.OneExecutionStateStrategy
import moxy.viewstate.strategy.StateStrategyType

@StateStrategyType(AddToEndSingleStrategy::class)
interface CameraView : MvpView {
    @StateStrategyType(OneExecutionStateStrategy::class)
    fun showSavedPhoto(photo: OutputFile)

    @StateStrategyType(OneExecutionStateStrategy::class)
    fun showPhotoPreview(photo: OutputFile, mirrored: Boolean)

    @StateStrategyType(OneExecutionStateStrategy::class)
    fun showPhoto(photo: OutputFile)

    @StateStrategyType(OneExecutionStateStrategy::class)
    fun shareDocument(file: OutputFile)

    @StateStrategyType(OneExecutionStateStrategy::class)
    fun onSaveFinished(file: OutputFile, isSuccess: Boolean)

    @StateStrategyType(OneExecutionStateStrategy::class)
    fun saveToGallery(file: OutputFile)

    /**
     * Not replayed either: the presenter calls it on every attach, and a replay would start a
     * second camera.
     */
    @StateStrategyType(OneExecutionStateStrategy::class)
    fun resume()

    /**
     * Default strategy: for example, after setLoading(true) then setLoading(false), only
     * setLoading(false) is replayed.
     */
    fun init()

    fun setLoading(loading: Boolean)

    fun hideLoading()

    fun setProgressVisible(visible: Boolean)
}
