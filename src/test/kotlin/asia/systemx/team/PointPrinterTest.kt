package asia.systemx.team

import android.Manifest
import android.content.pm.PackageManager
import asia.systemx.core.net.Session
import org.json.JSONArray
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowToast

/** Issue 10, receipts: the printer screen (permission, paired printer, paper width, test print)
 *  and the raster Escpos sends. */
@RunWith(RobolectricTestRunner::class)
class PointPrinterTest {
  @Test fun allowChooseWidthAndTestPrint() {
    // Paired but not permitted, so the screen first shows pr_none.
    val paper = Pt.printer(allow = false)
    Drive.signedIn("p-point")
    val a = Drive.launch(null); Drive.idle()
    Drive.click(a, a.s(R.string.nav_printer)); Drive.idle()
    assertTrue(a.s(R.string.pr_none) in Drive.texts(a))
    Pt.tap(a.window.decorView, a.s(R.string.pr_allow))
    val ask = shadowOf(a).lastRequestedPermission
    assertEquals(listOf(Manifest.permission.BLUETOOTH_CONNECT), ask.requestedPermissions.toList())
    // Requesting grants nothing here: the grant is set, then the result is delivered by hand.
    shadowOf(Pt.app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT)
    a.onRequestPermissionsResult(ask.requestCode, ask.requestedPermissions, intArrayOf(PackageManager.PERMISSION_GRANTED))
    Drive.idle()
    Pt.tap(a.window.decorView, "XP-58")
    assertTrue(a.s(R.string.pr_on, "XP-58") in Drive.texts(a))
    Pt.tap(a.window.decorView, a.s(R.string.pr_mm, 80))
    assertEquals(80, Session.prefs(a).getInt("printer_width", 58))
    Pt.tap(a.window.decorView, a.s(R.string.pr_test))
    assertEquals(a.s(R.string.pr_test_ok), ShadowToast.getTextOfLatestToast())
    assertEquals("printed", Pt.point().getJSONArray("print").getJSONObject(0).getString("state"))
    // 80 mm: 576 dots, 72 bytes a row
    assertEquals(listOf<Byte>(0x1B, 0x40, 0x1D, 0x76, 0x30, 0, 72, 0), paper.toByteArray().take(8))
    Pt.tap(a.window.decorView, a.s(R.string.pr_test))              // the printer's link is gone now
    assertEquals(a.s(R.string.pr_test_fail), ShadowToast.getTextOfLatestToast())
    // The failed job stays in the print log with its error.
    assertEquals("socket closed", Pt.point().getJSONArray("print").getJSONObject(1).getString("error"))
    // Switching away and back rebuilds the screen with the queue count.
    Drive.click(a, a.s(R.string.nav_scan)); Drive.click(a, a.s(R.string.nav_printer))
    assertTrue(a.s(R.string.pr_queue, 1) in Drive.texts(a))
  }

  // Real text drawing; a sandbox of its own, so no stand-in here (one server per port in the JVM).
  @Test @GraphicsMode(GraphicsMode.Mode.NATIVE) fun rasterOfACentredBoldLine() {
    val b = Escpos.render(JSONArray("""[{"text": "ИТОГО", "bold": true, "align": "center"}]"""), 58)
    // 58 mm: 384 dots = 48 bytes a row; one line of 29 rows + 16 = 45 rows, one band
    assertEquals(listOf<Byte>(0x1B, 0x40, 0x1D, 0x76, 0x30, 0, 48, 0, 45, 0), b.take(10))
    // 10 header bytes + 48 × 45 = 2160 raster bytes + 6 trailer bytes = 2176.
    assertEquals(10 + 48 * 45 + 6, b.size)
    // ESC d 4 feeds four lines, then GS V 1 cuts.
    assertEquals(listOf<Byte>(0x1B, 0x64, 4, 0x1D, 0x56, 1), b.takeLast(6))
    // Offset 10 skips the header; it % 48 is the byte column of each inked byte.
    val ink = (0 until 48 * 45).filter { b[10 + it].toInt() != 0 }.map { it % 48 }
    assertTrue(ink.size > 20)
    // The middle of the inked span must sit near byte 24 of 48.
    assertTrue((ink.min() + ink.max()) / 2 in 22..25)                  // centred
  }
}
