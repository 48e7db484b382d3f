/*
 * Process-wide executors created on first access: three independent single-thread executors, each
 * running its tasks one at a time in submission order, plus a main-looper handler.
 */
package app.tasks

import android.os.Handler
import android.os.Looper
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

object CameraExecutors {
    @JvmField
    val workerExecutor: ExecutorService = Executors.newSingleThreadExecutor()
    @JvmField
    val mainHandler: Handler = Handler(Looper.getMainLooper())
    @JvmField
    val serialExecutor: ExecutorService = Executors.newSingleThreadExecutor()
    @JvmField
    val taskExecutor: ExecutorService = Executors.newSingleThreadExecutor()
}
