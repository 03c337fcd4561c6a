/*
 * Runs when done is pressed and checks the picks in order: a method for cod orders, a payment
 * photo for kaspi_qr or transfer, then delivery photos when required. It stops at the first gap
 * with a message in err and leaves the dialog open. Once all checks pass it saves any drawn
 * signature, closes the dialog and hands ApplyFix to Field.withFix.
 */
package asia.systemx.team

import android.app.Dialog
import android.widget.LinearLayout
import android.widget.TextView

import java.io.File

import kotlin.jvm.internal.Ref

import org.json.JSONObject

internal class DoneSubmit(
    private val v: JSONObject,
    private val pay: Ref.ObjectRef<String>,
    private val err: TextView,
    private val activity: MainActivity,
    private val payPhoto: Ref.ObjectRef<File?>,
    private val conf: JSONObject,
    private val photos: MutableList<File>,
    private val box: LinearLayout,
    private val dialog: Dialog,
    private val id: Int,
) : Function0<Unit> {
    override fun invoke() {
        if ((v.optString("pay_kind") == "cod") && pay.element.isEmpty()) {
            err.text = activity.s(R.string.e_pay)
            return
        }
        if (pay.element in setOf("kaspi_qr", "transfer") && payPhoto.element == null) {
            err.text = activity.s(R.string.e_pay_photo)
            return
        }
        // Same default as the sheet: a missing photo_required counts as true.
        if (conf.optBoolean("photo_required", true) && photos.isEmpty()) {
            err.text = activity.s(R.string.e_photo)
            return
        }
        // An untouched pad is dropped, so a blank signature is never saved. No pad at all also
        // gives null.
        val signature = (box.tag as? SignaturePad)?.takeUnless { it.empty() }
        if (signature != null) {
            Photos.keep(activity, id, signature.png(), "sig")
        }
        dialog.dismiss()
        // The fix carries the photo count, for example 2 after two shots. pay_method is JSON null,
        // not "", when nothing was picked. pay_photo_pending is added only when a payment photo
        // exists.
        Field.withFix(activity,
            ApplyFix(activity, v, JSONObject()
                .put("photos_pending", photos.size)
                .put("pay_method", pay.element.ifEmpty { JSONObject.NULL })
                .also { if (payPhoto.element != null) it.put("pay_photo_pending", true) })
        )
    }
}
