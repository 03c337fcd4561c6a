/*
 * Checks the courier's rounds screen. A checkpoint is confirmed either by scanning its QR, which
 * may open a checklist sheet first, or by an NFC tag UID. Each confirmation reaches the backend as
 * a round_check request, whose params the test reads back. After each step the checkpoint statuses
 * on screen are compared to show that the list reloaded. A shadow GPS fix is set up before the
 * screen opens, and a code that matches no cached checkpoint is sent unchanged without a sheet.
 */
package asia.systemx.team

import android.Manifest
import android.location.Location
import android.location.LocationManager
import android.os.SystemClock
import android.view.View
import android.widget.EditText
import android.widget.TextView
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class RoundsTest {
  /**
   * Params of every round_check request received, in arrival order; the single() and last() calls
   * below rely on that order.
   */
  private fun checks(): List<JSONObject> = Drive.backend.received
    .filter { it.second.optString("kind") == "round_check" }.map { it.second.getJSONObject("params") }

  /** The courier's rounds, opened from the profile. */
  private fun rounds(): MainActivity {
    Drive.signedIn("u-courier")
    val a = Drive.launch()
    Drive.click(a, "Профиль"); Drive.click(a, "Обходы")
    // Fails early, listing every visible text, if the round header or its first checkpoint is
    // missing.
    sees(a, "СКЛАД НА РАЙЫМБЕКА · 20:00–21:00", "Холодильная камера")
    return a
  }

  private fun tap(root: View, text: String) {
    // The !! fails if the text is missing, and the cast throws if no ancestor is clickable.
    var v = Drive.find(root) { it is TextView && it.text.toString() == text }!!
    while (!v.isClickable) v = v.parent as View
    v.performClick(); Drive.idle()
  }

  private fun sees(a: MainActivity, vararg t: String) = Drive.texts(a).let { assertTrue("$it", it.containsAll(t.toList())) }

  /** A QR checkpoint with a checklist, then an NFC one, each sent with the fix; the list reloads. */
  @Test fun confirmsCheckpointsByQrAndNfc() {
    val app = RuntimeEnvironment.getApplication()
    shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
    shadowOf(app.getSystemService(LocationManager::class.java)).apply { setLocationEnabled(true); setProviderEnabled(LocationManager.GPS_PROVIDER, true) }
      .simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
        // Both the wall time and the elapsed-realtime stamp are set to now, so the fix is current
        // when the screen reads it.
        latitude = 43.2575; longitude = 76.9541; accuracy = 6f; time = System.currentTimeMillis()
        elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
      })
    val a = rounds()
    Drive.click(a, "Сканировать QR точки")
    // The full link is accepted, and the checks below show that only its trailing code rd.3.12 is
    // sent.
    a.scanned!!.invoke("https://teamhost.example/r/rd.3.12"); Drive.idle()
    val sheet = ShadowDialog.getLatestDialog().window!!.decorView
    (Drive.find(sheet) { it is EditText && it.hint.startsWith("Температура") } as EditText).setText("-18")
    // Tapping the label toggles its clickable row, and Save sends the single check.
    tap(sheet, "Дверь закрыта"); tap(sheet, "Сохранить")
    checks().single().let {
      assertEquals("rd.3.12", it.optString("code"))
      // Checklist values keep the typed temperature as a string and the toggle as true.
      assertEquals("{\"temp\":\"-18\",\"closed\":true}", it.getJSONObject("values").toString())
      assertEquals(43.2575, it.getDouble("lat"), 1e-9)
    }
    // After the QR step, only the second of the three checkpoints is passed.
    assertEquals(listOf("Не пройдена", "Пройдена", "Не пройдена"), Drive.texts(a).filter { it.endsWith("ройдена") })

    // what MainActivity's reader hands over for a tag with UID 04 A1 B2 C3 D4 E5 F6
    val uid = CardUid.nfc(byteArrayOf(0x04, 0xA1.toByte(), 0xB2.toByte(), 0xC3.toByte(), 0xD4.toByte(), 0xE5.toByte(), 0xF6.toByte()))
    // Rounds.nfc gets the UID without the mf: prefix, and the same hex is sent as nfc_uid.
    Rounds.nfc(a, uid.removePrefix("mf:")); Drive.idle()
    assertEquals("04A1B2C3D4E5F6", checks().last().optString("nfc_uid"))
    // The NFC check passes the first checkpoint and leaves the third.
    assertEquals(listOf("Пройдена", "Пройдена", "Не пройдена"), Drive.texts(a).filter { it.endsWith("ройдена") })
  }

  /** A code that names no cached tag (no third part) asks no checklist: it is sent as scanned. */
  @Test fun unmatchedCodeIsSentAsScanned() {
    val a = rounds()
    Drive.click(a, "Сканировать QR точки")
    a.scanned!!.invoke("rd.12"); Drive.idle()
    // No checklist sheet opens for a code with no cached match.
    assertNull(ShadowDialog.getLatestDialog())
    assertEquals("rd.12", checks().single().optString("code"))
    // The toast reports that no checkpoint was found, while the raw code has still been sent.
    assertEquals("Контрольная точка не найдена", ShadowToast.getTextOfLatestToast())
  }
}
