/*
 * A callable that reports the "acc" status through Field.status.
 */
package asia.systemx.team

import org.json.JSONObject

internal class StopAcc(private val activity: MainActivity, private val json: JSONObject) : () -> Unit {
    override fun invoke() = Field.status(activity, json, "acc")
}
