package backend

import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

// Field work: a courier's (master's, sales rep's) visits by user id, the cash on hand, the car's
// stock, the remembered navigator, uploaded files and the tracks. Seed: data/field.json.

private val CLOSED = setOf("done", "fail")

private fun Backend.byUser(key: String): JSONObject =
  model.optJSONObject(key) ?: JSONObject().also { model.put(key, it) }

private fun Backend.visits(req: Req): JSONArray {
  val id = (req.user ?: throw Fail(401, "unauthorized")).optString("id")
  return byUser("field_visits").optJSONArray(id) ?: JSONArray().also { byUser("field_visits").put(id, it) }
}

private fun Backend.visit(req: Req, p: JSONObject): JSONObject =
  visits(req).objs().firstOrNull { it.optInt("id") == p.optInt("visit_id") } ?: throw Fail(404, "no visit ${p.optInt("visit_id")}")

private fun Backend.cashOf(req: Req): JSONObject {
  val id = req.user!!.optString("id")
  return byUser("field_cash").optJSONObject(id) ?: JSONObject().put("cash_minor", 0).put("history", JSONArray()).also { byUser("field_cash").put(id, it) }
}

private fun today(all: JSONArray) = all.objs().filter { it.optString("day") == "today" }
private fun open(all: JSONArray) = today(all).filter { it.optString("status") !in CLOSED }
internal fun hasPoint(v: JSONObject) = !v.isNull("lat") && !v.isNull("lon")

private fun km(a: JSONObject, b: JSONObject): Double {
  val r = Math.PI / 180
  val dl = (b.optDouble("lat") - a.optDouble("lat")) * r; val dn = (b.optDouble("lon") - a.optDouble("lon")) * r
  val h = Math.sin(dl / 2).let { it * it } + Math.cos(a.optDouble("lat") * r) * Math.cos(b.optDouble("lat") * r) * Math.sin(dn / 2).let { it * it }
  return 6371 * 2 * Math.asin(Math.sqrt(h))
}

/** The user's list with [first] in front (in that order), the rest after as they were. */
private fun Backend.reorder(req: Req, first: List<JSONObject>) {
  val all = visits(req)
  val ids = first.map { it.optInt("id") }.toSet()
  val fresh = JSONArray()
  (first + all.objs().filter { it.optInt("id") !in ids }).forEach { fresh.put(it) }
  byUser("field_visits").put(req.user!!.optString("id"), fresh)
}

private fun masterTotal(v: JSONObject) = v.optJSONArray("works").objs().sumOf { it.optLong("price_minor") } +
  v.optJSONArray("materials").objs().sumOf { (it.optDouble("qty") * it.optLong("price_minor")).toLong() }

private fun fix(v: JSONObject, p: JSONObject) {
  if (p.has("lat") || p.has("no_fix")) v.put("fix", JSONObject().put("lat", p.opt("lat")).put("lon", p.opt("lon"))
    .put("acc", p.opt("acc")).put("no_fix", p.optBoolean("no_fix")))
}

internal fun Backend.fieldRoutes() {
  on("GET", "/team/device/field") { req, _ ->
    val all = visits(req)
    val day = today(all)
    val pts = day.filter(::hasPoint)
    val earned = day.filter { it.optString("status") == "done" && it.has("fee_minor") }
    val cash = cashOf(req)
    val op = open(all).filter(::hasPoint)
    JSONObject()
      .put("today", JSONArray(day.map { JSONObject(it.toString()) }))
      .put("tomorrow", JSONArray(all.objs().filter { it.optString("day") == "tomorrow" }.map { JSONObject(it.toString()) }))
      .put("tiles", JSONObject().put("done", day.count { it.optString("status") == "done" })
        .put("km", Math.round(pts.zipWithNext { a, b -> km(a, b) }.sum() * 10) / 10.0)
        .apply { if (earned.isNotEmpty()) put("earned_minor", earned.sumOf { it.optLong("fee_minor") }) })
      .put("cash_minor", cash.optLong("cash_minor")).put("cash_limit_minor", cash.optLong("limit_minor"))
      .put("all_link", if (op.isEmpty()) "" else "https://www.google.com/maps/dir/" + op.joinToString("/") { "${it.optDouble("lat")},${it.optDouble("lon")}" })
      .put("navigator", byUser("field_nav").optString(req.user!!.optString("id")))
      .put("conf", model.optJSONObject("field_conf") ?: JSONObject())
  }

  // Photos and signatures arrive as bytes; the app attaches the file id to the visit later.
  on("POST", "/team/device/field/photo") { req, _ ->
    val files = model.optJSONArray("field_files") ?: JSONArray().also { model.put("field_files", it) }
    val id = files.length() + 1
    files.put(JSONObject().put("id", id).put("kind", req.query["kind"] ?: "photo").put("type", req.contentType)
      .put("size", req.bytes.size).put("user", req.user!!.optString("id")))
    JSONObject().put("file_id", id)
  }

  on("GET", "/team/device/field/cash") { req, _ ->
    val c = cashOf(req)
    JSONObject().put("cash_minor", c.optLong("cash_minor")).put("limit_minor", c.optLong("limit_minor"))
      .put("history", c.optJSONArray("history") ?: JSONArray())
  }

  // A one-time hand-over code for the point's scanner (sxcash:…), good for the current sum.
  on("POST", "/team/device/field/cash/qr") { req, _ ->
    val sum = cashOf(req).optLong("cash_minor")
    val code = "sxcash:" + UUID.randomUUID().toString().replace("-", "").take(16)
    byUser("field_cash_qr").put(code, JSONObject().put("user", req.user!!.optString("id")).put("expected_minor", sum))
    JSONObject().put("qr", code).put("expected_minor", sum)
  }

  on("PUT", "/team/device/field/order") { req, _ ->
    val open = open(visits(req))
    val ids = req.body.optJSONArray("ids") ?: JSONArray()
    val picked = (0 until ids.length()).mapNotNull { i -> open.firstOrNull { it.optInt("id") == ids.optInt(i) } }
    reorder(req, picked + open.filter { it !in picked })
    JSONObject().put("ok", true)
  }

  // Visits already under way (or pinned) keep their places in front; those without coordinates
  // are skipped and go last; the rest follow nearest-first from the courier's location.
  on("POST", "/team/device/field/optimize") { req, _ ->
    val open = open(visits(req))
    val pinned = open.filter { it.optBoolean("pinned") || it.optString("status") in setOf("way", "here", "work") }
    val skipped = open.filter { it !in pinned && !hasPoint(it) }
    val left = open.filter { it !in pinned && it !in skipped }.toMutableList()
    var at: JSONObject? = if (req.body.has("lat")) req.body else pinned.lastOrNull { hasPoint(it) }
    val route = mutableListOf<JSONObject>()
    while (left.isNotEmpty()) {
      val here = at
      val next = if (here == null) left.first() else left.minBy { km(here, it) }
      route += next; left.remove(next); at = next
    }
    reorder(req, pinned + route + skipped)
    JSONObject().put("skipped", skipped.size).put("pinned", pinned.size)
  }

  // The car's stock (masters' materials, sales orders); a user without a car (a stand) gets the
  // place's stock, so this one route serves both.
  on("GET", "/team/device/stock") { req, _ ->
    byUser("field_stock").optJSONArray(req.user!!.optString("id"))?.let { JSONObject().put("items", it) }
      ?: model.optJSONObject("stand")?.optJSONObject("stock") ?: JSONObject().put("items", JSONArray())
  }

  // The map style by theme and language, its links relative to the server (MapStyle.ensure).
  on("GET", "/map/([a-z]+)\\.([a-z]+)\\.json") { _, m ->
    JSONObject(model.getJSONObject("field_map_style").toString()).put("name", "${m.groupValues[1]}.${m.groupValues[2]}")
  }

  act("visit_status") { req, p ->
    val v = visit(req, p)
    val to = p.optString("to")
    v.put("status", to); fix(v, p)
    for (k in listOf("reason", "pay_method", "photos_pending")) if (p.has(k)) v.put(k, p.get(k))
    // cash on delivery paid in cash is now on the courier's hands
    if (to == "done" && v.optString("pay_kind") == "cod" && p.optString("pay_method") == "cash")
      cashOf(req).let { it.put("cash_minor", it.optLong("cash_minor") + v.optLong("amount_minor")) }
    JSONObject().put("ok", true).put("status", to)
  }
  act("visit_photos") { req, p ->
    val v = visit(req, p)
    if (p.has("signature")) v.put("signature", p.optInt("signature"))
    p.optJSONArray("photos")?.let { a -> for (i in 0 until a.length()) add(v, "photos", a.get(i)) }
    JSONObject().put("ok", true)
  }
  act("visit_nav") { req, p -> byUser("field_nav").put(req.user!!.optString("id"), p.optString("navigator")); JSONObject() }
  act("visit_ask_geo") { req, p -> visit(req, p).put("geo_asked", true); JSONObject() }
  act("track") { req, p ->
    add(byUser("field_tracks"), req.user!!.optString("id"), p)
    JSONObject()
  }

  act("job_toggle") { req, p ->
    visit(req, p).optJSONArray("works")?.optJSONObject(p.optInt("index"))?.put("done", p.optBoolean("done"))
    JSONObject()
  }
  act("job_material") { req, p ->
    val v = visit(req, p)
    val stock = byUser("field_stock").optJSONArray(req.user!!.optString("id")).objs()
    val s = stock.firstOrNull { it.optInt("id") == p.optInt("product_id") } ?: throw Fail(404, "no product")
    val q = p.optDouble("qty")
    s.put("qty", s.optDouble("qty") - q)
    add(v, "materials", JSONObject().put("product_id", s.optInt("id")).put("title", s.optString("title"))
      .put("qty", q).put("price_minor", s.optLong("price_minor")))
    JSONObject()
  }
  act("job_work") { req, p -> visit(req, p).put("status", "work").put("photos_pending", p.optInt("photos_pending")); JSONObject() }
  act("job_close") { req, p ->
    val v = visit(req, p)
    v.put("status", "done").put("pay_method", p.optString("pay_method")).put("photos_pending", p.optInt("photos_pending"))
    if (p.optString("pay_method") == "cash") cashOf(req).let { it.put("cash_minor", it.optLong("cash_minor") + masterTotal(v)) }
    JSONObject().put("total_minor", masterTotal(v))
  }
  act("sales_checkin") { req, p -> visit(req, p).also { fix(it, p) }.put("status", "here"); JSONObject() }
  act("sales_order") { req, p ->
    val v = visit(req, p)
    v.put("order", p.optJSONArray("items") ?: JSONArray()).put("last_order", p.optJSONArray("items") ?: JSONArray())
    JSONObject()
  }
}

private fun add(o: JSONObject, key: String, x: Any) { (o.optJSONArray(key) ?: JSONArray().also { o.put(key, it) }).put(x) }
