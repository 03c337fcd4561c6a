package backend

import java.time.LocalDate
import java.time.LocalDateTime
import java.time.OffsetDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import org.json.JSONArray
import org.json.JSONObject

/**
 * Timesheet and patrol rounds. `tabel`: points (stand slug, posters, terminal code, zone), staff
 * (point, schedule, mark methods) and marks (seeded ones carry `days_ago`, new ones a `date`);
 * `rounds`: routes with their checkpoints, and the checks made.
 */
internal fun Backend.tabelRoutes() {
  on("GET", "/team/device/timesheet") { req, _ -> timesheet(req.user!!.optString("id")) }

  act("timesheet_mark") { req, p ->
    val uid = req.user!!.optString("id")
    val staff = tabel().getJSONObject("staff").optJSONObject(uid) ?: throw Fail(403, "Табель не подключён")
    val code = p.optString("code")
    val points = tabel().getJSONArray("points").objs()
    val (method, point) = when {
      code.startsWith("s.") -> "stand" to points.firstOrNull { "s." + it.optString("slug") == code }
      code.startsWith("p.") -> "poster" to points.firstOrNull { it.optJSONArray("posters").strings().contains(code) }
      // a poster's fixed code, or the live code a stand's terminal shows (the stand-in has one point)
      code.startsWith("t.") -> "terminal" to (points.firstOrNull { it.optString("terminal") == code }
        ?: points.firstOrNull()?.takeIf { standCode(code) != null })
      p.optString("method") == "geo" -> "geo" to points.firstOrNull { it.optString("slug") == staff.optString("point") }
      else -> "" to null
    }
    if (point == null) throw Fail(404, "Код отметки не найден")
    if (method in setOf("poster", "geo") && !p.has("lat")) throw Fail(422, "Для отметки нужна геолокация")
    val at = runCatching { OffsetDateTime.parse(p.optString("at")).atZoneSameInstant(ZoneId.systemDefault()).toLocalDateTime() }
      .getOrElse { LocalDateTime.now() }
    val dir = if (onShift(uid)) "out" else "in"
    val mark = JSONObject().put("user", uid).put("date", at.toLocalDate().toString()).put("time", at.format(HM))
      .put("dir", dir).put("method", method).put("point", point.optString("slug"))
    listOf("lat", "lon", "acc", "mock").forEach { k -> if (p.has(k)) mark.put(k, p.get(k)) }
    tabel().getJSONArray("marks").put(mark)
    JSONObject().put("dir", dir).put("on_shift", dir == "in")
  }

  on("GET", "/team/device/rounds") { req, _ ->
    val today = LocalDate.now().toString()
    val checks = rounds().getJSONArray("checks").objs().filter { it.optString("date") == today }
    JSONObject().put("routes", JSONArray(myRoutes(req.user!!.optString("id")).map { r ->
      JSONObject().put("id", r.optInt("id")).put("name", r.optString("name")).put("slot", "$today ${r.optString("time")}")
        .put("tags", JSONArray(r.getJSONArray("tags").objs().map { t ->
          JSONObject().put("id", t.optInt("id")).put("name", t.optString("name"))
            .put("nfc", t.optString("nfc_uid").isNotEmpty())
            .put("done", checks.any { it.optInt("route") == r.optInt("id") && it.optInt("tag") == t.optInt("id") })
            .put("checklist", t.optJSONArray("checklist") ?: JSONArray())
        }))
    }))
  }

  act("round_check") { req, p ->
    val uid = req.user!!.optString("id")
    val code = p.optString("code"); val uidTag = p.optString("nfc_uid")
    val hit = myRoutes(uid).flatMap { r -> r.getJSONArray("tags").objs().map { r to it } }.firstOrNull { (_, t) ->
      (code.isNotEmpty() && t.optString("code") == code) ||
        (uidTag.isNotEmpty() && t.optString("nfc_uid").equals(uidTag, ignoreCase = true))
    } ?: throw Fail(404, "Контрольная точка не найдена")
    val now = LocalDateTime.now()
    val check = JSONObject().put("route", hit.first.optInt("id")).put("tag", hit.second.optInt("id")).put("user", uid)
      .put("date", now.toLocalDate().toString()).put("time", now.format(HM))
      .put("values", p.optJSONObject("values") ?: JSONObject())
    listOf("lat", "lon", "acc", "no_fix").forEach { k -> if (p.has(k)) check.put(k, p.get(k)) }
    rounds().getJSONArray("checks").put(check)
    JSONObject().put("route", check.getInt("route")).put("tag", check.getInt("tag"))
  }
}

private val HM = DateTimeFormatter.ofPattern("HH:mm")

private fun Backend.tabel() = model.getJSONObject("tabel")
private fun Backend.rounds() = model.getJSONObject("rounds")

private fun Backend.myRoutes(uid: String) =
  rounds().getJSONArray("routes").objs().filter { it.optJSONArray("users").strings().contains(uid) }

private fun JSONArray?.strings() = if (this == null) emptyList() else (0 until length()).map { getString(it) }

/** The user's marks in order, each with its date (seeded marks count back from today). */
private fun Backend.marks(uid: String) = tabel().getJSONArray("marks").objs().filter { it.optString("user") == uid }
  .map { m -> m to (m.optString("date").ifEmpty { LocalDate.now().minusDays(m.optLong("days_ago")).toString() }) }

private fun Backend.onShift(uid: String) = marks(uid).lastOrNull()?.first?.optString("dir") == "in"

/** Metres between two points (haversine). */
private fun metres(lat1: Double, lon1: Double, lat2: Double, lon2: Double): Double {
  val r = Math.toRadians(1.0)
  val a = Math.pow(Math.sin((lat2 - lat1) * r / 2), 2.0) +
    Math.cos(lat1 * r) * Math.cos(lat2 * r) * Math.pow(Math.sin((lon2 - lon1) * r / 2), 2.0)
  return 2 * 6_371_000 * Math.asin(Math.sqrt(a))
}

/** The timesheet screen: shift state, point, schedule, methods and this week's days with flags. */
private fun Backend.timesheet(uid: String): JSONObject {
  val staff = tabel().getJSONObject("staff").optJSONObject(uid) ?: JSONObject()
  val points = tabel().getJSONArray("points").objs().associateBy { it.optString("slug") }
  val schedule = staff.optString("schedule")
  val start = schedule.substringBefore("–").trim()
  val monday = LocalDate.now().with(java.time.DayOfWeek.MONDAY)
  val days = JSONObject()
  marks(uid).filter { (_, d) -> LocalDate.parse(d) >= monday }.groupBy({ it.second }, { it.first }).forEach { (d, ms) ->
    val flags = JSONArray()
    val first = ms.firstOrNull { it.optString("dir") == "in" }
    if (first != null && start.isNotEmpty() && first.optString("time") > start) {
      val mins = java.time.Duration.between(java.time.LocalTime.parse(start), java.time.LocalTime.parse(first.optString("time"))).toMinutes()
      flags.put("late:$mins")
    }
    if (ms.any { m -> m.has("lat") && points[m.optString("point")]?.let { pt ->
        metres(m.getDouble("lat"), m.getDouble("lon"), pt.getDouble("lat"), pt.getDouble("lon")) > pt.optDouble("radius_m", 100.0) } == true })
      flags.put("outside")
    if (ms.any { it.optBoolean("mock") }) flags.put("review:pending")
    days.put(d, JSONObject().put("in", first?.optString("time") ?: JSONObject.NULL)
      .put("out", ms.lastOrNull { it.optString("dir") == "out" }?.optString("time") ?: JSONObject.NULL).put("flags", flags))
  }
  val last = marks(uid).lastOrNull()?.first
  val on = last?.optString("dir") == "in"
  return JSONObject().put("on_shift", on).put("since", if (on) last!!.optString("time") else "")
    .put("point", points[staff.optString("point")]?.optString("name") ?: "").put("schedule", schedule)
    .put("methods", staff.optJSONObject("methods") ?: JSONObject()).put("days", days)
}
