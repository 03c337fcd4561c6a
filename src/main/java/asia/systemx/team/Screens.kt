package asia.systemx.team

import android.widget.LinearLayout
import org.json.JSONObject

/** Экраны по id: заголовок и кнопка «назад» — spec, содержимое — build. */
object Screens {
  class Spec(val title: String, val back: Boolean, val org: Boolean)

  private val titles = mapOf(
    "today" to R.string.t_today, "feed" to R.string.t_feed, "mods" to R.string.t_mods,
    "prof" to R.string.t_prof, "calls" to R.string.t_calls, "voice" to R.string.t_voice,
    "field" to R.string.t_field, "stop" to R.string.t_stop, "cash" to R.string.t_cash,
    "tabel" to R.string.t_tabel, "rounds" to R.string.t_rounds, "point" to R.string.t_point,
    "scan" to R.string.t_scan, "printer" to R.string.t_printer)

  // экраны нижнего меню — без «назад», с названием организации; вложенные — со «назад»
  fun spec(a: MainActivity, id: String): Spec {
    /**
     * Screens in the bottom menu get the organisation name and no back button.
     */
    val top = a.nav().any { it.id == id }
    /**
     * Ids missing from titles fall back to the Today title, matching build's else branch.
     */
    val title = if (id == "prof" && a.repo.role() == "point") R.string.t_device
      else titles[id] ?: R.string.t_today
    return Spec(a.s(title), !top, top)
  }

  fun build(a: MainActivity, id: String, body: LinearLayout) { when (id) {
    "feed" -> Feed.render(a, body)
    "mods" -> Profile.modules(a, body)
    "prof" -> Profile.render(a, body)
    "calls" -> Calls.render(a, body)
    "voice" -> Voice.render(a, body)
    "field" -> Field.render(a, body)
    "stop" -> Field.stop(a, body)
    "cash" -> Field.cash(a, body)
    "tabel" -> Tabel.render(a, body)
    "rounds" -> Rounds.render(a, body)
    "point" -> Point.orders(a, body)
    "scan" -> Point.scanner(a, body)
    "printer" -> Point.printer(a, body)
    else -> Today.render(a, body)
  } }

  /**
   * Кэш сначала: рисуем из кэша сразу, свежее подгружаем в фоне и перерисовываем экран, только если
   * данные изменились и пользователь всё ещё на нём. Без кэша — заметка «загрузка».
   */
  fun load(a: MainActivity, key: String, path: String, body: LinearLayout, draw: (JSONObject) -> Unit) {
    // Captured before the request, so the refresh redraws only if the user is still on the same
    // screen.
    val screen = a.screen
    val cached = a.repo.cached(key)
    a.repo.async {
      // A failed load keeps the cached view as drawn.
      val fresh = a.repo.load(key, path) ?: return@async
      // Compared as serialized text, so identical data causes no redraw.
      if (fresh.toString() != cached?.toString())
        a.runOnUiThread { if (a.screen == screen) a.render() }
    }
    // draw gets the cache synchronously, and fresh data arrives through a full re-render.
    if (cached == null) body.addView(a.ui.note(a.s(R.string.loading))) else draw(cached)
  }
}
