/*
 * Button handler that opens navigation for order v through Nav.open with the given pref.
 */
package asia.systemx.team

import org.json.JSONObject

internal class NavOpenAction(private val activity: MainActivity, private val v: JSONObject, private val pref: String) : Function0<Unit> {
    override fun invoke() = Nav.open(activity, v, pref)
}
