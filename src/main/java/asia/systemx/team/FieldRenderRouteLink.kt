/*
 * Opens the whole-day route link taken from the captured payload.
 */
package asia.systemx.team

import org.json.JSONObject

internal class FieldRenderRouteLink(private val a: MainActivity, private val d: JSONObject) : () -> Unit {
    override fun invoke() {
        a.openUrl(d.optString("all_link"))
    }
}
