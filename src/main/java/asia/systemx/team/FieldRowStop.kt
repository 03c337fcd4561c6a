/*
 * Row tap handler: opens the stop screen for this visit.
 */
package asia.systemx.team

import org.json.JSONObject

internal class FieldRowStop(private val a: MainActivity, private val v: JSONObject) : () -> Unit {
    override fun invoke() {
        a.go("stop", v)
    }
}
