// Stand-in for the connector interface of the host framework that loads the C2 connector
// (integration/C2ConnectorStub); nothing in this app loads it.
package connector

import android.content.Context

interface C2Connector {
    fun init(context: Context, orientation: Int)
}
