// Stand-in for fotoapparat 2.x (not served by Maven Central): a preview or picture size in pixels.
package io.fotoapparat.parameter

data class Resolution(val width: Int, val height: Int) {
    val aspectRatio: Float
        get() = width.toFloat() / height
}
