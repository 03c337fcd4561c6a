/*
 * Fail button handler: it needs a chosen reason, then at least one door photo, and shows the first
 * missing one in err. When both are present it dismisses the dialog and passes FailWithFix to
 * Field.withFix.
 */
package asia.systemx.team

import android.app.Dialog
import android.widget.TextView

import java.io.File

import kotlin.jvm.internal.Ref

import org.json.JSONObject

internal class FailSubmit(private val reason: Ref.ObjectRef<String>, private val err: TextView, private val activity: MainActivity, private val photos: MutableList<File>, private val dialog: Dialog, private val v: JSONObject) : Function0<Unit> {
    override fun invoke() {
        if (reason.element.isEmpty()) {
            err.text = activity.s(R.string.e_reason)
            return
        }
        if (photos.isEmpty()) {
            err.text = activity.s(R.string.e_door)
            return
        }
        dialog.dismiss()
        Field.withFix(activity, FailWithFix(activity, v, reason, photos))
    }
}
