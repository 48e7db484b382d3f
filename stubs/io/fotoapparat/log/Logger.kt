// Stand-in for fotoapparat 2.x (not served by Maven Central): the camera's loggers.
package io.fotoapparat.log

import android.util.Log

fun interface Logger {
    fun log(message: String)
}

/** Writes to logcat under the tag "Fotoapparat". */
fun logcat(): Logger = Logger { Log.d("Fotoapparat", it) }

/** Hands every message to each of [loggers]. */
fun loggers(vararg loggers: Logger): Logger = Logger { message -> loggers.forEach { it.log(message) } }
