// Stand-in for fotoapparat 2.x (not served by Maven Central): lens selectors, functions that pick
// one of the device's lenses (null when none fits).
package io.fotoapparat.selector

import io.fotoapparat.characteristic.LensPosition

typealias LensPositionSelector = Iterable<LensPosition>.() -> LensPosition?

fun back(): LensPositionSelector = { firstOrNull { it == LensPosition.Back } }
