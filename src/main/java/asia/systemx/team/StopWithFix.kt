/*
 * Obtains a location payload through Field.withFix, then reports status "here" with it.
 */
package asia.systemx.team

import org.json.JSONObject

internal class StopWithFix(private val activity: MainActivity, private val json: JSONObject) : () -> Unit {
    override fun invoke() = Field.withFix(activity) {p -> Field.status(activity, json, "here", p) }
}
