// Stand-in for fotoapparat 2.x (not served by Maven Central): a picture as a bitmap, with the
// clockwise rotation in degrees that makes it upright.
package io.fotoapparat.result

import android.graphics.Bitmap

data class BitmapPhoto(val bitmap: Bitmap, val rotationDegrees: Int)
