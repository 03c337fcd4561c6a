package asia.systemx.team

import org.json.JSONObject

class ApplyFix(
    private val activity: MainActivity,
    private val v: JSONObject,
    private val extra: JSONObject,
) : (JSONObject) -> Unit {
    override fun invoke(fix: JSONObject) {
        // Copy the extra fields and lay the fix's keys over them.
        val body = JSONObject(extra.toString())
        for (k in fix.keys()) body.put(k, fix[k])
        // The merged body is sent with the done status.
        Field.status(activity, v, "done", body)
    }
}
