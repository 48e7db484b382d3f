/*
 * Builds one camera Device from the constructor arguments and the dispatcher shared through the
 * companion object, so every controller gets the same dispatcher. The orientation sensor, start
 * task and stop task all reach that device and the sensor through this controller.
 * ClassCastException is thrown if a task is given a source of the wrong type.
 */
package app.camera

import android.content.Context
import callbacks.CameraCallback
import device.Device
import dispatch.CameraDispatcher
import handlers.ErrorHandler
import instantiation.CameraInstantiator
import preview.CameraView
import preview.FocusView
import scale.ScaleType
import settings.CameraSettingsSource
import support.CameraProvider
import views.FrameProcessor

class CameraController(
    context: Context,
    config: CameraView,
    preview: FocusView,
    frameProcs: FrameProcessor,
    scaleType: ScaleType,
    errorHandler: ErrorHandler,
    settings: CameraSettingsSource
) {
    val dispatcher = executor

    val cameraSettings = settings
    val mainThreadErrorCallback = CameraCallback(errorHandler, 0)

    val cameraDevice: Device = Device(
        settings,
        CameraProvider(context),
        scaleType,
        config,
        preview,
        dispatcher,
        CameraInstantiator(null),
        frameProcs
    )

    /**
     * Kind 0 makes ContextAction build an OrientationSensor from the context and this controller's
     * device the first time value is read.
     */
    val orientationSensor: Lazy<Any> = lazy(ContextAction(0, context, this))

    init {
        settings.logCall()
    }

    companion object {
        @JvmField
        val executor = CameraDispatcher()
    }
}
