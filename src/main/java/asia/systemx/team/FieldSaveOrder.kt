/*
 * Sends the new stop order with a PUT; on failure it shows an offline toast. Either way it reloads
 * the field data, then re-renders, with all UI work posted through runOnUiThread.
 */
package asia.systemx.team

import org.json.JSONArray
import org.json.JSONObject

internal class FieldSaveOrder(private val a: MainActivity, private val ids: JSONArray) : () -> Unit {
    override fun invoke() {
        // без сети — тост об офлайне; список в любом случае перечитываем
        val saved = runCatching { a.repo.api.call("PUT", "/team/device/field/order", JSONObject().put("ids", ids)) }
        if (saved.isFailure) a.runOnUiThread { a.ui.toast(a.s(R.string.e_order_offline)) }
        a.repo.load("field", "/team/device/field")
        a.runOnUiThread { a.render() }
    }
}
