/*
 * Dials the stop's phone: every non-digit is dropped, so "+7 (900) 123" becomes tel:+7900123.
 */
package asia.systemx.team

import org.json.JSONObject

internal class FieldStopCall(private val a: MainActivity, private val v: JSONObject)
        : () -> Unit {
    override fun invoke() {
        val digits = v.optString("phone").filter { it.isDigit() }
        a.openUrl("tel:+$digits")
    }
}
