/*
 * Works as one function object whose behaviour is chosen by `mode`, with `payload` holding a
 * captured value whose type depends on that mode. The argument `o` is cast to the type that mode
 * expects. Mode 0 runs an optional action when a permission requester reports. Mode 1 hands a
 * folder `Uri` to the settings activity. Mode 2 sets up an image picker config in place. Any other
 * mode renders a type projection as text. Every branch returns `Unit` except the last, which
 * returns a `String`.
 */
package app.settings.handlers

import android.content.Context
import android.net.Uri
import com.esafirm.imagepicker.features.ImagePickerConfig
import com.esafirm.imagepicker.features.ImagePickerMode
import com.esafirm.imagepicker.features.enableLog
import com.veltedor.cameraui.R
import com.veltedor.cameraui.SettingsActivity
import com.zipoapps.permissions.PermissionRequester
import kotlin.reflect.KTypeProjection
import kotlin.reflect.KVariance

/**
 * The type of `payload` must match `mode`; a mismatch only shows up as a `ClassCastException` when
 * `invoke` runs.
 */
class CallbackDispatcher(private val payload: Any?, private val mode: Int) : (Any?) -> Any? {
    @Suppress("UNCHECKED_CAST")
    override fun invoke(o: Any?): Any? {
        when (this.mode) {
            0 -> {
                val action = this.payload as (() -> Any?)?
                o as PermissionRequester
                // With a null action nothing runs, but `Unit` is still returned.
                action?.invoke()
                return Unit
            }

            1 -> {
                val activity = this.payload as SettingsActivity
                // A null `Uri` is passed through unchanged to `saveFolderUri`.
                val uri = o as Uri?
                activity.saveFolderUri(uri)
                return Unit
            }

            2 -> {
                val context = this.payload as Context
                val config = o as ImagePickerConfig
                // The config is changed in place and the branch returns `Unit`, so the caller's
                // own config object carries these settings: multiple selection, folder view,
                // images only, no camera tile, logging off.
                config.mode = ImagePickerMode.MULTIPLE
                config.isFolderMode = true
                config.isIncludeVideo = false
                config.isShowCamera = false
                config.enableLog(false)
                config.folderTitle = context.getString(R.string.gallery)
                return Unit
            }

            else -> {
                val typeReference = this.payload as kotlin.reflect.KType
                val projection = o as KTypeProjection
                val variance = projection.variance
                val type = projection.type
                var s: String
                // A star projection has a null variance and becomes "*". Otherwise the type's text
                // gets a prefix from its variance: `OUT` with type `T` gives "out T", `IN` gives
                // "in T", and `INVARIANT` gives "T" alone.
                if (variance == null) {
                    s = "*"
                } else {
                    s = type.toString()
                    s = when (variance) {
                        KVariance.INVARIANT -> s
                        KVariance.IN -> "in $s"
                        KVariance.OUT -> "out $s"
                    }
                }
                return s
            }
        }
    }
}
