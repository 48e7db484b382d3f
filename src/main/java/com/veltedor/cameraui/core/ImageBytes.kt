/*
 * Holds an encoded image with its pixel size and makes rotated or rescaled copies. Each copy is
 * made by decoding to a Bitmap, transforming it and re-encoding through toByteArray. Both
 * operations return the same object when there is nothing to change, and recycle both bitmaps once
 * the new bytes exist.
 */
package com.veltedor.cameraui.core

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.util.Size
import com.veltedor.cameraui.ex.toByteArray

/**
 * width and height are taken as given; rotate crops the decoded bitmap to exactly this area.
 */
class ImageBytes(
    val byteArray: ByteArray,
    val width: Int,
    val height: Int
) {

    fun rotate(rotation: Float): ImageBytes {
        if (rotation == 0f) {
            return this
        }

        val bitmapSrc = BitmapFactory.decodeByteArray(byteArray, 0, byteArray.size)
        val matrix = Matrix()
        matrix.postRotate(rotation)
        // For 90 degrees a 4000x3000 source comes out 3000x4000, which is why the new size is read
        // from bitmapNew.
        val bitmapNew = Bitmap.createBitmap(bitmapSrc, 0, 0, width, height, matrix, true)
        val imageBytesNew = ImageBytes(
            byteArray = bitmapNew.toByteArray(),
            width = bitmapNew.width,
            height = bitmapNew.height
        )
        // Recycling happens only after encoding, since a recycled bitmap can no longer be read.
        bitmapSrc.recycle()
        bitmapNew.recycle()
        return imageBytesNew
    }

    fun size() = Size(width, height)

    override fun toString(): String {
        return "ImageBytes(byteArray=${byteArray.size}, width=$width, height=$height)"
    }

    fun scaleTo(targetSize: Size): ImageBytes {
        // Size equality compares width and height, so a matching target skips the decode and
        // encode.
        if (targetSize == size()) {
            return this
        }

        val bitmapSrc = BitmapFactory.decodeByteArray(byteArray, 0, byteArray.size)
        // Both target dimensions are applied exactly, so the aspect ratio changes unless the
        // caller keeps it.
        val bitmapNew = Bitmap.createScaledBitmap(
            bitmapSrc,
            targetSize.width,
            targetSize.height,
            true
        )
        val imageBytesNew = ImageBytes(
            byteArray = bitmapNew.toByteArray(),
            width = bitmapNew.width,
            height = bitmapNew.height
        )
        bitmapSrc.recycle()
        bitmapNew.recycle()
        return imageBytesNew
    }
}
