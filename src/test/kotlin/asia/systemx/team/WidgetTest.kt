/*
 * Reads the home-screen widget through Robolectric's widget shadow. The widget renders from the
 * day data the app caches, as a title and three label and value rows. A sync or an explicit
 * refresh redraws widgets that are already placed.
 */
package asia.systemx.team

import android.appwidget.AppWidgetManager
import android.view.View
import android.widget.TextView
import asia.systemx.core.net.Session
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The home-screen widget: the cached day (a point's orders on a point), a tap opens the app. */
@RunWith(RobolectricTestRunner::class)
class WidgetTest {
  /**
   * Title first, then three label and value pairs.
   */
  private fun texts(v: View) = listOf(R.id.w_title, R.id.w_l1, R.id.w_v1, R.id.w_l2, R.id.w_v2, R.id.w_l3, R.id.w_v3)
    .map { v.findViewById<TextView>(it).text.toString() }

  @Test fun widgetShowsTheDayAndOpensTheApp() {
    Drive.signedIn("u-manager")
    val a = Drive.launch()   // the day is loaded and cached
    val wm = shadowOf(AppWidgetManager.getInstance(a))
    val v = wm.getViewFor(wm.createWidget(TodayWidget::class.java, R.layout.widget_today))
    assertEquals("ТОО «Алтын Сервис»", texts(v)[0])
    // The last pair is the leads label and its count.
    assertEquals(listOf(a.s(R.string.w_leads), "1"), texts(v).takeLast(2))
    v.findViewById<View>(R.id.w_root).performClick()
    assertEquals(MainActivity::class.java.name, shadowOf(a.application).nextStartedActivity.component!!.className)
  }

  @Test fun bossWidgetShowsTheRevenueOfTheSync() {
    Drive.signedIn("u-boss")
    val ctx = RuntimeEnvironment.getApplication()
    val wm = shadowOf(AppWidgetManager.getInstance(ctx))
    val id = wm.createWidget(TodayWidget::class.java, R.layout.widget_today)
    // The widget exists before the sync, so the revenue shows only if the sync redraws placed
    // widgets.
    Sync.run(ctx); Drive.idle()
    assertEquals(listOf(ctx.getString(R.string.w_revenue), money(2_910_000)), texts(wm.getViewFor(id)).subList(1, 3))
  }

  @Test fun pointWidgetCountsThePointsOrders() {
    Drive.signedIn("p-point")
    val ctx = RuntimeEnvironment.getApplication()
    val wm = shadowOf(AppWidgetManager.getInstance(ctx))
    val id = wm.createWidget(TodayWidget::class.java, R.layout.widget_today)
    // Two new orders, none in work and one ready in the cached point feed give the counts 2, 0 and
    // 1 below.
    Session.cache(ctx, "point_feed", """{"orders":[{"state":"new"},{"state":"new"},{"state":"ready"}]}""")
    TodayWidget.refresh(ctx)
    assertEquals(listOf("Пункт выдачи на Абая", ctx.getString(R.string.w_new), "2", ctx.getString(R.string.w_work), "0",
      ctx.getString(R.string.w_ready), "1"), texts(wm.getViewFor(id)))
  }
}
