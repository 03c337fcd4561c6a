/*
 * Posts the location, if known, to the optimize endpoint, then reloads field data on the calling
 * thread. It switches to the UI thread only to show a toast and re-render. A failed call becomes
 * null and shows the offline message, and the reload still runs.
 */
package asia.systemx.team

import android.location.Location

import org.json.JSONObject

internal class OptimizeCall(private val loc: Location?, private val activity: MainActivity) : Function0<Unit> {
    override fun invoke() {
        // With no location the body is an empty object.
        val body = JSONObject().apply { if (loc != null) { put("lat", loc.latitude); put("lon", loc.longitude) } }
        val r = runCatching { activity.repo.api.call("POST", "/team/device/field/optimize", body) }.getOrNull()
        activity.repo.load("field", "/team/device/field")
        activity.runOnUiThread {
            activity.ui.toast(if (r == null) activity.s(R.string.e_order_offline)
            else activity.s(R.string.optimized, r.optInt("skipped"), r.optInt("pinned")))
            activity.render()
        }
    }
}
