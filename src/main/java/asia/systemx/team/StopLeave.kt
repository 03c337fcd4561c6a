/*
 * A callable that hands its activity and JSON to Field.leave.
 */
package asia.systemx.team

import org.json.JSONObject

internal class StopLeave(private val activity: MainActivity, private val json: JSONObject) : () -> Unit {
    override fun invoke() = Field.leave(activity, json)
}
