/*
 * Builds the team app's pickup-point screens. The first is an order feed where new orders are
 * accepted or rejected. The second is a QR scanner that checks passes online or, without a
 * connection, by signature, and sends "sxcash:" codes to a courier cash flow. The third is printer
 * settings, alongside a runner that prints queued jobs. Screen builders append views to the given
 * body, run network calls through repo.async or repo.act, and touch views only after
 * runOnUiThread. Session.prefs holds the shared state: "scan_key" for offline checks, "scan_last"
 * for the last verdict, and "printer"/"printer_width" for runJobs. Accepting an order reloads the
 * feed and then runs the print queue.
 */
package asia.systemx.team

import android.Manifest
import android.annotation.SuppressLint
import android.bluetooth.BluetoothManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.text.InputType
import android.util.Base64
import android.widget.LinearLayout
import androidx.core.content.ContextCompat
import asia.systemx.core.net.ApiError
import asia.systemx.core.net.Session
import asia.systemx.core.ui.Tile
import asia.systemx.core.ui.Tone
import asia.systemx.core.ui.Ui
import java.io.IOException
import java.net.URLEncoder
import java.security.KeyFactory
import java.security.Signature
import java.security.spec.X509EncodedKeySpec
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

// ── 1) точка выдачи — лента ──────────────────────────────────────────────────
object Point {

    /**
     * The lambda receives the feed object d that Screens.load provides for "/team/device/feed"
     * under the key "point_feed". It splits d's orders into three groups by their "state" field.
     */
    fun orders(m: MainActivity, body: LinearLayout) {
        Screens.load(m, "point_feed", "/team/device/feed", body) { d ->
            val orders = objs(d.optJSONArray("orders"))
            // An order whose state is not "new", "work" or "ready" lands in no group. It is
            // counted in no tile and gets no card, yet it still keeps the empty-feed hero hidden.
            val nu = orders.filter { it.optString("state") == "new" }
            val now = orders.filter { it.optString("state") == "work" }
            val rd = orders.filter { it.optString("state") == "ready" }
            // The new-orders tile shows Tone.DOWN as soon as one new order exists and Tone.OK only
            // when there are none. The scan tile switches to the scan screen with clear = true.
            body.addView(m.ui.tiles(listOf(
                Tile("bell", m.s(R.string.p_new), nu.size.toString(), "", if (nu.isEmpty()) Tone.OK else Tone.DOWN),
                Tile("clock", m.s(R.string.p_work), now.size.toString()),
                Tile("check", m.s(R.string.p_ready), rd.size.toString()),
                Tile("scan", m.s(R.string.tile_scan), m.s(R.string.tile_scan_v), "", Tone.OK) {
                    m.go("scan", clear = true)
                },
            )))
            if (orders.isEmpty()) {
                body.addView(m.ui.hero("store", m.s(R.string.p_empty), m.s(R.string.p_empty_sub)))
            }
            val stand = m.ui.card()
            stand.addView(m.ui.prow("tablet", m.s(R.string.p_stand), m.s(R.string.p_stand_h)) {
                m.startActivity(Intent(m, StandActivity::class.java))
            })
            body.addView(stand)
            // Sections appear in the fixed order new, work, ready. A group with no orders gets no
            // heading.
            for ((title, group) in listOf(
                R.string.p_new to nu,
                R.string.p_work to now,
                R.string.p_ready to rd,
            )) {
                if (group.isEmpty()) continue
                m.section(body, m.s(title))
                for (o in group) body.addView(card(m, o, d))
            }
        }
    }

    /**
     * Builds one order card. The whole feed is passed in so that the ready-time options and reject
     * reasons come from the same response as the order. Only orders in state "new" get the accept
     * and reject controls.
     */
    private fun card(a: MainActivity, o: JSONObject, feed: JSONObject): LinearLayout = a.ui.card().apply {
        addView(a.ui.column(14, 12).apply {
            // optInt and optLong yield 0 for a missing field, so a card with no "order_id" reads
            // "№0". money() formats the total from its minor units.
            addView(a.ui.text(
                "№${o.optInt("order_id")} · ${money(o.optLong("total_minor"))}",
                16f, bold = true, title = true))
            addView(a.ui.text(o.optString("items"), 13f, false, a.ui.pal.muted))
            addView(a.ui.flow().apply {
                addView(a.ui.badge(o.optString("source"), Tone.INFO))
                addView(a.ui.badge(
                    if (o.optBoolean("pickup")) a.s(R.string.p_pickup) else a.s(R.string.p_delivery),
                    Tone.NEUTRAL))
                addView(a.ui.badge(o.optString("at"), Tone.NEUTRAL))
                val ra = o.optString("ready_at")
                // The ready-time badge appears only when the order carries a non-empty "ready_at".
                if (ra.isNotEmpty()) addView(a.ui.badge(a.s(R.string.p_ready_at, ra), Tone.OK))
            })
            if (o.optString("state") == "new") {
                // Варианты «готово через N мин» — с сервера, иначе 15/30/45.
                val readyAt = feed.optJSONArray("ready") ?: JSONArray(listOf(15, 30, 45))
                addView(a.ui.text(a.s(R.string.p_accept_in), 12f, true, a.ui.pal.muted).apply {
                    setPadding(0, a.ui.dp(8), 0, 0)
                })
                // Each entry of readyAt becomes one primary button that calls accept with that
                // many minutes. With the default array this gives three buttons: 15, 30 and 45.
                addView(a.ui.buttons(*(0 until readyAt.length()).map { i ->
                    val min = readyAt.getInt(i)
                    a.ui.button(a.s(R.string.p_min, min), Ui.Kind.PRIMARY) {
                        accept(a, o, min)
                    }
                }.toTypedArray()))
                // The reject button opens a reason sheet instead of sending anything directly.
                addView(a.ui.button(a.s(R.string.p_reject), Ui.Kind.GHOST) { reject(a, o, feed) })
            }
        })
    }

    /** act + обновить ленту и прогнать печать. after — вызывается на UI-потоке после успеха. */
    fun accept(a: MainActivity, o: JSONObject, mins: Int, after: (() -> Unit)? = null) {
        // The order's alarm is closed before the request is sent, so it stops even if the accept
        // call later fails.
        val repo = a.repo
        AlarmActivity.close(a, o.optInt("order_id"))
        // A null reply to the action skips the feed reload, the printing and the after callback.
        repo.act("order_accept", JSONObject().put("order_id", o.optInt("order_id")).put("ready", mins)) { r ->
            if (r == null) return@act
            // The feed reload and the print run happen in that order on a background task. The
            // print queue itself is loaded separately inside runJobs.
            repo.async {
                repo.load("point_feed", "/team/device/feed")
                runJobs(a) // чек на бумагу сразу
            }
            // after runs on the UI thread as soon as the action succeeds, without waiting for the
            // reload and printing started just above.
            a.runOnUiThread { after?.invoke() }
        }
    }

    private fun reject(a: MainActivity, o: JSONObject, feed: JSONObject) {
        // One chip is created per string in the feed's "reasons". When the feed has none, the
        // sheet shows only the note and offers no way to reject.
        a.ui.sheet(a.s(R.string.p_reject_t), "№" + o.optInt("order_id")) { box, d ->
            val reasons = feed.optJSONArray("reasons") ?: JSONArray()
            box.addView(a.ui.flow().apply {
                for (i in 0 until reasons.length()) {
                    val r = reasons.getString(i)
                    addView(a.ui.chip(r, false) {
                        // The reject result is not awaited; the sheet and the order's alarm close at
                        // once and the feed updates on a later load.
                        a.repo.act("order_reject",
                            JSONObject().put("order_id", o.optInt("order_id")).put("reason", r))
                        d.dismiss(); AlarmActivity.close(a, o.optInt("order_id"))
                    })
                }
            })
            box.addView(a.ui.note(a.s(R.string.p_reject_note)))
        }.show()
    }

    // ── 2) сканер QR ─────────────────────────────────────────────────────────
    fun scanner(m: MainActivity, body: LinearLayout) {
        // The big button opens the QR scanner, and every scanned code goes to check.
        m.ui.apply {
            body.addView(hero("scan", m.s(R.string.sc_title), m.s(R.string.sc_sub)))
            body.addView(button(m.s(R.string.sc_go), Ui.Kind.PRIMARY, "scan") {
                m.scanQr(m.s(R.string.sc_prompt)) { check(m, it) }
            })
        }
        // A saved verdict that fails to parse as JSON is treated as absent, so the "last scan"
        // section is simply not shown.
        val last = Session.prefs(m).getString("scan_last", null)
            ?.let { runCatching { JSONObject(it) }.getOrNull() }
        if (last != null) {
            m.section(body, m.s(R.string.sc_last))
            // The saved verdict is shown with a null code, which makes result draw neither the
            // mark button nor the next-scan button.
            body.addView(result(m, last, null))
        }
        body.addView(m.ui.note(m.s(R.string.sc_note)))
        // публичный ключ — для оффлайн-проверки; подтягивается только при сети
        if (m.repo.online) m.repo.async { key(m) }
    }

    /**
     * Returns the cached key when one exists and otherwise fetches it once and stores it. Nothing
     * here refreshes a stored key, and scanner calls this only for the side effect of filling
     * "scan_key".
     */
    private fun key(ctx: Context): String {
        val p = Session.prefs(ctx)
        p.getString("scan_key", null)?.let { return it }
        val r = Repo.get(ctx).api.call("GET", "/team/device/scan-key")
        val k = r.optString("public_key")
        p.edit().putString("scan_key", k).apply()
        return k
    }

    private fun check(a: MainActivity, code: String) {
        // sxcash: — это не пропуск, а оплата курьера: у неё свой экран.
        if (code.startsWith("sxcash:")) { cash(a, code); return }
        // The code is URL-encoded into the query string, so characters such as '.' or ':' reach
        // the server as one parameter.
        a.repo.async {
            val res = try {
                a.repo.api.call("GET", "/team/device/scan?code=" +
                    URLEncoder.encode(code, "UTF-8"))
            } catch (e: IOException) {
                // ApiError is tested inside the IOException handler. A server reply propagates out
                // of the background task, while any other IOException falls back to the
                // signature-based verdict.
                if (e is ApiError) throw e // ответ сервера, а не сбой связи
                offline(a, code) // связи нет — вердикт от подписи, не от сети
            }
            // Online and offline verdicts alike are saved as "scan_last" before the sheet opens.
            Session.prefs(a).edit().putString("scan_last", res.toString()).apply()
            a.runOnUiThread { show(a, res, code) }
        }
    }

    // ── Оплата курьера ──
    private fun cash(a: MainActivity, qr: String) {
        val ui = a.ui
        // Both cash steps call the same endpoint. The first call sends only the qr, and its reply
        // fills the sheet. The second sends qr, counted_minor and comment after the user confirms.
        a.repo.async {
            val res = runCatching {
                a.repo.api.call("POST", "/team/device/field/cash/accept",
                    JSONObject().put("qr", qr))
            }
            a.runOnUiThread {
                res.fold({ r ->
                    val expected = r.optLong("expected_minor")
                    ui.sheet(a.s(R.string.pc_cash_t),
                        a.s(R.string.pc_cash_sub, r.optString("courier"),
                            money(expected), r.optInt("visits"))) { box, d ->
                        // Сумма по умолчанию = ожидаемая.
                        val sum = ui.input(a.s(R.string.pc_cash_sum))
                            .apply { inputType = InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_FLAG_DECIMAL
                                // The field is pre-filled from the minor amount using a scale of 2
                                // with trailing zeros stripped. For example, 12550 becomes "125.5"
                                // and 125000 becomes "1250".
                                setText(java.math.BigDecimal.valueOf(expected, 2).stripTrailingZeros().toPlainString()) }
                        val note = ui.input(a.s(R.string.pc_cash_why))
                        val err = ui.error("")
                        box.addView(sum); box.addView(note); box.addView(err)
                        box.addView(ui.button(a.s(R.string.pc_cash_go), Ui.Kind.PRIMARY, "cash") {
                            // Units with an optional fraction: other characters are stripped, the
                            // number is multiplied by 100, and an empty field gives -1 so the check
                            // below rejects it. Example: "1 250,5" becomes 125050 minor.
                            val minor = sum.text.toString().replace(',', '.').filter { c -> c.isDigit() || c == '.' }
                                .toBigDecimalOrNull()?.movePointRight(2)?.toLong() ?: -1L
                            if (minor < 0) { err.text = a.s(R.string.pc_cash_sum); return@button }
                            // A counted sum that differs from expected_minor requires a non-blank
                            // note. An exact match is sent with whatever comment is present, even
                            // an empty one.
                            if (minor != expected && note.text.isBlank()) {
                                err.text = a.s(R.string.pc_cash_why_need); return@button
                            }
                            a.repo.async {
                                val out = runCatching {
                                    a.repo.api.call("POST", "/team/device/field/cash/accept",
                                        JSONObject().put("qr", qr).put("counted_minor", minor)
                                            .put("comment", note.text.toString()))
                                }
                                a.runOnUiThread {
                                    // On success the sheet closes and a toast shows diff_minor:
                                    // the plain OK text for 0, otherwise the difference formatted
                                    // by money().
                                    out.getOrNull()?.let { o ->
                                        d.dismiss()
                                        val diff = o.optLong("diff_minor")
                                        ui.toast(if (diff == 0L) a.s(R.string.pc_cash_ok)
                                                 else a.s(R.string.pc_cash_diff, money(diff)))
                                    }
                                    // On failure the sheet stays open and the error's message, or
                                    // the offline text, appears under the inputs so the user can
                                    // retry.
                                    out.exceptionOrNull()?.let { err.text = it.message ?: a.s(R.string.cash_qr_offline) }
                                }
                            }
                        })
                    }.show()
                }, { e -> ui.toast(e.message ?: a.s(R.string.cash_qr_offline)) })
            }
        }
    }

    /** Вердикт без сети: подпись билета + наш tenant. action — то, что сделает
     *  scan_mark при входе в сеть. */
    fun offline(ctx: Context, code: String): JSONObject {
        // A tenant_id of 0 in the profile skips the tenant comparison below.
        val mine = Repo.get(ctx).profile().optInt("tenant_id")
        val payload = verify(Session.prefs(ctx).getString("scan_key", null), code)
        // A null payload means there was no key, no "SX1." prefix, an API level below 33, a bad
        // signature or an unknown kind. All of these give the offline "foreign" text.
        if (payload == null)
            return JSONObject().put("result", "foreign")
                .put("title", ctx.getString(R.string.sc_foreign))
                .put("text", ctx.getString(R.string.sc_offline_foreign))
        // The signed field "o" must equal the device's tenant. Otherwise the code is reported as
        // foreign even though its signature holds.
        if (mine != 0 && payload.optInt("o") != mine)
            return JSONObject().put("result", "foreign")
                .put("title", ctx.getString(R.string.sc_foreign))
                .put("text", ctx.getString(R.string.sc_foreign_text))
        // A valid offline verdict carries kind, id and "action". result uses "action" as the mark
        // button label.
        return JSONObject()
            .put("result", "valid").put("offline", true)
            .put("kind", payload.optString("k")).put("id", payload.optInt("i"))
            .put("title", ctx.getString(R.string.sc_offline_valid))
            .put("text", ctx.getString(R.string.sc_offline_text, payload.optInt("i")))
            .put("action", ctx.getString(R.string.sc_mark))
    }

    /** Проверка Ed25519: SubjectPublicKeyInfo — это 12-байтный префикс + сырой ключ.
     *  Ниже API 33 проверки нет — возвращаем null. */
    fun verify(publicB64: String?, code: String): JSONObject? {
        if (publicB64.isNullOrEmpty() || !code.startsWith("SX1.")
            || Build.VERSION.SDK_INT < 33) return null
        return runCatching {
            // The code must be two dot-separated parts after the prefix: the claim before the
            // first dot and the signature after it. A code with no dot fails the destructuring,
            // and runCatching turns that into null.
            val (claim, sig) = code.removePrefix("SX1.").split(".", limit = 2)
            val body = unb64(claim)
            // The fixed prefix is concatenated with the decoded raw key so that X509EncodedKeySpec
            // can accept it.
            val der = byteArrayOf(0x30, 0x2a, 0x30, 0x05, 0x06, 0x03, 0x2b, 0x65, 0x70, 0x03, 0x21, 0x00) +
                unb64(publicB64)
            val key = KeyFactory.getInstance("Ed25519")
                .generatePublic(X509EncodedKeySpec(der))
            val ok = Signature.getInstance("Ed25519").run {
                initVerify(key); update(body); verify(unb64(sig))
            }
            // Any decode, key or JSON error becomes null via getOrNull. A payload whose "k" is not
            // "b", "o" or "t" is also rejected as null.
            if (!ok) null
            else JSONObject(String(body))
                .takeIf { it.optString("k") in setOf("b", "o", "t") }
        }.getOrNull()
    }

    /**
     * Decodes the URL-safe Base64 alphabet, unpadded and without line breaks, for both the claim
     * and the signature.
     */
    private fun unb64(s: String): ByteArray = Base64.decode(
        s, Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP)

    /**
     * Opens the verdict sheet. When the current screen is "scan", it re-renders that screen so the
     * page under the sheet shows the new "scan_last".
     */
    private fun show(a: MainActivity, res: JSONObject, code: String) {
        a.ui.sheet(res.optString("title"), "") { box, d ->
            box.addView(result(a, res, code) { d.dismiss() })
        }.show()
        if (a.screen == "scan") a.render() // под шитом — последний проход
    }

    private fun result(a: MainActivity, res: JSONObject, code: String?,
                       done: (() -> Unit)? = null): LinearLayout = a.ui.column().apply {
        // "valid" maps to OK, "used" and "other_date" map to WARN, and every other result,
        // including "foreign", maps to DOWN. The icon follows the same split.
        val tone = when (res.optString("result")) {
            "valid" -> Tone.OK
            "used", "other_date" -> Tone.WARN
            else -> Tone.DOWN
        }
        val ic = when (res.optString("result")) {
            "valid" -> "check"; "used" -> "clock"; "other_date" -> "cal"; else -> "x"
        }
        addView(a.ui.hero(ic, res.optString("title"), res.optString("text"), tone))
        // The mark button appears only for a fresh scan with a "valid" result, so a stored or
        // invalid verdict can't be marked from here.
        if (code != null && res.optString("result") == "valid")
            addView(a.ui.button(res.optString("action", a.s(R.string.sc_mark)),
                Ui.Kind.PRIMARY, "check") {
                // Marks the code with a timestamp from Field.nowIso(). The saved verdict is
                // dropped, the sheet closes and the scanner reopens straight away.
                a.repo.act("scan_mark", JSONObject().put("code", code).put("at", Field.nowIso()),
                    R.string.sc_queued)
                // погашенный код больше не показываем как последний
                Session.prefs(a).edit().remove("scan_last").apply()
                done?.invoke()
                a.scanQr(a.s(R.string.sc_prompt)) { check(a, it) }
            })
        code?.let {
            // Whenever a code is known, a secondary button closes the sheet and starts the next
            // scan.
            addView(a.ui.button(a.s(R.string.sc_next), Ui.Kind.SECONDARY, "scan") {
                done?.invoke()
                a.scanQr(a.s(R.string.sc_prompt)) { c -> check(a, c) }
            })
        }
    }

    // ── 3) принтер ───────────────────────────────────────────────────────────
    @SuppressLint("MissingPermission")
    fun printer(m: MainActivity, body: LinearLayout) {
        val prefs = Session.prefs(m)
        val chosen = prefs.getString("printer", null)
        m.ui.apply {
            // The hero shows the saved "printer_name", falling back to the stored MAC. With no
            // printer chosen it shows WARN instead of OK.
            body.addView(hero("print",
                if (chosen == null) m.s(R.string.pr_none)
                else m.s(R.string.pr_on, prefs.getString("printer_name", chosen) ?: chosen),
                m.s(R.string.pr_sub), if (chosen == null) Tone.WARN else Tone.OK))
        }
        // btAllowed is always true below API 31, so this permission branch only runs on API 31 and
        // above. It stops the screen after the allow button.
        if (!btAllowed(m)) {
            body.addView(m.ui.button(m.s(R.string.pr_allow), Ui.Kind.PRIMARY, "print") {
                if (Build.VERSION.SDK_INT >= 31)
                    m.perms.launch(arrayOf(Manifest.permission.BLUETOOTH_CONNECT))
            })
            return
        }
        m.section(body, m.s(R.string.pr_paired))
        val list = m.ui.card()
        m.ui.divided(list)
        val devices = bonded(m)
        if (devices.isEmpty()) list.addView(m.ui.prow("print", m.s(R.string.pr_no_paired), m.s(R.string.pr_pair_hint)))
        for ((name, mac) in devices) {
            // Each paired device becomes a row. The saved MAC gets the "chosen" badge and Tone.OK.
            list.addView(m.ui.prow("print", name, mac,
                if (mac == chosen) m.s(R.string.pr_chosen) else "",
                if (mac == chosen) Tone.OK else Tone.NEUTRAL) {
                // A tap stores the MAC and name, then re-renders so the badge moves to the new
                // printer.
                prefs.edit().putString("printer", mac).putString("printer_name", name).apply()
                m.render()
            })
        }
        body.addView(list)
        // Ширина бумаги: 58 или 80 мм.
        val width = prefs.getInt("printer_width", 58)
        m.section(body, m.s(R.string.pr_width))
        body.addView(m.ui.flow().apply {
            for (w in listOf(58, 80))
                addView(m.ui.chip(m.s(R.string.pr_mm, w), w == width) {
                    prefs.edit().putInt("printer_width", w).apply(); m.render()
                })
        })
        if (chosen != null) {
            // Queues a test job on the server and then runs the queue. The toast reports success
            // when at least one job printed, which is not necessarily the test job.
            body.addView(m.ui.button(m.s(R.string.pr_test), Ui.Kind.SECONDARY, "print") {
                m.repo.async {
                    m.repo.api.call("POST", "/team/device/print-test")
                    val ok = runJobs(m)
                    m.runOnUiThread {
                        m.ui.toast(if (ok > 0) m.s(R.string.pr_test_ok) else m.s(R.string.pr_test_fail))
                    }
                }
            })
        }
        // Сколько заданий ждёт печати.
        val queued = m.repo.cached("print")?.optJSONArray("jobs")?.length() ?: 0
        // The count comes from the last cached "print" data that runJobs loaded, not from a fresh
        // request.
        if (queued > 0) body.addView(m.ui.note(m.s(R.string.pr_queue, queued)))
        body.addView(m.ui.note(m.s(R.string.pr_note)))
    }

    /**
     * Below API 31 no runtime check is made. From API 31 the BLUETOOTH_CONNECT grant decides.
     */
    private fun btAllowed(ctx: Context): Boolean =
        Build.VERSION.SDK_INT < 31 ||
            ContextCompat.checkSelfPermission(ctx, Manifest.permission.BLUETOOTH_CONNECT) ==
            PackageManager.PERMISSION_GRANTED

    @SuppressLint("MissingPermission")
    private fun bonded(ctx: Context): List<Pair<String, String>> = runCatching {
        val adapter = ctx.getSystemService(BluetoothManager::class.java)?.adapter
        adapter?.bondedDevices?.map { (it.name ?: it.address) to it.address } ?: emptyList()
    }.getOrElse { emptyList() }

    /** Прогнать очередь на печать и по каждому заданию сообщить серверу, удалось ли.
     *  Возвращает число напечатанных. */
    @Synchronized
    fun runJobs(ctx: Context): Int {
        // @Synchronized serialises calls on the Point object, so the acceptance path and the test
        // print never send to the printer at the same time.
        val repo = Repo.get(ctx)
        // Returns 0 without doing anything when no printer is saved, the permission is missing, or
        // the queue fails to load.
        val mac = Session.prefs(ctx).getString("printer", null) ?: return 0
        if (!btAllowed(ctx)) return 0
        val data = repo.load("print", "/team/device/print") ?: return 0
        var done = 0
        // Each job is rendered at the stored paper width and sent separately. A failure is
        // recorded for that job and does not stop the jobs after it.
        for (j in objs(data.optJSONArray("jobs"))) {
            val err = runCatching {
                val lines = j.optJSONArray("lines") ?: JSONArray()
                send(ctx, mac, Escpos.render(lines, Session.prefs(ctx).getInt("printer_width", 58)))
            }.exceptionOrNull()
            // Сбой отправки отчёта игнорируется.
            runCatching {
                // Every job is reported back by its id with ok and an error message of at most 180
                // characters, or an empty string when it printed.
                repo.api.call("POST", "/team/device/print/${j.optInt("id")}",
                    JSONObject().put("ok", err == null).put("error", err?.message?.take(180) ?: ""))
            }
            if (err == null) done++
        }
        return done
    }

    @SuppressLint("MissingPermission")
    private fun send(ctx: Context, mac: String, bytes: ByteArray) {
        // A missing adapter throws here, and runJobs records that exception as the job's error.
        val adapter = ctx.getSystemService(BluetoothManager::class.java)?.adapter
            ?: throw IllegalStateException("Bluetooth выключен")
        // use closes the socket after the write and pause, including when connect or write throws.
        adapter.getRemoteDevice(mac).createRfcommSocketToServiceRecord(SPP).use { sock ->
            adapter.cancelDiscovery() // discovery мешает connect
            sock.connect()
            sock.outputStream.apply { write(bytes); flush() }
            Thread.sleep(400) // дать принтеру выбросить буфер до закрытия соединения
        }
    }

    /**
     * The UUID passed to createRfcommSocketToServiceRecord when opening the printer socket.
     */
    private val SPP: UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB")
}
