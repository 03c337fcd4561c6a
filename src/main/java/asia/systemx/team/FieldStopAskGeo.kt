/*
 * Sends visit_ask_geo with this visit's id, passing a confirmation toast text.
 */
package asia.systemx.team

import org.json.JSONObject

internal class FieldStopAskGeo(private val a: MainActivity, private val v: JSONObject) : () -> Unit {
    override fun invoke() {
        a.repo.act("visit_ask_geo", JSONObject().put("visit_id", v.optInt("id")), okToast = a.s(R.string.ask_geo_sent))
    }
}
