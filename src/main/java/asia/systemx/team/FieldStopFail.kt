/*
 * Fail button handler; hands the visit to Field.fail.
 */
package asia.systemx.team

import org.json.JSONObject

internal class FieldStopFail(private val a: MainActivity, private val v: JSONObject) : () -> Unit {
    override fun invoke() {
        Field.fail(a, v)
    }
}
