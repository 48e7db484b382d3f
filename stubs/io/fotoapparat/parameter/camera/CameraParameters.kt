// Stand-in for fotoapparat 2.x (not served by Maven Central): the parameters of a running camera.
package io.fotoapparat.parameter.camera

import io.fotoapparat.parameter.Resolution

/**
 * Holds only the preview resolution, while fotoapparat's CameraParameters also carries flash,
 * focus, quality and other settings.
 */
data class CameraParameters(val previewResolution: Resolution)
