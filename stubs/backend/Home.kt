package backend

import org.json.JSONArray
import org.json.JSONObject

/** Home, pulse, profile and the release file: counters computed from the model's day lists
 *  (the field area's visits and cash, the calls area's list, when the model holds them). */
internal fun Backend.homeRoutes() {
  on("GET", "/team/device/today") { req, _ -> today(req.user!!) }
  on("GET", "/team/device/pulse") { _, _ -> pulse() }
  on("GET", "/team/device/me/cabinet") { req, _ ->
    val id = req.user!!.optString("id")
    val shift = list("home_shifts").firstOrNull { it.optString("user") == id }
    JSONObject(mine("home_cabinet", id).toString())
      .put("shift", JSONObject().put("on_shift", shift != null).put("since", shift?.optString("since")))
  }
  // The cabinet opens in a browser tab by a one-off link to the asked page.
  on("POST", "/team/device/cabinet") { req, _ ->
    JSONObject().put("url", "${base.removeSuffix("/api")}/cabinet/${req.body.optString("path")}?u=${req.user!!.optString("id")}")
  }
  on("POST", "/team/device/pin") { req, _ ->
    val pin = req.body.optString("pin")
    if (!pin.matches(Regex("\\d{4}"))) throw Fail(422, "PIN — ровно 4 цифры")
    if (pin.toSet().size == 1) throw Fail(422, "Слишком простой PIN")
    obj("home_pins").put(req.user!!.optString("id"), pin); JSONObject().put("ok", true)
  }
  on("GET", "/team/device/consents") { req, _ ->
    val given = obj("home_consents_given").optJSONArray(req.user!!.optString("id")).strings()
    JSONObject().put("items", JSONArray(list("home_consents").map { c ->
      JSONObject(c.toString()).put("given", c.optString("kind") in given) }))
  }
  on("POST", "/team/device/consents") { req, _ ->
    val id = req.user!!.optString("id"); val kind = req.body.optString("kind")
    val given = obj("home_consents_given").optJSONArray(id).strings().toMutableSet()
    if (req.body.optBoolean("give")) given += kind else given -= kind
    obj("home_consents_given").put(id, JSONArray(given.toList())); JSONObject().put("ok", true)
  }
  // The theme follows the person to another device: it lands in their profile.
  on("PUT", "/team/device/prefs") { req, _ ->
    req.user!!.put("theme", req.body.optString("theme")); JSONObject().put("ok", true)
  }
  on("POST", "/team/device/problem") { req, _ ->
    model.getJSONArray("home_problems").put(JSONObject(req.body.toString()).put("user", req.user!!.optString("id")))
    JSONObject().put("ok", true)
  }
  on("POST", "/team/device/logout") { req, _ ->
    model.getJSONArray("home_logouts").put(req.user!!.optString("id")); JSONObject().put("ok", true)
  }
  // The release file sits at the server's origin, beside /api.
  on("GET", "/apps/team.json") { _, _ ->
    val r = JSONObject(model.getJSONObject("home_release").toString())
    r.put("apk", base.removeSuffix("/api") + r.optString("apk"))
  }
  act("request_module") { req, p ->
    model.getJSONArray("home_module_requests").put(JSONObject().put("user", req.user!!.optString("id"))
      .put("module", p.optString("module")))
    JSONObject()
  }
}

private fun Backend.obj(key: String): JSONObject = model.getJSONObject(key)
private fun Backend.mine(key: String, id: String): JSONObject = obj(key).optJSONObject(id) ?: JSONObject()
private fun JSONArray?.strings(): List<String> = if (this == null) emptyList() else (0 until length()).map { getString(it) }

/** The day's counters for the caller's role, only for the modules its organisation has. */
private fun Backend.today(u: JSONObject): JSONObject {
  val id = u.optString("id"); val boss = u.optString("role") == "boss"
  val on = u.optJSONObject("available") ?: JSONObject()
  val d = JSONObject()
  fun count(key: String) = list(key).count { boss || it.optString("user") == id }
  if (u.optString("role") != "courier") d.put("tasks", count("home_tasks")).put("leads", count("home_leads"))
  if (boss) d.put("bookings", count("home_bookings"))
  if (on.optBoolean("calls") && u.optString("role") == "manager") {
    val calls = list("calls").filter { it.optString("user") == id }
    d.put("calls", JSONObject().put("total", calls.size).put("done", calls.count { it.optBoolean("done") })
      .put("callback", calls.count { it.optString("outcome") == "callback" }))
  }
  if (on.optBoolean("field") && u.optString("role") == "courier") {
    val visits = model.optJSONObject("field_visits")?.optJSONArray(id).objs().filter { it.optString("day", "today") == "today" }
    val closed = visits.filter { it.optString("status") in setOf("done", "fail") }
    val cash = model.optJSONObject("field_cash")?.optJSONObject(id) ?: JSONObject()
    d.put("visits", JSONObject().put("total", visits.size).put("done", closed.size).put("km", km(visits))
      .put("next", visits.firstOrNull { it !in closed }?.optString("address").orEmpty()))
    d.put("cash", JSONObject().put("held_minor", cash.optLong("cash_minor")).put("limit_minor", cash.optLong("limit_minor")))
    d.put("earned_minor", visits.filter { it.optString("status") == "done" }.sumOf { it.optLong("fee_minor") })
  }
  return d
}

/** The route's length in km: straight lines between the visits in their order. */
private fun km(visits: List<JSONObject>): Double = visits.filter(::hasPoint).zipWithNext { p, q ->
  val dLat = Math.toRadians(q.optDouble("lat") - p.optDouble("lat")); val dLon = Math.toRadians(q.optDouble("lon") - p.optDouble("lon"))
  val h = Math.sin(dLat / 2).let { it * it } + Math.cos(Math.toRadians(p.optDouble("lat"))) *
    Math.cos(Math.toRadians(q.optDouble("lat"))) * Math.sin(dLon / 2).let { it * it }
  12742 * Math.asin(Math.sqrt(h))
}.sum()

/** The boss's pulse: the day's sales, who is on shift, what needs attention, what is under way. */
private fun Backend.pulse(): JSONObject {
  val sales = list("home_sales")
  val rev = sales.sumOf { it.optLong("total_minor") }
  val shifts = list("home_shifts")
  return JSONObject().put("revenue_minor", rev).put("revenue_week_minor", model.optLong("home_week_revenue_minor"))
    .put("orders", JSONObject().put("total", sales.size).put("delivery", sales.count { !it.optBoolean("hall") })
      .put("hall", sales.count { it.optBoolean("hall") }))
    .put("avg_check_minor", if (sales.isEmpty()) 0 else rev / sales.size)
    .put("cash_couriers_minor", model.optJSONObject("field_cash")?.let { fc ->
      fc.keys().asSequence().sumOf { k -> fc.optJSONObject(k)?.optLong("cash_minor") ?: 0L } } ?: 0L)
    .put("on_shift", shifts.size).put("late", shifts.count { it.optBoolean("late") })
    .put("attention", JSONArray(list("home_attention").filter { it.optInt("n") > 0 }))
    .put("now", JSONObject().put("kitchen", sales.count { it.optString("state") == "kitchen" })
      .put("couriers_way", sales.count { it.optString("state") == "way" })
      .put("queue", sales.count { it.optString("state") == "queue" }))
}
