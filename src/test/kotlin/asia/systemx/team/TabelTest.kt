/*
 * Checks timesheet marking against the test backend. Each mark reaches it as a sent request of
 * kind timesheet_mark, whose params the tests read back, while the screen text shows the shift
 * state after each mark. Marks come from a simulated QR scan, a simulated GPS fix or an app link.
 */
package asia.systemx.team

import android.Manifest
import android.content.Intent
import android.location.Location
import android.location.LocationManager
import android.net.Uri
import android.os.SystemClock
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class TabelTest {
  /**
   * Params of each sent timesheet mark, in the order the backend received them.
   */
  private fun marks(): List<JSONObject> = Drive.backend.received
    .filter { it.second.optString("kind") == "timesheet_mark" }.map { it.second.getJSONObject("params") }

  /**
   * Passes only if every given string is among the visible texts; the failure message lists what
   * was visible.
   */
  private fun sees(a: MainActivity, vararg t: String) = Drive.texts(a).let { assertTrue("$it", it.containsAll(t.toList())) }

  /** The courier, on shift since 09:25 (late), marks out by the stand's QR, then in again by geolocation. */
  @Test fun marksByStandQrAndByGeolocation() {
    Drive.signedIn("u-courier")
    val a = Drive.launch()
    Drive.click(a, "Табель")
    sees(a, "На смене с 09:25", "Опоздание 25 мин", "ЭТА НЕДЕЛЯ")
    Drive.click(a, "Отметить уход по QR")
    // Calls the scanner's result callback directly in place of a camera scan.
    a.scanned!!.invoke("s.abaya"); Drive.idle()
    assertEquals("s.abaya", marks().single().optString("code"))
    sees(a, "Не на смене")

    val app = RuntimeEnvironment.getApplication()
    shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
    // A GPS fix with 9 m accuracy, stamped with the current wall and elapsed-realtime clocks so it
    // reads as current.
    shadowOf(app.getSystemService(LocationManager::class.java)).simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
      latitude = 43.2390; longitude = 76.9288; accuracy = 9f; time = System.currentTimeMillis()
      elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
    })
    Drive.click(a, "Отметить приход по геолокации")
    // The latitude is sent as its number string, so 43.2390 arrives as "43.239".
    assertEquals(listOf("geo", "43.239"), marks().last().let { listOf(it.optString("method"), it.optString("lat")) })
    assertTrue(Drive.texts(a).any { it.startsWith("На смене с") })
  }

  /** Links opened in the app: a code of another shape is refused here, a terminal code is marked. */
  @Test fun marksFromLinks() {
    Drive.signedIn("u-courier")
    Drive.launch(Intent(Intent.ACTION_VIEW, Uri.parse("https://app.teamhost.example/ts/x.480913")))
    // codeOf also parses /ts/ links, so this x. code is refused for its form, not for its host or
    // path.
    assertEquals("Это не QR-код отметки", ShadowToast.getTextOfLatestToast())
    assertTrue(marks().isEmpty())
    val a = Drive.launch(Intent(Intent.ACTION_VIEW, Uri.parse("https://teamhost.example/q/t.480913")))
    assertEquals("t.480913", marks().single().optString("code"))
    assertEquals("tabel", a.screen)
    sees(a, "Не на смене")
  }

  @Test fun codeOfEachForm() {
    assertEquals("s.abaya", Tabel.codeOf(" s.abaya "))
    // The query and fragment are dropped and the last path segment is kept.
    assertEquals("p.k7Qx2m", Tabel.codeOf("https://app.teamhost.example/ts/p.k7Qx2m?src=poster#x"))
    assertEquals("t.480913", Tabel.codeOf("https://teamhost.example/q/t.480913"))
  }

  /** A geo mark and a poster's QR need a location: without one, it is asked for and nothing is sent. */
  @Test fun geoAndPosterMarksWaitForLocation() {
    Drive.signedIn("u-courier")
    val a = Drive.launch()
    Drive.click(a, "Табель")
    Drive.click(a, "Отметить уход по геолокации")
    assertEquals("Для отметки нужна геолокация", ShadowToast.getTextOfLatestToast())
    // Without the location permission, the geo mark asks for it and sends nothing.
    assertTrue(Manifest.permission.ACCESS_FINE_LOCATION in shadowOf(a).lastRequestedPermission.requestedPermissions)
    Drive.click(a, "Отметить уход по QR")
    a.scanned!!.invoke("p.k7Qx2m"); Drive.idle()
    // A p. code from a poster is held back like a geo mark, so the shift state stays unchanged.
    assertTrue(marks().isEmpty())
    sees(a, "На смене с 09:25")
  }
}
