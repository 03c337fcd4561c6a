/*
 * Done button handler; hands the visit to Field.done.
 */
package asia.systemx.team

import org.json.JSONObject

internal class FieldStopDone(private val a: MainActivity, private val v: JSONObject) : () -> Unit {
    override fun invoke() {
        Field.done(a, v)
    }
}
