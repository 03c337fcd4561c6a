/*
 * Button handler that shows the Nav.sheet for order v.
 */
package asia.systemx.team

import org.json.JSONObject

internal class NavSheetAction(private val activity: MainActivity, private val v: JSONObject) : Function0<Unit> {
    override fun invoke() = Nav.sheet(activity, v)
}
