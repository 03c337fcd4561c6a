/*
 * Invoking it makes the same Field.leave call that StopLeave makes.
 */
package asia.systemx.team

import org.json.JSONObject

internal class StopLeaveAgain(private val activity: MainActivity, private val json: JSONObject) : () -> Unit {
    override fun invoke() = Field.leave(activity, json)
}
