// Stand-in for fotoapparat 2.x (not served by Maven Central): a picture that was taken.
package io.fotoapparat.result

/**
 * Offers only toBitmap(), while fotoapparat's PhotoResult can also save the picture to a file.
 */
class PhotoResult internal constructor(private val photo: () -> BitmapPhoto?) {
    fun toBitmap(): PendingResult<BitmapPhoto> = PendingResult(compute = photo)
}
