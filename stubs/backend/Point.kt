package backend

import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.Signature
import java.time.LocalDate
import java.time.LocalTime
import java.util.Base64
import org.json.JSONArray
import org.json.JSONObject

/** The pickup point device: its orders (accept, reject; Feed.kt serves them), the receipt print
 *  queue, the tickets it checks and the couriers' cash it accepts. Data: data/point.json, key
 *  "point", one object per point user id. Print jobs are lists of lines {text, bold, align}. */
internal fun Backend.pointRoutes() {
  act("order_accept") { req, p ->
    val o = order(req, p)
    if (o.optString("state") != "new") throw Fail(409, "Заказ №${o.optInt("order_id")} уже обработан")
    val at = LocalTime.now().plusMinutes(p.optLong("ready")).toString().take(5)
    o.put("state", "work").put("ready_at", at)
    val u = req.user!!
    val lines = JSONArray().put(line(u.optString("org"), true, true)).put(line(u.optString("address"), false, true))
      .put(line("Заказ №${o.optInt("order_id")}", true, true)).put(line("Готов к $at"))
    o.optString("items").split(", ").forEach { lines.put(line(it)) }
    lines.put(line("Итого: ${sum(o.optLong("total_minor"))}", true)).put(line("Спасибо за заказ!", false, true))
    printJob(req, lines)
    JSONObject().put("message", "Заказ №${o.optInt("order_id")} принят, готов к $at")
  }
  act("order_reject") { req, p ->
    order(req, p).put("state", "rejected").put("reason", p.optString("reason"))
    JSONObject()
  }

  on("GET", "/team/device/print") { req, _ ->
    JSONObject().put("jobs", JSONArray(point(req).getJSONArray("print").objs().filter { it.optString("state") == "queued" }))
  }
  // A printed job leaves the queue; a failed one stays queued with its error and is sent again.
  on("POST", "/team/device/print/(\\d+)") { req, m ->
    val j = point(req).getJSONArray("print").objs().firstOrNull { it.optInt("id") == m.groupValues[1].toInt() }
      ?: throw Fail(404, "Задание не найдено")
    if (req.body.optBoolean("ok")) j.put("state", "printed") else j.put("error", req.body.optString("error"))
    JSONObject()
  }
  on("POST", "/team/device/print-test") { req, _ ->
    val u = req.user!!
    JSONObject().put("id", printJob(req, JSONArray().put(line("Пробная печать", true, true))
      .put(line(u.optString("name"), false, true)).put(line(LocalTime.now().toString().take(5), false, true))))
  }

  on("GET", "/team/device/scan-key") { _, _ ->
    JSONObject().put("public_key", b64(KEYS.public.encoded.takeLast(32).toByteArray()))
  }
  on("GET", "/team/device/scan") { req, _ -> scan(req, req.query["code"].orEmpty()) }
  act("scan_mark") { req, p ->
    val r = scan(req, p.optString("code"))
    if (r.optString("result") != "valid") throw Fail(409, r.optString("title"))
    ticket(req, p.optString("code"))!!.put("used_at", p.optString("at"))
    JSONObject().put("message", "Код погашен")
  }

  // The courier's cash by the QR the courier shows: first the expected sum, then the counted one.
  // Codes come from this point's data or from the courier app's field_cash_qr (code → user, sum);
  // an accepted sum leaves the courier's field_cash and joins its history.
  on("POST", "/team/device/field/cash/accept") { req, _ ->
    val qr = req.body.optString("qr")
    val issued = model.optJSONObject("field_cash_qr")
    val c = point(req).getJSONObject("cash_qr").optJSONObject(qr)
      ?: issued?.optJSONObject(qr)?.let { JSONObject(it.toString()).put("courier", it.optString("user")) }
      ?: throw Fail(404, "QR не найден или уже принят")
    val expected = c.optLong("expected_minor")
    val courier = list("users").firstOrNull { it.optString("id") == c.optString("courier") }
    if (!req.body.has("counted_minor"))
      return@on JSONObject().put("courier", courier?.optString("name")).put("expected_minor", expected).put("visits", c.optInt("visits"))
    val counted = req.body.optLong("counted_minor")
    val diff = counted - expected
    if (diff != 0L && req.body.optString("comment").isBlank()) throw Fail(400, "Сумма не сходится — укажите причину")
    point(req).getJSONObject("cash_qr").remove(qr); issued?.remove(qr)
    val done = JSONObject().put("done_at", java.time.LocalDateTime.now().toString()).put("counted_minor", counted)
      .put("diff_minor", diff).put("comment", req.body.optString("comment"))
    point(req).getJSONArray("cash_done").put(JSONObject(done.toString()).put("qr", qr).put("courier", c.optString("courier")))
    model.optJSONObject("field_cash")?.optJSONObject(c.optString("courier"))?.let { f ->
      f.put("cash_minor", f.optLong("cash_minor") - counted).put("history", JSONArray(listOf(done) + f.optJSONArray("history").objs()))
    }
    JSONObject().put("diff_minor", diff)
  }
}

/** A signed code as a ticket, booking or order QR carries it: SX1.<claim>.<Ed25519 signature>,
 *  the claim {k: t|b|o, i: id, o: tenant} (Base64 URL-safe, no padding). */
internal fun ticketCode(claim: JSONObject): String {
  val body = claim.toString().toByteArray()
  val sig = Signature.getInstance("Ed25519").run { initSign(KEYS.private); update(body); sign() }
  return "SX1.${b64(body)}.${b64(sig)}"
}

/** The stand-in's signing key, made when it starts. */
private val KEYS: KeyPair by lazy { KeyPairGenerator.getInstance("Ed25519").generateKeyPair() }

private fun b64(b: ByteArray) = Base64.getUrlEncoder().withoutPadding().encodeToString(b)

private fun Backend.point(req: Req): JSONObject =
  model.getJSONObject("point").optJSONObject(req.user?.optString("id").orEmpty()) ?: throw Fail(403, "Не точка выдачи")

private fun Backend.order(req: Req, p: JSONObject): JSONObject =
  point(req).getJSONArray("orders").objs().firstOrNull { it.optInt("order_id") == p.optInt("order_id") }
    ?: throw Fail(404, "Заказ не найден")

private fun Backend.printJob(req: Req, lines: JSONArray): Int {
  val jobs = point(req).getJSONArray("print")
  val id = (jobs.objs().maxOfOrNull { it.optInt("id") } ?: 0) + 1
  jobs.put(JSONObject().put("id", id).put("state", "queued").put("lines", lines))
  return id
}

private fun line(text: String, bold: Boolean = false, center: Boolean = false) =
  JSONObject().put("text", text).put("bold", bold).put("align", if (center) "center" else "left")

private fun sum(minor: Long) = "%,d ₸".format(minor / 100).replace(',', ' ')

/** The claim of a code signed by this stand-in, or null. */
private fun claim(code: String): JSONObject? = runCatching {
  val (body, sig) = code.removePrefix("SX1.").split(".", limit = 2).map { Base64.getUrlDecoder().decode(it) }
  val ok = code.startsWith("SX1.") && Signature.getInstance("Ed25519").run { initVerify(KEYS.public); update(body); verify(sig) }
  if (ok) JSONObject(String(body)) else null
}.getOrNull()

private fun Backend.ticket(req: Req, code: String): JSONObject? = claim(code)?.let { c ->
  point(req).getJSONArray("tickets").objs().firstOrNull { it.optString("k") == c.optString("k") && it.optInt("i") == c.optInt("i") }
}

/** The online verdict: foreign (bad signature, another tenant, unknown), used, other_date or valid. */
private fun Backend.scan(req: Req, code: String): JSONObject {
  val c = claim(code)
  val t = ticket(req, code)
  val foreign = JSONObject().put("result", "foreign").put("title", "Чужой код")
  return when {
    c == null -> foreign.put("text", "Подпись кода не подтвердилась")
    c.optInt("o") != req.user!!.optInt("tenant_id") -> foreign.put("text", "Код выдан другой организацией")
    t == null -> foreign.put("text", "Такого кода у точки нет")
    t.has("used_at") -> JSONObject().put("result", "used").put("title", "Уже погашен")
      .put("text", "${t.optString("title")} · погашен ${t.optString("used_at").take(16).replace('T', ' ')}")
    t.optString("date").let { it.isNotEmpty() && it != LocalDate.now().toString() } ->
      JSONObject().put("result", "other_date").put("title", "Другая дата").put("text", "${t.optString("title")} · на ${t.optString("date")}")
    else -> JSONObject().put("result", "valid").put("title", "Код действителен").put("text", t.optString("title"))
      .put("action", "Погасить")
  }
}
