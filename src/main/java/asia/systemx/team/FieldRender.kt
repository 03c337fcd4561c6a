/*
 * Builds the field screen into the given layout from one JSON payload: summary tiles, a
 * pending-photo note, route actions, the current stop, a draggable list of the other open stops,
 * closed stops and tomorrow's visits. Stops are split by whether their status is in Field.CLOSED,
 * and the payload order decides which open stop counts as current. The earned tile is appended
 * only when earned_minor is present and not null. Map tile prefetch is queued through repo.async,
 * and each button delegates to a small callable class.
 */
package asia.systemx.team

import android.view.View
import android.widget.LinearLayout
import asia.systemx.core.ui.Tile
import asia.systemx.core.ui.Tone
import asia.systemx.core.ui.Ui
import org.json.JSONObject
import java.util.Locale

internal class FieldRender(private val a: MainActivity, private val body: LinearLayout) : (JSONObject) -> Unit {
    override fun invoke(d: JSONObject) {
        val ui = a.ui
        val today = objs(d.optJSONArray("today"))
        // Server tile counters win when present; the done tile falls back to the local closed
        // count, so 2 closed of 5 stops reads 2/5.
        val tiles = d.optJSONObject("tiles") ?: JSONObject()
        // Both filters keep payload order, so the first open stop becomes "Now" and the rest form
        // the drag list.
        val open = today.filter { it.optString("status") !in Field.CLOSED }
        val done = today.filter { it.optString("status") in Field.CLOSED }
        val cash = d.optLong("cash_minor")
        // Amounts are minor units. Cash tile tone: with limit 5000, cash 7000 gives DOWN, cash
        // 3000 gives WARN and cash 0 gives OK; without a limit, any positive cash gives WARN.
        val cashLim = d.optLong("cash_limit_minor")
        // сетка-тиры. Тап на «Касса» — в кассу
        body.addView(ui.tiles(listOf(
            Tile("truck", a.s(R.string.tile_done), "${tiles.optInt("done", done.size)}/${today.size}", a.s(R.string.tile_visits_h, open.size)),
            Tile("cash", a.s(R.string.tile_cash), money(cash),
                if (cashLim > 0) a.s(R.string.tile_cash_limit, money(cashLim)) else a.s(R.string.tile_cash_h),
                if (cashLim in 1..cash - 1) Tone.DOWN else if (cash > 0) Tone.WARN else Tone.OK, FieldRenderCash(a)),
            Tile("route", a.s(R.string.tile_km), a.s(R.string.km_about, "%.1f".format(Locale("ru"), tiles.optDouble("km", 0.0))), a.s(R.string.tile_km_h)),
        ) + if (tiles.isNull("earned_minor") || !tiles.has("earned_minor")) emptyList()
            else listOf(Tile("star", a.s(R.string.tile_earned), money(tiles.optLong("earned_minor")), a.s(R.string.tile_earned_h)))))

        // пред-загрузить тайлы по сегодняшним точкам
        a.repo.async(FieldRenderPrefetch(a, today))

        // фото, ждущие выгрузки
        val waiting = Photos.all(a)
        // The note appears only while at least one photo is queued.
        if (waiting > 0) body.addView(ui.note(a.s(R.string.photos_waiting, waiting)))

        // With no stops today, the hero replaces the actions and lists, but tomorrow is still
        // shown below.
        if (today.isEmpty()) {
            body.addView(ui.hero("check", a.s(R.string.field_empty), a.s(R.string.field_empty_sub)))
        } else {
            val acts = mutableListOf<View>()
            // маршрут на весь день, если есть ссылка
            val all = d.optString("all_link")
            // The whole-day route button needs a non-empty all_link.
            if (all.isNotEmpty()) acts.add(ui.button(a.s(R.string.route_all), Ui.Kind.SECONDARY, "route", FieldRenderRouteLink(a, d)))
            // Reordering makes sense only with at least two open stops.
            if (open.size > 1) acts.add(ui.button(a.s(R.string.optimize), Ui.Kind.SECONDARY, "bolt", FieldRenderOptimize(a)))
            // The map button is shown only when some open stop yields points.
            if (MapStyle.points(open).isNotEmpty())
                acts.add(ui.button(a.s(R.string.map_open), Ui.Kind.SECONDARY, "pin", FieldRenderMapOpen(a)))
            // The button row is added only if at least one action applies.
            if (acts.isNotEmpty()) body.addView(ui.buttons(*acts.toTypedArray()))

            // ── Сейчас ──
            open.firstOrNull()?.let {
                a.section(body, a.s(R.string.field_now))
                body.addView(ui.card().apply { addView(Field.row(a, it, 0, null)) })
            }
            // Дальше — перетаскиваемый список
            if (open.size > 1) {
                a.section(body, a.s(R.string.field_next))
                // Four open stops give three draggable rows here, with the current stop passed
                // alongside.
                body.addView(Field.dragList(a, open.drop(1), open.first()))
                body.addView(ui.note(a.s(R.string.drag_hint)))
            }
            // ── закрытые ──
            if (done.isNotEmpty()) {
                a.section(body, a.s(R.string.field_closed))
                body.addView(ui.card().also { c ->
                    ui.divided(c)
                    // Closed stops are listed in payload order.
                    for (s in done) c.addView(Field.row(a, s, -1, null))
                })
            }
        }

        // ── завтра ──
        val tomorrow = objs(d.optJSONArray("tomorrow"))
        // Tomorrow's rows are plain rows with no tap action; missing fields print as empty text.
        if (tomorrow.isNotEmpty()) {
            a.section(body, a.s(R.string.field_tomorrow))
            body.addView(ui.card().also { c ->
                ui.divided(c)
                for (s in tomorrow)
                    c.addView(ui.prow("cal", "№${s.optString("number")} · ${s.optString("client")}", "${s.optString("address")} · ${s.optString("window")}"))
            }
            )
        }
    }
}
