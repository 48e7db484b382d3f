/*
 * Holds three alternative key names for an ISO setting, in a fixed order.
 */
package app.camera3

object IsoTags {
    val isoKeys =
        listOf(
            "iso",
            "iso-speed",
            "nv-picture-iso",
        )
}
