/*
 * Builds a stock document from the place's item list and posts it. The user picks a kind (count,
 * receipt or writeoff) and fills quantities per product id, either by scanning a barcode or by
 * typing into a sheet. The kind and counts fields are the shared state: render reads them, while
 * scanned and the sheets write them. post sends them as a stock_doc action and resets them on
 * success; an empty kind brings back the kind chooser.
 */
package asia.systemx.team

import android.text.Editable
import android.text.TextWatcher
import android.widget.LinearLayout
import asia.systemx.core.ui.Tone
import asia.systemx.core.ui.Ui
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

// Складские документы места: пересчёт, приёмка, списание (stock_doc).
class StockScreen(a: StandActivity, ui: Ui, redraw: () -> Unit)
    : RoleScreen(a, ui, redraw) {
    override val key = "stock"
    override val path = "/team/device/stock"
    override val every = 600_000L

    private var kind = ""                       // пусто — выбор вида
    /**
     * Keyed by optInt("id"), so an item with no id falls under 0.
     */
    private val counts = mutableMapOf<Int, Double>()  // product_id → посчитано
    private var reason = ""

    override fun idle() = kind.isEmpty()

    // Скан: +1 к позиции с совпавшим sku; неизвестный код — только тост.
    fun scanned(code: String) {
        // Matches sku exactly; if several items share a sku, only the first one is incremented.
        val item = objs(data?.optJSONArray("items")).firstOrNull { it.optString("sku") == code }
        if (item == null) { ui.toast(a.getString(R.string.sk_unknown, code)); return }
        val id = item.optInt("id")
        // A missing entry starts at 1.0, and an existing 2.0 becomes 3.0.
        counts[id] = (counts[id] ?: 0.0) + 1
        redraw()
    }

    override fun render(body: LinearLayout) {
        val d = data
        if (d == null) { body.addView(ui.note(a.getString(R.string.loading))); return }
        if (kind.isEmpty()) {
            body.addView(ui.text(a.getString(R.string.sk_title), 24f, true, title = true))
            for ((k, lbl) in listOf("count" to R.string.sk_count, "receipt" to R.string.sk_receipt,
                "writeoff" to R.string.sk_writeoff)) {
                body.addView(ui.button(a.getString(lbl), Ui.Kind.SECONDARY, "box") {
                    // Clearing here keeps quantities entered for one kind from carrying into
                    // another.
                    kind = k; counts.clear(); redraw()
                })
            }
            return
        }
        body.addView(ui.text(a.getString(
            if (kind == "count") R.string.sk_count else if (kind == "receipt") R.string.sk_receipt
            else R.string.sk_writeoff), 22f, true, title = true))
        body.addView(ui.button(a.getString(R.string.sk_scan), Ui.Kind.GHOST, "scan") {
            a.scanQr(a.getString(R.string.sk_scan)) { scanned(it) }
        })
        val card = ui.card().also(ui::divided)
        // Only the first 300 items are shown, but post compares against the full array length.
        for (item in objs(d.optJSONArray("items")).take(300)) {
            val id = item.optInt("id")
            val c = counts[id]
            card.addView(ui.prow("box", item.optString("title"),
                a.getString(R.string.sk_now, item.optDouble("qty").toString()),
                c?.toString() ?: "—",
                if (c == null) Tone.NEUTRAL else Tone.INFO) {
                val input = ui.input(item.optString("title")).apply {
                    inputType = android.text.InputType.TYPE_CLASS_NUMBER or
                        android.text.InputType.TYPE_NUMBER_FLAG_DECIMAL
                }
                ui.sheet(item.optString("title"), a.getString(R.string.sk_qty)) { box, dlg ->
                    box.addView(input)
                    box.addView(ui.button(a.getString(R.string.sk_ok), Ui.Kind.PRIMARY) {
                        // The comma swap lets "2,5" parse as 2.5; empty or unparseable input keeps
                        // the old value, yet the sheet still closes.
                        input.text.toString().replace(',', '.').toDoubleOrNull()
                            ?.let { counts[id] = it }
                        dlg.dismiss(); redraw()
                    })
                }.show()
            })
        }
        body.addView(card)
        if (kind == "writeoff") {
            val reasonField = ui.input(a.getString(R.string.sk_reason))
            // The field is rebuilt on every render, so its text is restored from reason and kept
            // in sync by the watcher.
            reasonField.setText(reason)
            reasonField.addTextChangedListener(object : TextWatcher {
                override fun afterTextChanged(s: Editable?) { reason = s?.toString() ?: "" }
                override fun beforeTextChanged(s: CharSequence?, st: Int, c: Int, af: Int) {}
                override fun onTextChanged(s: CharSequence?, st: Int, b: Int, c: Int) {}
            })
            body.addView(reasonField)
        }
        body.addView(ui.buttons(
            ui.button(a.getString(R.string.back), Ui.Kind.GHOST) { kind = ""; counts.clear(); redraw() },
            ui.button(a.getString(R.string.sk_post), Ui.Kind.PRIMARY) { post(d) }))
    }

    private fun post(d: JSONObject) {
        if (counts.isEmpty()) { ui.toast(a.getString(R.string.sk_empty)); return }
        val all = d.optJSONArray("items")?.length() ?: 0
        // Each counted product becomes one line; every call to go creates a new 32-character
        // client_id.
        val go = { restUnchanged: Boolean ->
            val lines = JSONArray(counts.map { (pid, q) ->
                JSONObject().put("product_id", pid).put("qty", q)
            })
            val payload = JSONObject().put("kind", kind).put("place_id", d.optInt("place_id"))
                .put("lines", lines).put("reason", reason)
                .put("rest_unchanged", restUnchanged)
                .put("client_id", UUID.randomUUID().toString().replace("-", ""))
            act("stock_doc", payload) { kind = ""; counts.clear()
                // Runs only as the act callback, so counts survive if the action does not call it.
                ui.toast(a.getString(R.string.sk_posted)) }
        }
        // Пересчёт не всех позиций: спросить, оставить ли остальные без изменений.
        if (kind == "count" && counts.size < all) {
            // With 300 items and 120 counted, the subtitle gets 180. Only the confirm button
            // posts, with rest_unchanged true; closing the sheet posts nothing.
            ui.sheet(a.getString(R.string.sk_rest_q),
                a.getString(R.string.sk_rest_sub, all - counts.size)) { box, dlg ->
                box.addView(ui.button(a.getString(R.string.sk_rest_ok), Ui.Kind.PRIMARY) {
                    dlg.dismiss(); go(true) })
            }.show()
        } else go(false)
    }
}
