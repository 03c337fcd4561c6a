/*
 * Builds the per-visit screen sections for two roles. master shows works, materials, a running
 * total and start/close actions for a job visit, and sales shows debt, check-in, shelf photo,
 * order and done actions. Every user action goes through a.repo.act, and its callback calls
 * reload, which fetches the field snapshot again off the UI thread and redraws. The material and
 * order sheets first load the stock snapshot in the background, then build their rows on the UI
 * thread. Photos are kept locally with Photos.keep and queued by Photos.schedule, so payloads
 * carry only pending counts or flags.
 */
package asia.systemx.team

import android.text.InputType
import android.view.View
import android.widget.LinearLayout
import asia.systemx.core.ui.Tone
import asia.systemx.core.ui.Ui
import java.io.File
import org.json.JSONArray
import org.json.JSONObject

/** Разделы по роли: работа (мастер), продажи (торговый). */
object Jobs {
    /**
     * reload — заново загрузить field-снимок в фоне и перерисовать
     * экран на UI-потоке.
     */
    private fun reload(a: MainActivity) { a.repo.async { a.repo.load("field", "/team/device/field"); a.runOnUiThread { a.render() } } }

    // ---------------- работа ----------------

    fun master(a: MainActivity, v: JSONObject, body: LinearLayout) {
        // A missing status becomes "", which matches no branch below, so neither start nor close
        // buttons appear.
        val ui = a.ui; val id = v.optInt("id"); val status = v.optString("status")
        val works = objs(v.optJSONArray("works"))
        if (works.isNotEmpty()) {
            a.section(body, a.s(R.string.jb_works))
            val card = ui.card(); ui.divided(card)
            // Every row is tappable, but the toggle is sent only in "work". The index i is the
            // row's position in the works array, so it is only meaningful if the server keeps the
            // same order.
            works.forEachIndexed { i, w ->
                val done = w.optBoolean("done")
                card.addView(ui.prow(if (done) "check" else "task", w.optString("title"), "",
                    money(w.optLong("price_minor")), if (done) Tone.OK else Tone.NEUTRAL) {
                    if (status == "work") {
                        // Sends the inverted done flag without changing the row here; the new
                        // state appears only after reload redraws the screen.
                        a.repo.act("job_toggle", JSONObject().put("visit_id", id).put("index", i).put("done", !done)) { reload(a) }
                    }
                })
            }
            body.addView(card)
        }
        val mats = objs(v.optJSONArray("materials"))
        // During "work" the section is shown even with no materials, so the add button is
        // reachable before the first one exists.
        if (mats.isNotEmpty() || status == "work") {
            a.section(body, a.s(R.string.jb_materials))
            val card = ui.card(); ui.divided(card)
            mats.forEach { card.addView(ui.prow("box", it.optString("title"),
                "× ${it.optDouble("qty")}", money((it.optDouble("qty") * it.optLong("price_minor")).toLong()))) }
            body.addView(card)
            if (status == "work") body.addView(ui.button(a.s(R.string.jb_add_material), Ui.Kind.GHOST, "plus") { material(a, id) })
        }
        // The total applies the same per-line truncation as the rows, so it equals their sum. Both
        // done and undone works count; for example, works 5000 plus a material of 499 gives 5499.
        val total = works.sumOf { it.optLong("price_minor") } +
            mats.sumOf { (it.optDouble("qty") * it.optLong("price_minor")).toLong() }
        body.addView(ui.note(a.s(R.string.jb_total, money(total))))
        when (status) {
            "here" -> body.addView(ui.button(a.s(R.string.jb_start), Ui.Kind.PRIMARY, "bolt") {
                // The before photo is optional. A null result still starts work, with
                // photos_pending 0; a photo gives 1. before_photos is sent empty because the image
                // stays local.
                a.takePhoto { f ->
                    val p = JSONObject().put("visit_id", id).put("before_photos", JSONArray())
                        .put("photos_pending", if (f == null) 0 else 1)
                    // Only the shrunk copy is kept, and the original capture file is removed.
                    if (f != null) { Photos.keep(a, id, Field.shrink(f), "before"); f.delete() }
                    a.repo.act("job_work", p) { Photos.schedule(a); reload(a) }
                }
            })
            "work" -> body.addView(ui.button(a.s(R.string.jb_close), Ui.Kind.PRIMARY, "check") { close(a, v, total) })
        }
    }

    /** Материал: из остатков машины. */
    private fun material(a: MainActivity, visitId: Int) {
        val ui = a.ui
        // async + runOnUiThread: загрузка вне UI-потока, лист — на нём.
        a.repo.async {
            // Runs on the background thread; the sheet below lists at most the first 200 stock
            // items.
            val stock = objs(a.repo.load("stock", "/team/device/stock")?.optJSONArray("items"))
            a.runOnUiThread { ui.sheet(a.s(R.string.jb_add_material), a.s(R.string.jb_from_car)) { box, dlg ->
                stock.take(200).forEach { s ->
                    box.addView(ui.prow("box", s.optString("title"), a.s(R.string.sk_now, s.optDouble("qty").toString()),
                        money(s.optLong("price_minor"))) {
                        // The field is created outside the nested sheet, so the OK handler reads
                        // the same view that was added to it.
                        val qty = ui.input(a.s(R.string.sk_qty)).apply { inputType = InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_FLAG_DECIMAL }
                        ui.sheet(s.optString("title"), a.s(R.string.sk_qty)) { b2, d2 ->
                            b2.addView(qty)
                            b2.addView(ui.button(a.s(R.string.sk_ok), Ui.Kind.PRIMARY) {
                                // A comma is treated as the decimal point, so "1,5" becomes 1.5.
                                // Empty or unparsable text becomes 0.0 and is still sent.
                                val q = qty.text.toString().replace(',', '.').toDoubleOrNull() ?: 0.0
                                a.repo.act("job_material", JSONObject().put("visit_id", visitId)
                                    .put("product_id", s.optInt("id")).put("qty", q)) { reload(a) }
                                // Both sheets close right after sending, without waiting for the
                                // act callback.
                                d2.dismiss(); dlg.dismiss()
                            })
                        }.show()
                    })
                }
            }.show() }
        }
    }

    /** Закрытие: сумма, оплата, фото после работы, подпись клиента. */
    private fun close(a: MainActivity, v: JSONObject, total: Long) {
        val ui = a.ui; val id = v.optInt("id")
        // Holds the chosen method key; it stays empty until a chip is tapped, and the close button
        // refuses an empty value.
        var pay = ""
        val photos = mutableListOf<File>()
        ui.sheet(a.s(R.string.jb_close), a.s(R.string.jb_total, money(total))) { box, dlg ->
            val row = ui.flow()
            val buttons = mutableListOf<View>()
            listOf("cash" to R.string.pay_cash, "kaspi_qr" to R.string.pay_kaspi_qr,
                "transfer" to R.string.pay_transfer, "invoice" to R.string.jb_invoice).forEach { (m, l) ->
                lateinit var b: View
                // lateinit lets the click lambda refer to its own chip. Every chip dims to 0.55
                // and the tapped one returns to full opacity, so they behave as a single choice.
                b = ui.chip(a.s(l), false) { pay = m; buttons.forEach { it.alpha = .55f }; b.alpha = 1f }
                buttons.add(b); row.addView(b)
            }
            box.addView(row)
            val pl = ui.text(a.s(R.string.photo_n, 0), 12.5f, false, ui.pal.muted)
            box.addView(pl)
            box.addView(ui.button(a.s(R.string.jb_after), Ui.Kind.SECONDARY, "cam") {
                // Each after photo is kept under the visit id, the capture file is deleted, and
                // the label shows the running count.
                a.takePhoto { f -> if (f != null) { photos.add(Photos.keep(a, id, Field.shrink(f), "after")); f.delete(); pl.text = a.s(R.string.photo_n, photos.size) } }
            })
            box.addView(ui.section(a.s(R.string.sign_client)))
            val pad = SignaturePad(a, ui.pal.text).apply { layoutParams = ui.lp(h = ui.dp(150), top = 6); background = ui.shape(ui.pal.surface, 12, ui.pal.border) }
            box.addView(pad)
            val err = ui.error("")
            box.addView(err)
            box.addView(ui.note(a.s(R.string.not_fiscal)))
            box.addView(ui.button(a.s(R.string.jb_close), Ui.Kind.PRIMARY, "check") {
                // Payment is checked before the signature. The first failing check writes its
                // message and leaves the sheet open.
                if (pay.isEmpty()) { err.text = a.s(R.string.e_pay); return@button }
                if (pad.empty()) { err.text = a.s(R.string.jb_need_sign); return@button }
                // The signature PNG is stored locally before the request, which is why
                // signature_pending is sent as true.
                Photos.keep(a, id, pad.png(), "sig")
                dlg.dismiss()
                // photos_pending is raised to at least 1, so zero after photos still sends 1.
                // pay_photo_pending is true only for kaspi_qr and transfer.
                a.repo.act("job_close", JSONObject().put("visit_id", id).put("pay_method", pay)
                    .put("signature_pending", true).put("photos_pending", photos.size.coerceAtLeast(1))
                    .put("pay_photo_pending", pay in setOf("kaspi_qr", "transfer"))) { Photos.schedule(a); reload(a) }
            })
        }.show()
    }

    // ---------------- продажи ----------------

    fun sales(a: MainActivity, v: JSONObject, body: LinearLayout) {
        val ui = a.ui; val id = v.optInt("id"); val status = v.optString("status")
        // The badge appears only for a positive debt; zero or a missing value shows nothing.
        if (v.optLong("debt_minor") > 0) body.addView(ui.badge(a.s(R.string.jb_debt, money(v.optLong("debt_minor"))), Tone.WARN))
        when (status) {
            "acc", "new", "way" -> body.addView(ui.button(a.s(R.string.jb_checkin), Ui.Kind.PRIMARY, "pin") {
                // Check-in is offered in acc, new and way. It sends the fix from Fix.current,
                // together with the result of Fix.good, through Fix.put.
                Fix.current(a) { fix ->
                    a.repo.act("sales_checkin", Fix.put(JSONObject().put("visit_id", id), fix, !Fix.good(fix))) { reload(a) }
                }
            })
            "here" -> {
                body.addView(ui.button(a.s(R.string.jb_shelf), Ui.Kind.SECONDARY, "cam") {
                    // The shelf photo is queued for upload at once. The toast appears only when a
                    // photo was actually taken.
                    a.takePhoto { f -> if (f != null) { Photos.keep(a, id, Field.shrink(f), "shelf"); f.delete(); Photos.schedule(a); ui.toast(a.s(R.string.pay_photo_ok)) } }
                })
                body.addView(ui.button(a.s(R.string.jb_order), Ui.Kind.PRIMARY, "box") { order(a, v) })
                body.addView(ui.button(a.s(R.string.st_done), Ui.Kind.SECONDARY, "check") {
                    // Marking done always reports one pending photo and a client-side timestamp
                    // from Field.nowIso.
                    a.repo.act("visit_status", JSONObject().put("visit_id", id).put("to", "done")
                        .put("photos_pending", 1).put("at", Field.nowIso())) { reload(a) }
                })
            }
        }
    }

    /**
     * Заказ: позиции из остатков, корзина предзаполнена прошлым
     * заказом («как в прошлый раз»).
     */
    private fun order(a: MainActivity, v: JSONObject) {
        val ui = a.ui; val id = v.optInt("id")
        // Insertion order keeps last-order products first when the basket is sent. If a product_id
        // repeats in last_order, its later qty wins.
        val basket = LinkedHashMap<Int, Int>()
        objs(v.optJSONArray("last_order")).forEach { basket[it.optInt("product_id")] = it.optInt("qty") }
        a.repo.async {
            val stock = objs(a.repo.load("stock", "/team/device/stock")?.optJSONArray("items"))
            a.runOnUiThread { ui.sheet(a.s(R.string.jb_order),
                if (basket.isNotEmpty()) a.s(R.string.jb_like_last) else "") { box, dlg ->
                stock.take(300).forEach { s ->
                    val pid = s.optInt("id")
                    // The right-hand value is the quantity at the time the sheet was built. Taps
                    // raise it by one and report the new count by toast, but the row text is not
                    // refreshed.
                    box.addView(ui.prow("box", s.optString("title"), money(s.optLong("price_minor")),
                        (basket[pid] ?: 0).toString()) {
                        basket[pid] = (basket[pid] ?: 0) + 1
                        ui.toast("${s.optString("title")}: ${basket[pid]}")
                    })
                }
                box.addView(ui.button(a.s(R.string.jb_send_order), Ui.Kind.PRIMARY, "send") {
                    // Only positive quantities are sent, so a last-order entry with qty 0 is
                    // dropped; items follow the map's insertion order.
                    val items = basket.filterValues { it > 0 }.map { (pid, q) -> JSONObject().put("product_id", pid).put("qty", q) }
                    a.repo.act("sales_order", JSONObject().put("visit_id", id).put("items", JSONArray(items))) { reload(a) }
                    // The sheet closes right after sending, without waiting for the act callback.
                    dlg.dismiss()
                })
            }.show() }
        }
    }
}
