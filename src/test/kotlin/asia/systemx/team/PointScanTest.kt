/*
 * Tests the point's ticket scanner against Drive.backend. Each test signs in as p-point and opens
 * the scan screen. It then hands a code straight to the activity's scanned callback, as if the
 * camera had read it. Codes are built with the backend's own ticketCode, so the online check, the
 * offline signature check with the cached scan key, the offline mark queue and the courier cash
 * sheet all see signed codes.
 */
package asia.systemx.team

import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import asia.systemx.core.net.Session
import backend.ticketCode
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast

/** Issue 10, scanner: tickets checked online or by signature offline and marked, the courier's
 *  cash by QR, and the rules of the offline verdict. */
@RunWith(RobolectricTestRunner::class)
class PointScanTest {
  /**
   * The claim carries kind t, ticket number i and tenant o. Tenant 12 is the default, and under it
   * offline verdicts are not foreign.
   */
  private fun code(i: Int, tenant: Int = 12) = ticketCode(JSONObject().put("k", "t").put("i", i).put("o", tenant))
  private fun ticket(i: Int) = Pt.point().getJSONArray("tickets").objs().first { it.optInt("i") == i }

  private fun scanner(): MainActivity {
    Drive.signedIn("p-point")
    val a = Drive.launch(null); Drive.idle()
    Drive.click(a, a.s(R.string.nav_scan)); Drive.idle()
    return a
  }

  private fun scan(a: MainActivity, code: String) {
    // Clicking go installs a.scanned, which is then called directly; the !! fails if the click did
    // not set it.
    Drive.click(a, a.s(R.string.sc_go)); a.scanned!!(code); Drive.idle()
  }

  @Test fun onlineCheckThenMark() {
    val a = scanner()
    scan(a, code(501))
    assertTrue(Pt.find(Pt.sheet(), "Код действителен") != null)
    Pt.tap(Pt.sheet(), "Погасить")
    assertTrue(ticket(501).has("used_at"))
    scan(a, code(501))
    assertTrue(Pt.find(Pt.sheet(), "Уже погашен") != null)
  }

  @Test fun offlineBySignatureMarkQueued() {
    val a = scanner()                                             // caches the scan key
    Drive.backend.stop()
    scan(a, code(501))
    assertTrue(Pt.find(Pt.sheet(), a.s(R.string.sc_offline_text, 501)) != null)
    Pt.tap(Pt.sheet(), a.s(R.string.sc_mark))
    assertEquals(a.s(R.string.sc_queued), ShadowToast.getTextOfLatestToast())
    // The mark is held as one queued action until flush runs with the backend up again.
    assertEquals(1, a.repo.queue.size)
    Drive.backend.start(); a.repo.flush(); Drive.idle()
    assertTrue(ticket(501).has("used_at"))
  }

  @Test fun verifyGoodTamperedForeign() {
    scanner()
    val key = Session.prefs(Pt.app).getString("scan_key", null)
    assertEquals(501, Point.verify(key, code(501))!!.optInt("i"))
    // The code's middle part is its claim, so this joins ticket 77's claim to ticket 501's
    // signature.
    val other = code(77).split(".")[1]                          // another claim under 501's signature
    assertNull(Point.verify(key, "SX1.$other." + code(501).substringAfterLast(".")))
    assertEquals("valid", Point.offline(Pt.app, code(501)).getString("result"))
    // The same ticket under tenant 7 yields the foreign text, while the default tenant verifies as
    // valid.
    assertEquals(Pt.app.getString(R.string.sc_foreign_text), Point.offline(Pt.app, code(501, tenant = 7)).getString("text"))
  }

  @Test fun courierCashNeedsReasonWhenSumDiffers() {
    val a = scanner()
    scan(a, "sxcash:8Q3MZK")
    // Destructuring takes the first two EditTexts in tree order: the sum, prefilled with 12500,
    // then the reason.
    val (sum, why) = all(Pt.sheet()).filterIsInstance<EditText>()
    assertEquals("12500", sum.text.toString())
    sum.setText("12000")
    Pt.tap(Pt.sheet(), a.s(R.string.pc_cash_go))
    assertTrue(Pt.find(Pt.sheet(), a.s(R.string.pc_cash_why_need)) != null)
    why.setText("Курьер вернёт 500 завтра")
    Pt.tap(Pt.sheet(), a.s(R.string.pc_cash_go))
    // Entering 12000 against 12500 is 500 short, which is stored in minor units as -50000.
    assertEquals(-50000L, Pt.point().getJSONArray("cash_done").getJSONObject(0).getLong("diff_minor"))
    assertEquals(a.s(R.string.pc_cash_diff, money(-50000)), ShadowToast.getTextOfLatestToast())
  }

  /**
   * Preorder walk that returns the view and every descendant, with each parent before its
   * children.
   */
  private fun all(v: View): List<View> = listOf(v) + ((v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { all(g.getChildAt(it)) } } ?: emptyList())
}
