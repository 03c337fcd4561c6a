package backend

import java.security.MessageDigest
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

// The kiosk stand (data: stand.json, key "stand"): self check-in by the last phone digits, the
// device's state report (kiosk config, role, one pending command per report), the role screens
// (kitchen, reviews, stock, queue) and the time-clock terminal (staff with cards and hashed PINs,
// marks, their photos, short-lived "t." codes for the phone). A device's settings are kept by its
// user id under stand.devices; the stand device s-stand is listed under "stand_devices".
internal fun Backend.standRoutes() {
  fun stand() = model.getJSONObject("stand")
  fun device(req: Req): JSONObject {
    val all = stand().getJSONObject("devices"); val id = req.user!!.optString("id")
    return all.optJSONObject(id) ?: JSONObject().put("kiosk", JSONObject()).put("commands", JSONArray()).also { all.put(id, it) }
  }
  val ok = { JSONObject().put("ok", true) }

  // ── self check-in ──
  on("POST", "/team/device/stand/self") { req, _ ->
    val last4 = req.body.optString("last4")
    JSONObject().put("found", JSONArray(stand().getJSONArray("bookings").objs()
      .filter { last4.length == 4 && !it.optBoolean("checked_in") && it.optString("phone").endsWith(last4) }
      .map { JSONObject(it, arrayOf("booking_id", "name", "at", "service", "master")) }))
  }
  on("POST", "/team/device/stand/self/(\\d+)") { _, m ->
    val b = stand().getJSONArray("bookings").objs().firstOrNull { it.optInt("booking_id") == m.groupValues[1].toInt() }
      ?: throw Fail(404, "Запись не найдена")
    b.put("checked_in", true)
    JSONObject().put("title", "Спасибо, ${b.optString("name")}!")
      .put("text", b.optString("master").let { if (it.isEmpty()) "Вас скоро пригласят" else "$it скоро подойдёт" })
  }

  // ── the device's state: stores what it reports, answers its kiosk config, role and a command ──
  on("POST", "/team/device/state") { req, _ ->
    val d = device(req)
    d.put("state", req.body)
    JSONObject().put("kiosk", d.optJSONObject("kiosk") ?: JSONObject()).apply {
      d.optString("role").takeIf { it.isNotEmpty() }?.let { put("role", it) }
      d.optJSONArray("commands")?.takeIf { it.length() > 0 }?.let { put("command", it.remove(0)) }
    }
  }

  // ── kitchen ──
  fun kitchen() = stand().getJSONObject("kitchen")
  on("GET", "/team/device/kitchen") { _, _ -> kitchen() }
  act("kitchen_move") { _, p ->
    val orders = kitchen().getJSONArray("orders")
    val i = orders.objs().indexOfFirst { it.optInt("id") == p.optInt("order_id") }
    if (i < 0) throw Fail(404, "Заказ не найден")
    if (p.optString("to") == "handed") orders.remove(i) else orders.getJSONObject(i).put("column", p.optString("to"))
    ok()
  }
  act("kitchen_stop") { _, p ->
    (kitchen().getJSONArray("stoplist").objs().firstOrNull { it.optInt("id") == p.optInt("product_id") }
      ?: throw Fail(404, "Блюдо не найдено")).put("stopped", p.optBoolean("on"))
    ok()
  }

  // ── reviews ──
  on("GET", "/team/device/reviews") { _, _ -> stand().getJSONObject("reviews") }
  act("review_vote") { _, p -> stand().getJSONArray("votes").put(p); ok() }

  // ── stock documents: a count sets the counted lines, a receipt adds, a write-off takes away ──
  on("GET", "/team/device/stock") { _, _ -> stand().getJSONObject("stock") }
  act("stock_doc") { _, p ->
    val lines = p.optJSONArray("lines").objs().associate { it.optInt("product_id") to it.optDouble("qty") }
    stand().getJSONObject("stock").getJSONArray("items").objs().forEach { item ->
      val q = lines[item.optInt("id")] ?: return@forEach
      item.put("qty", when (p.optString("kind")) {
        "receipt" -> item.optDouble("qty") + q; "writeoff" -> item.optDouble("qty") - q; else -> q })
    }
    stand().getJSONArray("stock_docs").put(p); ok()
  }

  // ── electronic queue ──
  fun queue() = stand().getJSONObject("queue")
  fun tickets(status: String) = queue().getJSONArray("tickets").objs().filter { it.optString("status") == status }
  fun ticket(p: JSONObject) = queue().getJSONArray("tickets").objs().firstOrNull { it.optInt("id") == p.optInt("ticket_id") }
    ?: throw Fail(404, "Талон не найден")
  on("GET", "/team/device/queue") { _, _ ->
    val waiting = tickets("waiting").size
    JSONObject().put("on", queue().optBoolean("on")).put("waiting", waiting)
      .put("minutes", waiting * queue().optInt("per_min", 4)).apply {
        tickets("called").lastOrNull()?.let { put("current", JSONObject(it, arrayOf("id", "number", "calls"))) }
      }
  }
  act("queue_issue") { _, p ->
    if (!queue().optBoolean("on")) throw Fail(409, "Очередь выключена")
    val n = queue().optInt("next", 1); queue().put("next", n + 1)
    val t = JSONObject().put("id", n).put("number", queue().optString("prefix") + "%03d".format(n))
      .put("status", "waiting").put("calls", 0).put("phone", p.optString("phone"))
    queue().getJSONArray("tickets").put(t)
    if (p.optString("phone").isNotEmpty()) outbox += "WhatsApp ${p.optString("phone")}: талон ${t.optString("number")}"
    JSONObject().put("ticket", JSONObject(t, arrayOf("id", "number")))
  }
  act("queue_call") { _, _ ->
    val t = tickets("waiting").firstOrNull() ?: throw Fail(409, "Очередь пуста")
    tickets("called").forEach { it.put("status", "done") }
    t.put("status", "called").put("calls", 1)
    JSONObject().put("ticket", JSONObject(t, arrayOf("id", "number")))
  }
  act("queue_repeat") { _, p -> ticket(p).let { it.put("calls", it.optInt("calls") + 1) }; ok() }
  act("queue_noshow") { _, p -> ticket(p).put("status", "noshow"); ok() }

  // ── time-clock terminal ──
  fun term() = stand().getJSONObject("terminal")
  // A PIN the person set in the app's profile (home_pins, kept as typed) goes out hashed like the rest.
  on("GET", "/team/device/terminal") { _, _ ->
    JSONObject().put("staff", JSONArray(term().getJSONArray("staff").objs().map { p ->
      val set = model.optJSONObject("home_pins")?.optString(p.optString("user")).orEmpty()
      if (set.isEmpty()) p else JSONObject(p.toString()).put("pin", "sha256$${p.optString("user")}$" +
        MessageDigest.getInstance("SHA-256").digest((p.optString("user") + set).toByteArray()).joinToString("") { "%02x".format(it) })
    }))
  }
  on("POST", "/team/device/terminal/mark") { req, _ ->
    val b = req.body; val marks = term().getJSONArray("marks")
    // A resent mark (same client_id) answers the first one's id.
    marks.objs().firstOrNull { it.optString("client_id") == b.optString("client_id") }
      ?.let { return@on JSONObject().put("mark_id", it.optInt("id")) }
    val who = term().getJSONArray("staff").objs().firstOrNull { it.optInt("id") == b.optInt("staff_id") }
      ?: throw Fail(404, "Сотрудник не найден")
    who.put("on_shift", b.optString("dir") == "in")
    val id = marks.length() + 1
    marks.put(JSONObject(b.toString()).put("id", id))
    JSONObject().put("mark_id", id)
  }
  on("POST", "/team/device/terminal/photo") { req, _ ->
    val mark = term().getJSONArray("marks").objs().firstOrNull { it.optString("id") == req.query["mark_id"] }
      ?: throw Fail(404, "Отметка не найдена")
    mark.put("photo_bytes", req.bytes.size)
    JSONObject().put("file_id", 9000 + mark.optInt("id"))
  }
  // Each request issues a new code; every code lives code_ttl_s from its issue.
  on("GET", "/team/device/terminal/code") { req, _ ->
    val now = System.currentTimeMillis(); val ttl = term().optInt("code_ttl_s", 60)
    val codes = term().getJSONArray("codes")
    for (i in codes.length() - 1 downTo 0) if (codes.getJSONObject(i).optLong("until") < now) codes.remove(i)
    val code = "t." + UUID.randomUUID().toString().replace("-", "").take(10)
    codes.put(JSONObject().put("code", code).put("until", now + ttl * 1000L).put("device", req.user!!.optString("id")))
    JSONObject().put("code", code).put("url", "https://teamhost.example/q/$code").put("ttl_s", ttl)
  }
}

/** The device a live "t." code was issued to, or null (for the phone's timesheet_mark). */
internal fun Backend.standCode(code: String): String? =
  model.optJSONObject("stand")?.optJSONObject("terminal")?.optJSONArray("codes").objs()
    .firstOrNull { it.optString("code") == code && it.optLong("until") >= System.currentTimeMillis() }
    ?.optString("device")
