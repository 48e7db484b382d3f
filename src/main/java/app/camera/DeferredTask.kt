/*
 * Runs one deferred action chosen by kind, casting src to the type that action needs, so a
 * mismatched src throws ClassCastException. Kind 0 starts a CameraController's camera and then
 * wires and enables its orientation sensor. Kinds 1 to 5 fetch, release or update components. Any
 * other kind treats src as a function that returns a count of minutes and gives back milliseconds:
 * 5 becomes 5 × 60,000 = 300,000.
 */
package app.camera

import callbacks.CameraCallback
import cleanup.Cleanup
import components.ComponentSource
import coroutines.PendingState
import errors.ErrorViewController
import errors.ErrorViewState
import histogram.HistogramReporter
import holders.ComponentHolder
import io.fotoapparat.exception.camera.CameraException
import lifecycle.CameraStarter
import orientation.OrientationSensor
import provider.InstanceProvider
import support.DatabaseManager
import targets.ComponentTarget
import widgets.StyledView

class DeferredTask(private val src: Any, private val kind: Int) : () -> Any? {

    override fun invoke(): Any? = when (kind) {
        0 -> {
            val controller = src as CameraController
            val dev = controller.cameraDevice
            // Reading value creates the sensor on first use, even when the state check below then
            // throws.
            val sensor = controller.orientationSensor.value as OrientationSensor
            val err = controller.mainThreadErrorCallback
            // Only a job still in PendingState may start, so a second start call fails here before
            // any camera work is done.
            if (dev.cameraJob.currentState() !is PendingState) {
                throw IllegalStateException("Camera has already started!")
            }
            try {
                // The listener is attached and events are enabled only after a successful start.
                CameraStarter.start(dev, sensor)
                sensor.listener = CameraCallback(dev, 4)
                sensor.eventListener.enable()
            } catch (e: CameraException) {
                err(e)
            }
            Unit
        }
        1 -> (src as InstanceProvider).get() as HistogramReporter
        2 -> {
            Cleanup.release(src as DatabaseManager.Connection)
            Unit
        }
        3 -> {
            val holder = src as ComponentHolder
            com.google.android.play.core.appupdate.d_2(holder.first as ComponentSource, holder.second as ComponentTarget)
        }
        4 -> (src as StyledView).context.resources.getDimension(2131165711)
        5 -> {
            val model = (src as ErrorViewController).errorModel
            model.updateState(ErrorViewState.copy(model.state, false, 0, 0, null, null, 30))
            Unit
        }
        else -> ((src as () -> Any?).invoke() as Number).toLong() * 60_000L
    }
}
