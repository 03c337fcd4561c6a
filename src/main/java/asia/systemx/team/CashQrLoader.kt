/*
 * Fetches a cash QR payload from the API, encodes it as a QR bitmap and shows it in a sheet with
 * the expected amount. If the call fails, it shows an offline toast instead. View work is posted
 * with runOnUiThread, and closing the sheet reloads field data and redraws the activity.
 */
package asia.systemx.team

import android.view.Gravity
import android.widget.ImageView
import asia.systemx.core.ui.Ui
import com.google.zxing.BarcodeFormat
import com.journeyapps.barcodescanner.BarcodeEncoder

class CashQrLoader(
    private val activity: MainActivity,
    private val ui: Ui,
) : () -> Unit {
    override fun invoke() {
        val data = runCatching {
            activity.repo.api.call("POST", "/team/device/field/cash/qr")
        }.getOrNull()
        // Display size in dp is the screen width less 64, capped at 320 and floored at 160, so 360
        // gives 296 and 200 gives 160.
        val side = minOf(activity.resources.configuration.screenWidthDp - 64, 320).coerceAtLeast(160)
        val bmp =
            data?.let {
                // The QR is encoded at 600 by 600 pixels, then scaled to fit the square view sized
                // by side.
                BarcodeEncoder().encodeBitmap(
                    it.optString("qr"),
                    BarcodeFormat.QR_CODE,
                    600,
                    600,
                )
            }
        activity.runOnUiThread {
            if (data == null || bmp == null) {
                ui.toast(activity.s(R.string.cash_qr_offline))
                return@runOnUiThread
            }
            ui.sheet(
                activity.s(R.string.cash_qr_t),
                activity.s(R.string.cash_qr_sub, money(data.optLong("expected_minor"))),
            ) { box, _ ->
                box.addView(
                    ImageView(activity).apply {
                        adjustViewBounds = true
                        setImageBitmap(bmp)
                        contentDescription = activity.s(R.string.cash_qr_t)
                        layoutParams = ui.lp(ui.dp(side), ui.dp(side), top = 8).apply { gravity = Gravity.CENTER_HORIZONTAL }
                    },
                )
                box.addView(ui.note(activity.s(R.string.cash_qr_ttl)))
            }.apply {
                // Reload the field data once the QR sheet is closed.
                setOnDismissListener {
                    activity.repo.async {
                        activity.repo.load("field", "/team/device/field")
                        activity.runOnUiThread { activity.render() }
                    }
                }
            }.show()
        }
    }
}
