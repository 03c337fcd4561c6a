/*
 * Runs when a payment method chip is tapped: it stores the method key in the shared pay ref, dims
 * every chip, lights the chosen one, then rebuilds payBox. Cash gets quick-pick sum chips with a
 * change readout; any other method gets a hint and a camera button whose result lands in payPhoto.
 * The Ref holders are shared with the caller, so later code reads the choice and the photo from
 * them.
 */
package asia.systemx.team

import android.view.View
import android.widget.LinearLayout
import asia.systemx.core.ui.Ui
import java.io.File
import kotlin.jvm.internal.Ref
import org.json.JSONObject

class PayMethodSelect(
    private val pay: Ref.ObjectRef<String>,
    private val k: String,
    private val chips: List<View>,
    private val c: Ref.ObjectRef<View?>,
    private val payBox: LinearLayout,
    private val ui: Ui,
    private val amount: Long,
    private val v: JSONObject,
    private val activity: MainActivity,
    private val id: Int,
    private val payPhoto: Ref.ObjectRef<File?>,
) : () -> Unit {
    override fun invoke() {
        pay.element = k
        chips.forEach { it.alpha = 0.55f }
        // c must hold this chip's view before invoke, or the non-null assertion throws.
        c.element!!.alpha = 1f
        payBox.removeAllViews()
        if (k == "cash") {
            // Quick-pick sums; tapping one shows the change due.
            val fromMinor = if (v.isNull("change_from_minor")) 0L else v.optLong("change_from_minor")
            val sums = Field.quickSums(amount, fromMinor)
            val change = ui.text("", 15f, bold = true)
            val g = ui.flow()
            sums.forEach { sum ->
                g.addView(
                    ui.chip(
                        if (sum == amount) {
                            activity.s(R.string.cash_exact)
                        } else {
                            money(sum)
                        },
                        false,
                    ) {
                        change.text =
                            if (sum == amount) {
                                activity.s(R.string.change_none)
                            } else {
                                // Change is sum minus amount, e.g. paying 5000 on 4500 shows 500.
                                activity.s(R.string.change_is, money(sum - amount))
                            }
                    },
                )
            }
            payBox.addView(g)
            payBox.addView(change)
        } else {
            payBox.addView(
                ui.note(
                    activity.s(
                        if (k == "kaspi_qr") R.string.kaspi_qr_hint else R.string.transfer_hint,
                    ),
                ),
            )
            val photoState = ui.text(activity.s(R.string.pay_photo_need), 12.5f, false, ui.pal.muted)
            payBox.addView(photoState)
            payBox.addView(
                ui.button(activity.s(R.string.pay_photo_take), Ui.Kind.SECONDARY, "cam") {
                    // A null file leaves payPhoto and the status text as they were.
                    Field.shootLocal(activity, id, "pay") { file ->
                        if (file != null) {
                            payPhoto.element = file
                            photoState.text = activity.s(R.string.pay_photo_ok)
                        }
                    }
                },
            )
        }
    }
}
