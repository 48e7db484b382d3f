/*
 * Encodes a bitmap as JPEG bytes in memory, using quality 55 for low-quality requests and 85
 * otherwise.
 */
package app.ui

import android.graphics.Bitmap
import java.io.ByteArrayOutputStream

fun compressToJpeg(bitmap: Bitmap, lowQuality: Boolean): ByteArray {
    val output = ByteArrayOutputStream()
    val quality = if (lowQuality) 55 else 85
    bitmap.compress(Bitmap.CompressFormat.JPEG, quality, output)
    return output.toByteArray()
}
