/*
 * Implemented by fragments whose host activity asks them first, as CameraXActivity does.
 */
package callbacks

/**
 * A screen part that gets the first say on a back press: true when it consumed the press, false to
 * let the activity's default back run.
 */
interface BackPressHandler {
    fun onBackPressed(): Boolean
}
