/*
 * Follows a courier's field tab through cash handover, route order and optimisation, master and
 * sales visits, and the map. Each test starts from FK.courier, drives the UI through Drive and FK,
 * and then checks either the texts shown or what the test backend received and stored. money takes
 * amounts in hundredths: 899998 is the 8 999.98 ₸ master-visit total traced in the comment below.
 */
package asia.systemx.team

import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.net.URI
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/** Issue 8: the courier's cash, route order and optimisation, master and sales visits, the map. */
@RunWith(RobolectricTestRunner::class)
class FieldRouteTest {
  @Test fun cashAndHandOverQr() {
    val a = FK.courier()
    Drive.click(a, a.s(R.string.tile_cash))
    val t = Drive.texts(a)
    listOf(money(1850000), a.s(R.string.tile_cash_limit, money(5000000)), a.s(R.string.cash_match), money(-50000))
      .forEach { assertTrue("$it in $t", it in t) }
    Drive.click(a, a.s(R.string.cash_hand))
    assertTrue(FK.shown(a.s(R.string.cash_qr_t)))
    // Handing over cash stores exactly one QR record on the server.
    assertEquals(1, Drive.backend.model.getJSONObject("field_cash_qr").length())
    val loads = { Drive.backend.received.count { it.first == "GET /team/device/field" } }
    val before = loads()
    // Dismissing the QR sheet reloads the field data once, which is counted by its GET requests.
    ShadowDialog.getLatestDialog().dismiss(); Drive.idle()
    assertEquals(before + 1, loads())
  }

  @Test fun reorderOptimizeAndDayRoute() {
    val a = FK.courier()
    val title = Drive.find(a.window.decorView) { it is TextView && it.text.toString() == "3. №M-104 · Салтанат Оразова" }!!
    ((title.parent.parent as ViewGroup).getChildAt(0)).performClick(); Drive.idle()
    FK.tap(a.s(R.string.move_go))
    // the current visit stays first, the moved one comes next
    val put = Drive.backend.received.last { it.first == "PUT /team/device/field/order" }.second.getJSONArray("ids")
    // Visit 104 moves from third place to second, right after the current visit 101.
    assertEquals("[101,104,102,103,105]", put.toString())
    assertTrue("1. №M-104 · Салтанат Оразова" in Drive.texts(a))
    Drive.click(a, a.s(R.string.optimize))
    // 104 is under way (pinned), 102 has no coordinates (skipped, last), the rest nearest-first
    assertEquals(a.s(R.string.optimized, 1, 1), ShadowToast.getTextOfLatestToast())
    val t = Drive.texts(a)
    // The pinned 104 shows no number, while the rest are numbered with 105 first and the skipped
    // 102 last.
    assertTrue(listOf("№M-104 · Салтанат Оразова", "1. №S-105 · Магазин «Береке»", "4. №A-102 · Дана Ким").all { it in t })
    Drive.click(a, a.s(R.string.route_all))
    assertTrue(shadowOf(a).nextStartedActivity.dataString!!.startsWith("https://www.google.com/maps/dir/43.2251,76.9036/"))
  }

  @Test fun masterVisit() {
    val a = FK.courier()
    Drive.click(a, "№M-104 · Салтанат Оразова")
    // works 5 000 + 2 500 ₸, material 1.5 × 999.99 ₸ truncated to 1 499.98 ₸
    assertTrue(a.s(R.string.jb_total, money(899998)) in Drive.texts(a))
    Drive.click(a, a.s(R.string.jb_start)); FK.shoot(a)
    assertEquals("work", FK.visit(104).getString("status"))
    assertEquals(1, Photos.waiting(a, 104))
    Drive.click(a, "Установка смесителя")
    assertTrue(FK.visit(104).getJSONArray("works").getJSONObject(0).getBoolean("done"))
    Drive.click(a, a.s(R.string.jb_add_material))
    FK.tap("Вода 0,5 л")
    (Drive.find(FK.sheet()) { it is EditText } as EditText).setText("2")
    FK.tap(a.s(R.string.sk_ok))
    // Two bottles of water raise the total by 500.00 ₸, from 899998 to 949998.
    assertTrue(a.s(R.string.jb_total, money(949998)) in Drive.texts(a))
    Drive.click(a, a.s(R.string.jb_close))
    FK.tap(a.s(R.string.pay_cash)); FK.tap(a.s(R.string.jb_after)); FK.shoot(a); FK.sign()
    FK.tap(a.s(R.string.jb_close))
    val close = FK.acts("job_close").single()
    assertEquals("cash" to 1, close.getString("pay_method") to close.getInt("photos_pending"))
    assertEquals("done", FK.visit(104).getString("status"))
  }

  @Test fun salesVisit() {
    val a = FK.courier()
    Drive.click(a, "№S-105 · Магазин «Береке»")
    assertTrue(a.s(R.string.jb_debt, money(1200000)) in Drive.texts(a))
    // A 5 m accurate location sample is supplied first, so the check-in has a position.
    FK.fix(5f); Drive.click(a, a.s(R.string.jb_checkin))
    assertEquals("here", FK.visit(105).getString("status"))
    Drive.click(a, a.s(R.string.jb_shelf)); FK.shoot(a)
    assertEquals(1, Photos.waiting(a, 105))
    Drive.click(a, a.s(R.string.jb_order))
    assertTrue(FK.shown(a.s(R.string.jb_like_last)))
    FK.tap("Вода 0,5 л"); FK.tap(a.s(R.string.jb_send_order))
    // last order: water 3 (+1 now), juice 0 — the empty line is dropped
    assertEquals("[{\"product_id\":1,\"qty\":4}]", FK.acts("sales_order").single().getJSONArray("items").toString())
    Drive.click(a, a.s(R.string.st_done))
    assertEquals("done", FK.visit(105).getString("status"))
  }

  @Test fun mapButtonAndStyle() {
    val a = FK.courier()
    Drive.click(a, a.s(R.string.map_open))
    assertEquals(MapActivity::class.java.name, shadowOf(a).nextStartedActivity.component?.className)
    // ensure returns the style file, whose glyph and tile URLs point at the app's server origin.
    val j = JSONObject(MapStyle.ensure(a)!!.readText())
    assertEquals(MapStyle.origin() + "/map/fonts/{fontstack}/{range}.pbf", j.getString("glyphs"))
    assertEquals(MapStyle.origin() + "/map/tiles.json", j.getJSONObject("sources").getJSONObject("osm").getString("url"))
    // a week later, a captive portal answers 200 with its page: the old style stays in use
    val style = MapStyle.file(a).apply { setLastModified(System.currentTimeMillis() - 8 * 24 * 3600_000L) }
    val b = Drive.backend; b.stop()
    // The portal listens on the backend's port, so the app's requests reach it instead.
    val portal = HttpServer.create(InetSocketAddress("127.0.0.1", URI(BuildConfig.BASE).port), 0).apply {
      createContext("/") { ex -> val page = "<html>Вход в Wi-Fi</html>".toByteArray()
        ex.sendResponseHeaders(200, page.size.toLong()); ex.responseBody.use { it.write(page) } }
      start()
    }
    // finally restarts the backend even when the check fails, so the later steps still have a
    // server.
    try { assertEquals(style, MapStyle.ensure(a)) } finally { portal.stop(0); b.start() }
    // no open visit with coordinates: no map button
    listOf(101, 103, 104, 105).forEach { FK.visit(it).put("lat", JSONObject.NULL) }
    // Reopening the tab reloads the visits, so the map button is decided afresh.
    a.go("today", clear = true); Drive.click(a, a.s(R.string.nav_field))
    assertFalse(a.s(R.string.map_open) in Drive.texts(a))
  }
}
