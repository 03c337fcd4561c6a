/*
 * Draws the day's pulse from the cached pulse object at once and loads a fresh copy
 * asynchronously. If the fresh JSON text differs from the cached one and the today screen is still
 * shown, the screen is rendered again. With no cache nothing is drawn on this pass, and only the
 * background load runs. The layout is a row of four tiles, an attention card that appears only
 * when the server sends items, and a closing note on current work.
 */
package asia.systemx.team

import android.widget.LinearLayout
import asia.systemx.core.ui.Tile
import asia.systemx.core.ui.Tone
import org.json.JSONObject

/** Пульс дня: выручка, заказы, смена, что требует внимания и что в работе. */
object Pulse {
    fun render(a: MainActivity, body: LinearLayout) {
        val cached = a.repo.cached("pulse")
        // свежие цифры тихо подъезжают и перерисовывают экран
        a.repo.async {
            val fresh = a.repo.load("pulse", "/team/device/pulse") ?: return@async
            if (fresh.toString() != cached?.toString())
                a.runOnUiThread { if (a.screen == "today") a.render() }
        }
        if (cached == null) return
        val ui = a.ui

        a.section(body, a.s(R.string.pl_title))
        val orders = cached.optJSONObject("orders") ?: JSONObject()
        val rev = cached.optLong("revenue_minor")
        val wk = cached.optLong("revenue_week_minor")
        // The week comparison is a truncated integer percent: rev 12000 against wk 10000 gives 20,
        // and rev 5000 gives -50. The tile turns OK only when wk is positive and today's revenue
        // has reached it, and wk 0 shows no comparison.
        body.addView(ui.tiles(listOf(
            Tile("cash", a.s(R.string.pl_revenue), money(rev),
                if (wk > 0) a.s(R.string.pl_vs_week, ((rev - wk) * 100 / wk).toInt()) else "",
                if (wk in 1..rev) Tone.OK else Tone.NEUTRAL),
            Tile("box", a.s(R.string.pl_orders), orders.optInt("total").toString(),
                a.s(R.string.pl_orders_h, orders.optInt("delivery"), orders.optInt("hall"))),
            Tile("users", a.s(R.string.pl_shift),
                cached.optInt("on_shift").toString(),
                a.s(R.string.pl_late, cached.optInt("late")),
                if (cached.optInt("late") > 0) Tone.WARN else Tone.OK),
            Tile("receipt", a.s(R.string.pl_check),
                money(cached.optLong("avg_check_minor")),
                a.s(R.string.pl_cash, money(cached.optLong("cash_couriers_minor"))))
        )))

        val attention = cached.optJSONArray("attention").objs()
        if (attention.isNotEmpty()) {
            a.section(body, a.s(R.string.pl_attention))
            body.addView(ui.card().also { c ->
                ui.divided(c)
                // Each item shows its n count, and a tap opens the cabinet at the tab given in the
                // item's link, or an empty tab when link is missing.
                for (it in attention) c.addView(ui.prow("alert", it.optString("title"), "",
                    it.optInt("n").toString(), Tone.WARN) {
                    // переход по ссылке из сводки
                    val link = it.optJSONObject("link") ?: JSONObject()
                    when (link.optString("app")) {
                        "kitchen" -> a.openCabinet(link.optString("tab"))
                        "reviews" -> a.openCabinet(link.optString("tab"))
                        else -> a.openCabinet(link.optString("tab"))
                    }
                })
            })
        }

        val now = cached.optJSONObject("now") ?: JSONObject()
        body.addView(ui.note(a.s(R.string.pl_now,
            now.optInt("kitchen"), now.optInt("couriers_way"), now.optInt("queue"))))
    }
}
