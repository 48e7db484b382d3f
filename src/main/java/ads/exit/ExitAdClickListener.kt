package ads.exit

import android.view.View
import android.view.ViewGroup

import com.veltedor.cameraui.R
import com.veltedor.cameraui.ui.ixreren.PdfListActivity
import com.yandex.mobile.ads.impl.eu
import com.yandex.mobile.ads.impl.ps0
import com.yandex.mobile.ads.impl.x_2

/**
 * Click listener whose action is chosen by [param]; action 0 clears the exit ad container,
 * hides the exit ad and finishes the activity.
 */
class ExitAdClickListener(val param: Int, val obj1: Any?, val obj2: Any?) : View.OnClickListener {
    override fun onClick(clickedView: View?) {
        // Only 0 and 1 are matched; any other value takes the last branch. Each branch casts obj1
        // and obj2 and throws ClassCastException if they are not the types that branch expects.
        when (param)
        {
            0 ->
            {
                val activity = obj1 as PdfListActivity
                val model = obj2 as ExitAds
                val containerView = activity.findViewById<ViewGroup>(R.id.exit_ad_container)
                // The !! throws if the activity's layout has no exit_ad_container.
                containerView!!.removeAllViews()
                model.exitAdVisible = false
                activity.finish()
            }
            1 ->
            {
                ps0.d(obj1 as ps0, obj2 as eu.g_2, clickedView)
            }
            else ->
            {
                x_2.b(obj1 as x_2, obj2 as eu.c_2, clickedView)
            }
        }
    }
}
