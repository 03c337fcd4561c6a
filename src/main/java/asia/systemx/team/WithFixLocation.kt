/*
 * Receives the result of a location lookup and closes the waiting dialog. A good reading is handed
 * on at once, with no no_fix flag. Otherwise a sheet appears: retry starts withFix again with the
 * same then, and the other button passes the reading on flagged no_fix.
 */
package asia.systemx.team

import android.app.Dialog
import android.location.Location

import asia.systemx.core.ui.Ui

import org.json.JSONObject

// good reading goes straight on; a bad one lets the user retry or go on without a fix
internal class WithFixLocation(private val then: (JSONObject) -> Unit, private val ui: Ui, private val activity: MainActivity, private val wait: Dialog) : (Location?) -> Unit {
    override fun invoke(location: Location?) = with(Field) {
        // runCatching ignores any failure while closing the wait dialog, so the result is still
        // handled.
        runCatching { wait.dismiss() }
        when {
            Fix.good(location) -> then(Fix.put(JSONObject(), location, noFix = false))
            else ->
                ui.sheet(activity.s(R.string.fix_bad), activity.s(R.string.fix_bad_sub)) { layout, dialog ->
                    layout.addView(ui.button(activity.s(R.string.fix_retry), Ui.Kind.SECONDARY) {
                        dialog.dismiss()
                        withFix(activity, then)
                    })
                    layout.addView(ui.button(activity.s(R.string.fix_go), Ui.Kind.PRIMARY) {
                        dialog.dismiss()
                        then(Fix.put(JSONObject(), location, noFix = true))
                    })
                }.show()
        }
    }
}
