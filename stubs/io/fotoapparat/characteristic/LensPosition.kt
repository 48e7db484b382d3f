// Stand-in for fotoapparat 2.x (not served by Maven Central): the lenses of a device.
package io.fotoapparat.characteristic

/**
 * Has no External lens, unlike fotoapparat, whose LensPosition also has one.
 */
enum class LensPosition { Back, Front }
