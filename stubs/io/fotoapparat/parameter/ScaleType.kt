// Stand-in for fotoapparat 2.x (not served by Maven Central): how the preview fills its view.
package io.fotoapparat.parameter

enum class ScaleType { CenterCrop, CenterInside }
