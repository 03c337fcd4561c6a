/*
 * Fills the fail dialog with one chip per Field.REASONS entry, a door photo label and camera
 * button, an error line, and the danger submit button. The reason ref and photos list are shared
 * with the chips, the photo callback and FailSubmit. Only FailSubmit checks them, when the button
 * is pressed.
 */
package asia.systemx.team

import android.app.Dialog
import android.view.View
import android.widget.LinearLayout

import asia.systemx.core.ui.Ui

import java.io.File

import kotlin.jvm.internal.Ref

import org.json.JSONObject

internal class FailSheet(
    private val ui: Ui,
    private val activity: MainActivity,
    private val reason: Ref.ObjectRef<String>,
    private val v: JSONObject,
    private val photos: MutableList<File>,
) : Function2<LinearLayout, Dialog, Unit> {
    override fun invoke(box: LinearLayout, dialog: Dialog) {
        val err = ui.error("")
        val reasons = ui.flow()
        val chips = ArrayList<View>()
        for ((k, label) in Field.REASONS) {
            // The holder is filled after the chip is built, so FailChip can brighten its own chip.
            // chips is read at click time, so it holds every chip.
            val ref = Ref.ObjectRef<View?>()
            val c = ui.chip(activity.s(label), false, FailChip(reason, k, chips, ref))
            ref.element = c
            chips += c
            reasons.addView(c)
        }
        box.addView(reasons)

        // Door photo; at least one is needed before the order can be failed.
        val photoState = ui.text(activity.s(R.string.door_hint), 12.5f, false, ui.pal.muted)
        // Starts with the hint text; FailPhotoCallback swaps in a photo count after the first
        // shot.
        box.addView(photoState)
        box.addView(ui.button(activity.s(R.string.photo_take), Ui.Kind.SECONDARY, "cam", FailPhotoAction(activity, v, photos, photoState)))

        box.addView(err)
        box.addView(ui.button(activity.s(R.string.st_fail), Ui.Kind.DANGER, null, FailSubmit(reason, err, activity, photos, dialog, v)))
    }
}
