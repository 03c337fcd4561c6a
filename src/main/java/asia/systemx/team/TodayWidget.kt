/*
 * Builds the home-screen widget entirely from what Repo already has cached. The role picks which
 * cached day to read: "point_feed" for role "point", otherwise "today". views() fills the title
 * from the profile and the time line from when that day was cached. It then asks lines() for up to
 * three label/value rows from the day, plus the cached "pulse" for the boss revenue. onUpdate,
 * called by the system, and refresh, called from app code, both push the same views() result to
 * every placed instance.
 */
package asia.systemx.team

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.widget.RemoteViews
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import org.json.JSONObject

/** Виджет «Сегодня» на домашнем экране: три строки из закэшированного дня (на посту — заказы
 *  точки), время обновления; нажатие открывает приложение. Сеть не трогает. */
class TodayWidget : AppWidgetProvider() {
  override fun onUpdate(ctx: Context, mgr: AppWidgetManager, ids: IntArray) {
    mgr.updateAppWidget(ids, views(ctx))
  }

  companion object {
    /**
     * Does nothing when no AppWidgetManager is available or when no instance of this widget is
     * placed on any home screen.
     */
    fun refresh(ctx: Context) {
      val mgr = AppWidgetManager.getInstance(ctx) ?: return
      val ids = mgr.getAppWidgetIds(ComponentName(ctx, TodayWidget::class.java))
      if (ids.isNotEmpty()) mgr.updateAppWidget(ids, views(ctx))
    }

    private fun views(ctx: Context): RemoteViews {
      val repo = Repo.get(ctx); val role = repo.role()
      val key = if (role == "point") "point_feed" else "today"
      val day = repo.cached(key)
      val v = RemoteViews(ctx.packageName, R.layout.widget_today)
      v.setTextViewText(R.id.w_title, repo.profile().let {
        if (role == "point") it.optJSONObject("point")?.optString("name").orEmpty() else it.optString("org")
      }.ifEmpty { ctx.getString(R.string.widget_label) })
      // With no cached day the time slot shows the w_none text; otherwise it shows the moment the
      // key was cached, not the current time.
      v.setTextViewText(R.id.w_time, if (day == null) ctx.getString(R.string.w_none)
        else SimpleDateFormat("HH:mm", Locale.getDefault()).format(Date(repo.cachedAt(key))))
      // An empty list still goes through the loop below, so every label and value view is set to
      // an empty string and older numbers are cleared.
      val rows = if (day == null) emptyList() else lines(ctx, role, day, repo.cached("pulse"))
      // Pairs each label view with its value view; getOrNull blanks the slots past the end of a
      // shorter list.
      listOf(R.id.w_l1 to R.id.w_v1, R.id.w_l2 to R.id.w_v2, R.id.w_l3 to R.id.w_v3).forEachIndexed { i, (l, r) ->
        v.setTextViewText(l, rows.getOrNull(i)?.first.orEmpty())
        v.setTextViewText(r, rows.getOrNull(i)?.second.orEmpty())
      }
      // Request code 0 with FLAG_UPDATE_CURRENT means every render reuses one PendingIntent;
      // FLAG_IMMUTABLE is required on recent Android versions.
      v.setOnClickPendingIntent(R.id.w_root, PendingIntent.getActivity(ctx, 0,
        Intent(ctx, MainActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
        PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT))
      return v
    }

    /** Три строки (подпись, значение) по роли. */
    private fun lines(ctx: Context, role: String, d: JSONObject, pulse: JSONObject?): List<Pair<String, String>> {
      val c = d.optJSONObject("calls"); val vs = d.optJSONObject("visits")
      // Counts the orders whose "state" equals the argument and returns the count as text for the
      // value column.
      fun n(state: String) = d.optJSONArray("orders").objs().count { it.optString("state") == state }.toString()
      // For "courier", "left" is total minus done: total 7 and done 4 show "3". For "boss",
      // revenue comes from the pulse cache and is 0 when it is missing. Any role not listed here
      // gets the calls, callback and leads rows.
      return when (role) {
        "point" -> listOf(ctx.getString(R.string.w_new) to n("new"),
          ctx.getString(R.string.w_work) to n("work"), ctx.getString(R.string.w_ready) to n("ready"))
        "boss" -> listOf(ctx.getString(R.string.w_revenue) to money(pulse?.optLong("revenue_minor") ?: 0),
          ctx.getString(R.string.w_bookings) to d.optInt("bookings").toString(),
          ctx.getString(R.string.w_leads) to d.optInt("leads").toString())
        "courier" -> listOf(
          ctx.getString(R.string.w_left) to ((vs?.optInt("total") ?: 0) - (vs?.optInt("done") ?: 0)).toString(),
          ctx.getString(R.string.w_next) to vs?.optString("next").orEmpty().ifEmpty { ctx.getString(R.string.w_none) },
          ctx.getString(R.string.w_cash) to money(d.optJSONObject("cash")?.optLong("held_minor") ?: 0))
        else -> listOf(
          ctx.getString(R.string.w_calls) to ctx.getString(R.string.w_of, c?.optInt("done") ?: 0, c?.optInt("total") ?: 0),
          ctx.getString(R.string.w_callback) to (c?.optInt("callback") ?: 0).toString(),
          ctx.getString(R.string.w_leads) to d.optInt("leads").toString())
      }
    }
  }
}
