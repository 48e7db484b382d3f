/*
 * Performs one action chosen by kind, casting src to the type each action needs. Kind 0 stops a
 * running camera: it disables the sensor first, then stops the preview and releases the surface
 * and camera, and finally replaces cameraJob. Kind 2 opens a writable database under the holder's
 * lock. Kind 5 builds an indented JSON report of an error view's errors and warnings and copies it
 * to the clipboard.
 */
package app.camera

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.os.SystemClock
import android.widget.Toast
import com.yandex.div.json.ParsingException
import com.zipoapps.premiumhelper.util.p_2
import coroutines.DeferredFactory
import errors.ErrorViewController
import handlers.ResultHandler
import lifecycle.EmptyFocalPointListener
import orientation.OrientationSensor
import org.json.JSONArray
import org.json.JSONObject
import provider.InstanceProvider
import reporting.ReportingDelegate
import storage.StorageComponent
import utils.ViewExtensions
import views.DivView
import widgets.StyledView

class ErrorReportTask(private val src: Any, private val kind: Int) : () -> Any? {

    /**
     * The single-function constructor selects kind 7, which reaches the else branch: the
     * function's numeric result is multiplied by 1000, so 3 seconds becomes 3000 milliseconds.
     */
    constructor(block: () -> Any?) : this(block, 7)

    override fun invoke(): Any? = when (kind) {
        0 -> {
            val controller = src as CameraController
            val sensor = controller.orientationSensor.value as OrientationSensor
            controller.cameraDevice.apply {
                zoomListener?.setFocalPointListener(EmptyFocalPointListener.instance)
                // The steps run in the reverse of DeferredTask kind 0. Sensor events stop before
                // the camera is torn down, and the preview is stopped before the surface and
                // camera are released.
                sensor.eventListener.disable()
                val handle = selectedCamera()
                handle.recorder.logCall()
                handle.camera.stopPreview()
                handle.recorder.logCall()
                handle.surface.release()
                handle.camera.release()
                // A new job from DeferredFactory replaces the finished one on the device.
                cameraJob = DeferredFactory.create()
            }
            Unit
        }
        1 -> {
            val task = src as InstanceProvider
            val f = DeferredTask(task, 1)
            val delegate = ReportingDelegate()
            lazy(f)
            delegate
        }
        2 -> {
            val manager = (src as StorageComponent).databaseManager
            val holder = manager.holder
            // The open, the openCount increment and the addition of the current thread all happen
            // under one lock on the holder, so concurrent callers never see them partly applied.
            // Each call raises openCount by one.
            val database = synchronized(holder) {
                holder.database = holder.openHelper.writableDatabase
                holder.openCount++
                holder.threads.add(Thread.currentThread())
                holder.database!!
            }
            manager.wrap(database)
        }
        3 -> {
            val timing = DivView.timingOf(src as DivView)
            // uptimeMillis counts from boot and pauses during deep sleep, so this start time is
            // only comparable with other uptime readings.
            timing.startTime = SystemClock.uptimeMillis()
            Unit
        }
        4 -> {
            val view = src as StyledView
            ViewExtensions.resolveAttribute(view, 2130968852, null, 5)
        }
        5 -> {
            val controller = src as ErrorViewController
            // Without a binding the whole report is skipped and Unit is returned.
            if (controller.binding != null) {
                val model = controller.errorModel
                val errs = model.warnings
                val errors = JSONObject()

                // An empty list leaves its key out, so with no errors and no warnings the copied
                // report is just {}.
                if (model.errors.size > 0) {
                    val jsonErrors = JSONArray()
                    for (ex in model.errors) {
                        val item = JSONObject()
                        item.put("message", com.google.android.play.core.appupdate.d_2.a(ex))
                        item.put("stacktrace", p_2.v(ex))
                        // ParsingException entries add three more fields. org.json's put removes a
                        // key when it is given null, so json_source is absent when there is
                        // nothing to serialize.
                        if (ex is ParsingException) {
                            item.put("reason", ex.c)
                            item.put("json_source", ex.d?.serialize())
                            item.put("json_summary", ex.e)
                        }
                        jsonErrors.put(item)
                    }
                    errors.put("errors", jsonErrors)
                }

                if (errs.size > 0) {
                    val jsonWarnings = JSONArray()
                    for (ex in errs) {
                        val item = JSONObject()
                        item.put("warning_message", ex.message)
                        item.put("stacktrace", p_2.v(ex))
                        jsonWarnings.put(item)
                    }
                    errors.put("warnings", jsonWarnings)
                }

                // toString(4) indents each nesting level by four spaces, which keeps the pasted
                // report readable.
                val summary = errors.toString(4)
                val viewH = controller.rootView
                // The as? cast yields null if the service is not a ClipboardManager. In that case
                // nothing is copied and no toast appears.
                val clipboard = viewH.context.getSystemService(Context.CLIPBOARD_SERVICE) as? ClipboardManager
                if (clipboard != null) {
                    clipboard.setPrimaryClip(
                        ClipData("Error report", arrayOf("text/plain"), ClipData.Item(summary))
                    )
                    Toast.makeText(viewH.context, "Error details are at your clipboard!", Toast.LENGTH_SHORT).show()
                }
            }
            Unit
        }
        6 -> {
            (src as ResultHandler).invoke(null)
            Unit
        }
        else -> ((src as () -> Any?).invoke() as Number).toLong() * 1000L
    }
}
