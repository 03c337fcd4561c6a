/*
 * Fills the finish dialog's box in order: a payment-method picker for cash-on-delivery orders, a
 * delivery photo label and camera button, a signature pad unless the conf turns it off, an error
 * line and the done button. Nothing here validates. The chips, camera button and pad are handed
 * the shared refs, list and box, and DoneSubmit reads them only when done is pressed.
 */
package asia.systemx.team

import android.app.Dialog
import android.view.View
import android.widget.LinearLayout

import asia.systemx.core.ui.Ui

import java.io.File

import kotlin.jvm.internal.Ref

import org.json.JSONObject

/**
 * Builds the finish sheet. pay, payPhoto and photos are shared with PayMethodSelect and DoneSubmit, so
 * the picks made here are what the submitter checks.
 */
internal class DoneSheet(
    private val ui: Ui,
    private val v: JSONObject,
    private val activity: MainActivity,
    private val amount: Long,
    private val conf: JSONObject,
    private val pay: Ref.ObjectRef<String>,
    private val id: Int,
    private val payPhoto: Ref.ObjectRef<File?>,
    private val photos: MutableList<File>,
) : Function2<LinearLayout, Dialog, Unit> {
    override fun invoke(box: LinearLayout, dialog: Dialog) {
        // Created empty at the start but added near the end, so it sits just above the done button
        // where DoneSubmit writes its messages.
        val err = ui.error("")

        // Cash on delivery: how the client paid the amount.
        if (v.optString("pay_kind") == "cod") {
            box.addView(ui.section(activity.s(R.string.pay_how, money(amount))))
            val methods = ui.flow()
            val pick = ArrayList<View>()
            val photoRow = ui.column()
            for ((k, label) in listOf("cash" to R.string.pay_cash, "kaspi_qr" to R.string.pay_kaspi_qr,
                "transfer" to R.string.pay_transfer)) {
                // Empty holder passed to PayMethodSelect before the chip exists, then filled just
                // below, so the handler can find its own chip.
                val c = Ref.ObjectRef<View?>()
                val chip = ui.chip(activity.s(label), false, PayMethodSelect(pay, k, pick, c, photoRow, ui, amount, v, activity, id, payPhoto))
                c.element = chip
                // Every chip goes into pick, so any chip's handler can reach all three.
                pick += chip
                methods.addView(chip)
            }
            box.addView(methods)
            box.addView(photoRow)
            box.addView(ui.note(activity.s(R.string.not_fiscal)))
        }

        // Delivery photo; the conf decides whether it is required.
        val photoState = ui.text(activity.s(R.string.photo_n, 0), 12.5f, false, ui.pal.muted)
        box.addView(ui.section(activity.s(
            if (conf.optBoolean("photo_required", true)) R.string.photo_req else R.string.photo_opt)))
        box.addView(photoState)
        box.addView(ui.button(activity.s(R.string.photo_take), Ui.Kind.SECONDARY, "cam",
            PhotoShoot(activity, id, photos, photoState)))

        // Client signature, unless the conf turns it off.
        if (conf.optBoolean("signature", true)) {
            box.addView(ui.section(activity.s(R.string.sign_client)))
            val pad = SignaturePad(activity, ui.pal.text)
            pad.layoutParams = ui.lp(h = ui.dp(150), top = 6)
            pad.background = ui.shape(ui.pal.surface, 12, ui.pal.border)
            box.addView(pad)
            box.addView(ui.button(activity.s(R.string.sign_clear), Ui.Kind.GHOST) { pad.clear() })
            // When signature is off, no pad is stored here, so DoneSubmit's safe cast finds none
            // and no signature file is kept.
            box.tag = pad // for the submitter below
        }

        box.addView(err)
        box.addView(ui.button(activity.s(R.string.st_done), Ui.Kind.PRIMARY, "check",
            DoneSubmit(v, pay, err, activity, payPhoto, conf, photos, box, dialog, id)))
    }
}
