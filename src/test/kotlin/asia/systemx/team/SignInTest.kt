/*
 * Covers MainActivity's onboarding against Drive.backend. Sign-in is tried by deep-link code, by
 * scanned code, by point pairing link and by phone with a one-time code. Each is checked through
 * the token Session stores and the screen shown next. Scanned values go straight to the activity's
 * scanned callback after the scan button is tapped. Later tests check the permission rows and the
 * ready screen, that every navigation item and screen builds with the title its t_ string names,
 * and that a wrong code, a stopped backend or a revoked token leave or put the app signed out.
 */
package asia.systemx.team

import android.Manifest
import android.content.Intent
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import asia.systemx.core.net.Session
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Issue 3: signing in (code, point pairing, phone and one-time code), the first-run steps,
 *  moving between screens and the faults sign-in rests on, against the backend stand-in. */
@RunWith(RobolectricTestRunner::class)
class SignInTest {
  /**
   * Launches with an ACTION_VIEW intent carrying the link as its data, then idles so the sign-in
   * request completes.
   */
  private fun link(l: String) = Drive.launch(Intent(RuntimeEnvironment.getApplication(),
    MainActivity::class.java).setAction(Intent.ACTION_VIEW).setData(Uri.parse(l))).also { Drive.idle() }

  /**
   * Checks each text on its own, so a failure names the missing text and lists everything shown.
   */
  private fun sees(a: MainActivity, vararg text: String) = Drive.texts(a).let { t ->
    text.forEach { assertTrue("'$it' not in $t", it in t) }
  }

  private fun tap(a: MainActivity, id: Int) { Drive.click(a, a.s(id)); Drive.idle() }

  /**
   * Looks up the string resource named t_<id>. A missing name gives id 0, and a.s then throws.
   */
  private fun title(a: MainActivity, id: String) = a.s(a.resources.getIdentifier("t_$id", "string", a.packageName))

  private fun token() = Session.token(RuntimeEnvironment.getApplication())

  /** The text field showing [hint], anywhere on the screen. */
  private fun field(v: View, hint: String): EditText? = when {
    // Depth-first search that returns the first EditText whose hint equals the text exactly.
    v is EditText && v.hint == hint -> v
    v is ViewGroup -> (0 until v.childCount).firstNotNullOfOrNull { field(v.getChildAt(it), hint) }
    else -> null
  }

  @Test fun signInByCode() {
    val a = link("sxteam://login?c=12")
    // A two-digit code is refused before any sign-in, so no token is stored.
    sees(a, a.s(R.string.ob_title), a.s(R.string.ob_e_code))
    assertEquals("", token())
    tap(a, R.string.ob_scan)
    // The scanned code contains a dash and still signs in as u-courier.
    a.scanned!!("5102-03")
    Drive.idle()
    sees(a, a.s(R.string.ob_perm_t))
    assertEquals("tok-u-courier", token())
    assertEquals("Ерлан Абенов", a.repo.profile().getJSONObject("user").getString("name"))
  }

  @Test fun pairPoint() {
    val a = Drive.launch(null); Drive.idle()
    tap(a, R.string.ob_scan)
    a.scanned!!("sxteam://pair?c=880417")
    Drive.idle()
    assertEquals("tok-p-point", token())
    // Pairing sets the device role to point, whose permission rows add Bluetooth and the point
    // camera.
    assertEquals("point", a.repo.role())
    sees(a, a.s(R.string.ob_perm_t), a.s(R.string.perm_bt), a.s(R.string.perm_camera_point))
  }

  @Test fun signInByPhoneAndOneTimeCode() {
    val a = Drive.launch(null); Drive.idle()
    tap(a, R.string.ob_phone)
    field(a.window.decorView, a.s(R.string.ob_phone_hint))!!.setText("7011")
    tap(a, R.string.ob_get_code)
    sees(a, a.s(R.string.ob_e_phone))
    field(a.window.decorView, a.s(R.string.ob_phone_hint))!!.setText("+7 701 111 22 02")
    tap(a, R.string.ob_get_code)
    // The outbox holds exactly one message, so the four-digit number sent no code.
    assertEquals(listOf("code for +7 701 111 22 02: 2202"), Drive.backend.outbox)
    field(a.window.decorView, a.s(R.string.ob_code_hint))!!.setText("2202")
    tap(a, R.string.ob_enter)
    assertEquals("tok-u-manager", token())
    // staff rows: calls and camera, no geolocation
    sees(a, a.s(R.string.ob_perm_t), a.s(R.string.perm_calls), a.s(R.string.perm_camera_staff))
    assertTrue(a.s(R.string.perm_geo) !in Drive.texts(a))
  }

  @Test fun permissionsThenReadyOpensHome() {
    val a = link("sxteam://login?c=510203")
    shadowOf(a.application).grantPermissions(Manifest.permission.CAMERA)
    shadowOf(a.application).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
    a.render()
    val t = Drive.texts(a)
    // Each permission row shows its label, one more text, then its state: granted shows yes,
    // denied shows the allow button.
    assertEquals(a.s(R.string.ob_yes), t[t.indexOf(a.s(R.string.perm_camera)) + 2])
    assertEquals(a.s(R.string.ob_allow), t[t.indexOf(a.s(R.string.perm_geo)) + 2])
    // The courier gets no calls row.
    assertTrue(a.s(R.string.perm_calls) !in t)
    tap(a, R.string.ob_next)
    // The ready screen greets the user by first name only.
    sees(a, a.s(R.string.ob_ready, "Ерлан"))
    tap(a, R.string.ob_start)
    assertEquals("today", a.screen)
    sees(a, a.s(R.string.t_today), a.s(R.string.nav_today), a.s(R.string.nav_field),
      a.s(R.string.nav_tabel), a.s(R.string.nav_prof))
    // Finishing onboarding stores onboarded as true.
    assertTrue(Session.prefs(a).getBoolean("onboarded", false))
  }

  @Test fun everyScreenBuildsWithItsTitleAndBackReturns() {
    // Each role gets its own sign-in and launch, and the activity is finished before the next
    // role.
    for (who in listOf("u-boss", "u-manager", "u-courier", "p-point")) {
      Drive.signedIn(who)
      val a = Drive.launch(null); Drive.idle()
      for (item in a.nav()) {
        Drive.click(a, item.label); Drive.idle()
        assertEquals(item.id, a.screen)
        // The point role's profile tab is titled from t_device, not t_prof.
        val title = title(a, if (who == "p-point" && item.id == "prof") "device" else item.id)
        assertEquals(title, Screens.spec(a, item.id).title)
        sees(a, title)
      }
      a.finish()
    }
    Drive.signedIn("u-courier")
    val a = Drive.launch(null); Drive.idle()
    for (id in listOf("calls", "cash", "field", "point", "rounds", "scan", "stop", "tabel", "voice")) {
      // clear = true resets the stack to today before id is opened, so back must land on today
      // each time.
      a.go("today", clear = true); a.go(id); Drive.idle()
      assertEquals(id, a.screen)
      sees(a, title(a, id))
      a.back(); Drive.idle()
      assertEquals("today", a.screen)
    }
  }

  @Test fun wrongCodeShowsTheServersMessage() {
    val a = link("sxteam://login?c=999999")
    // The server's message is shown as sent.
    sees(a, "Код входа не найден или устарел")
    assertEquals("", token())
  }

  @Test fun noConnectionShowsTheNetworkError() {
    Drive.backend.stop()
    try {
      // finally restarts the backend even if the launch throws.
      val a = link("sxteam://login?c=510201")
      sees(a, a.s(R.string.ob_e_net))
    } finally { Drive.backend.start() }
  }

  @Test fun unauthorizedLaterWipesBackToSignIn() {
    Drive.signedIn("u-boss")
    val a = Drive.launch(null); Drive.idle()
    // Changing the user's token on the backend makes the device's stored token stale, so the next
    // request, opening modules, is refused.
    Drive.backend.list("users").first { it.getString("id") == "u-boss" }.put("token", "tok-revoked")
    Drive.click(a, a.s(R.string.nav_mods)); Drive.idle()
    // The refusal wipes the local token and returns the app to sign-in.
    assertEquals("", token())
    sees(a, a.s(R.string.ob_title))
  }
}
