/*
 * Fills the given layout from a cash response: a hero tile with cash on hand and any limit, a QR
 * button when cash is held, a card of past counts, then a fixed note. Amounts are minor units that
 * are passed to money for display.
 */
package asia.systemx.team

import android.widget.LinearLayout
import asia.systemx.core.ui.Tone
import asia.systemx.core.ui.Ui
import org.json.JSONObject

class CashLoaded(
    private val activity: MainActivity,
    private val body: LinearLayout,
) : (JSONObject) -> Unit {
    override fun invoke(d: JSONObject) {
        val ui = activity.ui
        val cash = d.optLong("cash_minor")
        val limit = d.optLong("limit_minor")
        // Tone is DOWN when a positive limit is below the cash (limit 5000, cash 8000), WARN for
        // any other positive cash, and OK at zero.
        body.addView(
            ui.hero(
                "cash", money(cash),
                if (limit > 0) activity.s(R.string.tile_cash_limit, money(limit))
                else activity.s(R.string.tile_cash_h),
                t = if (limit in 1..<cash) Tone.DOWN else if (cash > 0) Tone.WARN else Tone.OK,
            ),
        )
        if (cash > 0) {
            body.addView(
                ui.button(activity.s(R.string.cash_hand), Ui.Kind.PRIMARY, "qr") {
                    Field.cashQr(activity)
                },
            )
        }

        val hist = objs(d.optJSONArray("history"))
        if (hist.isNotEmpty()) {
            activity.section(body, activity.s(R.string.cash_history))
            val c = ui.card()
            ui.divided(c)
            hist.forEach { h ->
                val diff = h.optLong("diff_minor")
                // The subtitle keeps the first 16 characters of done_at, with T turned into a
                // space, plus the comment; empty parts are dropped before joining.
                val sub = listOf(
                    h.optString("done_at").take(16).replace('T', ' '),
                    h.optString("comment"),
                ).filter { it.isNotEmpty() }.joinToString(" · ")
                c.addView(
                    ui.prow(
                        "cash",
                        money(h.optLong("counted_minor")),
                        sub,
                        right = if (diff == 0L) activity.s(R.string.cash_match) else money(diff),
                        t = if (diff < 0) Tone.DOWN else if (diff > 0) Tone.WARN else Tone.OK,
                    ),
                )
            }
            body.addView(c)
        }
        body.addView(ui.note(activity.s(R.string.cash_note)))
    }
}
