/*
 * Launches the main screen for three fixture roles and reads its texts. A tile's value is the text
 * right after its label, so lookups use indexOf(label) + 1. The launch fetches the day from the
 * backend, and each tap is checked by the screen it switches to or the request and link it sends.
 */
package asia.systemx.team

import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The Today home: greeting, the role's counters as tiles, the queue line, the boss's pulse. */
@RunWith(RobolectricTestRunner::class)
class TodayTest {
  @Test fun managersDayLeadsToItsScreens() {
    Drive.signedIn("u-manager")
    val a = Drive.launch()
    assertTrue(Drive.backend.received.any { it.first == "GET /team/device/today" })
    // Queues one pending action and re-renders, so the updated line must end with the one-item
    // offline note.
    a.repo.queue.add("request_module", JSONObject().put("module", "point")); a.render()
    val t = Drive.texts(a)
    assertTrue(t.toString(), a.s(R.string.hello, "Дмитрий") in t)
    assertEquals("2", t[t.indexOf(a.s(R.string.tile_tasks)) + 1])
    assertEquals("1", t[t.indexOf(a.s(R.string.tile_leads)) + 1])
    assertTrue(t.any { it.startsWith(a.updatedAt("today")) && it.endsWith(a.s(R.string.offline_q1, 1)) })
    Drive.click(a, a.s(R.string.tile_tasks))
    assertEquals("feed", a.screen)
  }

  @Test fun couriersDayCountsTheRouteSkippingAVisitWithoutCoordinates() {
    Drive.signedIn("u-courier")
    val a = Drive.launch()
    val t = Drive.texts(a)
    assertTrue(t.toString(), a.s(R.string.tile_visits) in t)
    // The km value needs a whole part of at least 1 and one decimal, so a route summing below 1.0
    // fails.
    assertTrue(t[t.indexOf(a.s(R.string.tile_km)) + 1].matches(Regex("[1-9]\\d*\\.\\d")))
  }

  @Test fun bossSeesThePulseWhoseAttentionOpensTheCabinet() {
    Drive.signedIn("u-boss")
    val a = Drive.launch()
    val t = Drive.texts(a)
    assertTrue(t.toString(), a.s(R.string.pl_title).uppercase() in t)
    assertEquals(money(2_910_000), t[t.indexOf(a.s(R.string.pl_revenue)) + 1])
    assertEquals("2", t[t.indexOf(a.s(R.string.tile_bookings)) + 1])
    Drive.click(a, "Отзывы без ответа")
    // The attention row posts its path to the cabinet endpoint and opens the cabinet page on the
    // server's origin, without /api.
    assertEquals("reviews", Drive.backend.received.last { it.first == "POST /team/device/cabinet" }.second.getString("path"))
    assertEquals(Drive.backend.base.removeSuffix("/api") + "/cabinet/reviews?u=u-boss",
      shadowOf(a).nextStartedActivity.dataString)
  }
}
