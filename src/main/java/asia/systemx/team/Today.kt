/*
 * Draws the home screen through Screens.load, so the cached "today" response appears at once and a
 * different fresh one causes a redraw. The greeting and subtitle depend on role, tiles come only
 * from blocks present in the response plus the voice tile, and a status line follows, with Pulse
 * last for bosses.
 */
package asia.systemx.team

import android.widget.LinearLayout
import asia.systemx.core.net.Plural
import asia.systemx.core.ui.Tile
import asia.systemx.core.ui.Tone

/** День — домашний экран всех, кроме поста: приветствие, счётчики дня по роли (плитка ведёт
 *  на свой экран), строка очереди, а у руководителя ещё пульс дня. Счётчики приходят с сервера
 *  только для включённых модулей: нет блока — нет плитки. */
object Today {
  fun render(a: MainActivity, body: LinearLayout) = Screens.load(a, "today", "/team/device/today", body) { d ->
    val ui = a.ui; val role = a.repo.role()
    // First word of the user's name; no user gives an empty name.
    val name = a.repo.profile().optJSONObject("user")?.optString("name").orEmpty().substringBefore(" ")
    val sub = when (role) {
      "boss" -> a.s(R.string.today_sub_boss)
      "courier" -> a.s(R.string.today_courier)
      else -> a.s(R.string.today_manager)
    }
    body.addView(ui.hero("sun", a.s(R.string.hello, name), sub))
    if (role == "courier") body.addView(ui.text(a.s(R.string.today_courier_sub), 12.5f, false, ui.pal.muted))

    val tiles = mutableListOf<Tile>()
    d.optJSONObject("calls")?.let { c ->
      tiles += Tile("phout", a.s(R.string.tile_calls), a.s(R.string.w_of, c.optInt("done"), c.optInt("total")),
        a.s(R.string.tile_calls_h)) { a.go("calls") }
      // Any callback owed turns the tile to a warning.
      tiles += Tile("phin", a.s(R.string.tile_callback), c.optInt("callback").toString(),
        a.s(R.string.tile_callback_h), if (c.optInt("callback") > 0) Tone.WARN else Tone.OK) { a.go("calls") }
    }
    d.optJSONObject("visits")?.let { v ->
      tiles += Tile("truck", a.s(R.string.tile_visits), v.optInt("total").toString(),
        a.s(R.string.tile_visits_h, v.optInt("total") - v.optInt("done"))) { a.go("field") }
      tiles += Tile("check", a.s(R.string.tile_done), v.optInt("done").toString()) { a.go("field") }
      // One decimal place; a missing "km" shows 0.0.
      tiles += Tile("route", a.s(R.string.tile_km), "%.1f".format(v.optDouble("km", 0.0)), a.s(R.string.tile_km_h)) { a.go("field") }
    }
    d.optJSONObject("cash")?.let { c ->
      val held = c.optLong("held_minor"); val limit = c.optLong("limit_minor")
      tiles += Tile("cash", a.s(R.string.tile_cash), money(held),
        if (limit > 0) a.s(R.string.tile_cash_limit, money(limit)) else a.s(R.string.tile_cash_h),
        if (limit in 1..held) Tone.WARN else Tone.OK) { a.go("cash") }
    }
    // has() rather than the value, so a zero still shows the tile.
    if (d.has("earned_minor")) tiles += Tile("clock", a.s(R.string.tile_earned), money(d.optLong("earned_minor")),
      a.s(R.string.tile_earned_h)) { a.go("tabel") }
    if (d.has("tasks")) tiles += Tile("task", a.s(R.string.tile_tasks), d.optInt("tasks").toString()) { a.go("feed") }
    if (d.has("leads")) tiles += Tile("users", a.s(R.string.tile_leads), d.optInt("leads").toString()) { a.go("feed") }
    if (d.has("bookings")) tiles += Tile("cal", a.s(R.string.tile_bookings), d.optInt("bookings").toString()) { a.go("feed") }
    // Not from server data: every role except courier gets it.
    if (role != "courier") tiles += Tile("mic", a.s(R.string.tile_voice), a.s(R.string.tile_voice_v)) { a.go("voice") }
    if (tiles.isNotEmpty()) body.addView(ui.tiles(tiles))

    // строка очереди: когда обновлено и сколько действий ждёт сети
    val q = a.repo.queue.size
    // Plural.ru picks one of three forms by the count.
    val queued = if (q == 0) "" else Plural.ru(q, a.s(R.string.offline_q1, q), a.s(R.string.offline_q2, q), a.s(R.string.offline_q5, q))
    // Empty parts are dropped and the rest joined by a middle dot; with both empty, no line is
    // added.
    listOf(a.updatedAt("today"), queued).filter { it.isNotEmpty() }.joinToString(" \u00b7 ").let {
      if (it.isNotEmpty()) body.addView(ui.text(it, 12f, false, ui.pal.faint).also { t -> t.setPadding(ui.dp(4), ui.dp(10), 0, 0) })
    }

    if (role == "boss") Pulse.render(a, body)
  }
}
