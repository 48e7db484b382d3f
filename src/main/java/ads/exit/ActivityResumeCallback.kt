/*
 * Each time an activity resumes, launches ExitAdResumeCoroutine on the main dispatcher with the
 * shared ExitAds model and the resumed activity, in a new scope created for that call.
 */
package ads.exit

import android.app.Activity

import com.zipoapps.premiumhelper.util.a_2

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class ActivityResumeCallback(val model: ExitAds) : a_2()
{
    override fun onActivityResumed(activity: Activity)
    {
        CoroutineScope(Dispatchers.Main).launch(
            block = ExitAdResumeCoroutine(
                this.model,
                activity,
                null
            )
        )
    }
}
