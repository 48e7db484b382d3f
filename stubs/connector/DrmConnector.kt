// Stand-in for the connector interface of the host framework that loads the DRM connector
// (integration/DrmConnectorStub); nothing in this app loads it.
package connector

import android.app.Activity

interface DrmConnector {
    fun validateActivity(activity: Activity)
}
