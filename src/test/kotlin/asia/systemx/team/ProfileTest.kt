/*
 * Walks the manager's profile and modules screens against Drive.backend. Each step checks both
 * what the backend recorded and what the app kept in Session prefs. Sheets are found as the latest
 * dialog, taps climb to the nearest clickable ancestor, and sent() reads the body of the last
 * request to a path. profileJob is one long sequence, so each step starts from the state the
 * previous one left, including a language switch that recreates MainActivity. The last test calls
 * Sync.quiet's minute window directly.
 */
package asia.systemx.team

import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AppCompatDelegate
import asia.systemx.core.net.Session
import java.util.Calendar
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

/** Profile (cabinet, PIN, consents, settings, problem report, logout) and modules. */
@RunWith(RobolectricTestRunner::class)
class ProfileTest {
  private fun sheet(): View = ShadowDialog.getLatestDialog().window!!.decorView
  private fun tapIn(v: View, text: String) {
    // The !! fails when the text is absent, and the cast below throws if no ancestor up to the
    // root is clickable.
    var c = Drive.find(v) { it is TextView && it.text.toString() == text }!!
    while (!c.isClickable) c = c.parent as View
    c.performClick(); Drive.idle()
  }
  /**
   * Body of the latest request to that path. It throws NoSuchElementException if no such request
   * was received.
   */
  private fun sent(path: String) = Drive.backend.received.last { it.first == path }.second

  @Test fun profileJob() {
    Drive.signedIn("u-manager")
    val a = Drive.launch()
    Drive.click(a, a.s(R.string.nav_prof))
    // The job card's title is shown uppercased next to its schedule.
    assertTrue(Drive.texts(a).containsAll(listOf(a.s(R.string.mc_title).uppercase(), "5/2, 09:00–18:00")))

    Drive.click(a, a.s(R.string.pf_pin))
    val pin = Drive.find(sheet()) { it is EditText } as EditText
    pin.setText("1111"); tapIn(sheet(), a.s(R.string.pf_pin_save))
    // A too-simple PIN keeps the sheet open with the error, so the same field is reused for the
    // next try.
    assertTrue(Drive.find(sheet()) { it is TextView && it.text.toString() == "Слишком простой PIN" } != null)
    pin.setText("4826"); tapIn(sheet(), a.s(R.string.pf_pin_save))
    assertEquals("4826", Drive.backend.model.getJSONObject("home_pins").getString("u-manager"))

    Drive.click(a, a.s(R.string.pf_consents))
    tapIn(sheet(), a.s(R.string.pf_c_give))   // the first not given: photo
    // The consents list keeps its order: pd was already given and photo is appended.
    assertEquals("[\"pd\",\"photo\"]", Drive.backend.model.getJSONObject("home_consents_given").getJSONArray("u-manager").toString())
    assertTrue(Drive.find(sheet()) { it is TextView && it.text.toString() == a.s(R.string.pf_c_revoke) } != null)

    Drive.click(a, a.s(R.string.th_cockpit)); Drive.click(a, a.s(R.string.sz_l))
    assertEquals("cockpit", sent("PUT /team/device/prefs").getString("theme"))
    // The theme is both sent to the backend and applied locally, and the L size gives a scale
    // above 1.
    assertEquals("cockpit", a.ui.pal.key); assertTrue(a.ui.size.scale > 1f)

    Drive.click(a, a.s(R.string.n_inbox)); Drive.click(a, a.s(R.string.pf_quiet))
    val prefs = Session.prefs(a)
    // getBoolean defaults to true here, so this passes only if both flags were stored as false.
    assertFalse(prefs.getBoolean("n_inbox", true) || prefs.getBoolean("quiet_on", true))

    Drive.click(a, a.s(R.string.pf_problem))
    assertEquals("2.0.0", sent("POST /team/device/problem").getString("app_version"))
    Drive.click(a, a.s(R.string.pf_cabinet))
    // The cabinet opens as a started activity whose URI ends with the signed-in user's id.
    assertTrue(shadowOf(a).nextStartedActivity.dataString!!.endsWith("/cabinet/?u=u-manager"))

    Drive.click(a, a.s(R.string.lang_kk))
    assertEquals("kk", AppCompatDelegate.getApplicationLocales().toLanguageTags())
    // Changing the app locale recreates the activity. The new instance is taken from
    // TestTeamApp.live, which must hold exactly one.
    val kk = (a.application as TestTeamApp).live.single() as MainActivity   // recreated by the host
    // One queued action followed by render makes the offline banner count 1, checked here in
    // Kazakh.
    kk.repo.queue.add("request_module", JSONObject().put("module", "point")); kk.render()
    assertTrue(Drive.texts(kk).containsAll(listOf("Бүгін", "Профиль", "Шығу", "Желі жоқ · кезекте 1 әрекет")))
    Drive.click(kk, kk.s(R.string.lang_ru))
    val ru = (a.application as TestTeamApp).live.single() as MainActivity
    assertTrue(Drive.texts(ru).containsAll(listOf("Сегодня", "Профиль", "Выйти")))

    Drive.click(ru, ru.s(R.string.pf_logout)); tapIn(sheet(), ru.s(R.string.pf_logout_go))
    assertTrue(Drive.backend.received.any { it.first == "POST /team/device/logout" })
    assertEquals("", Session.token(ru))
    // Logout clears the token to an empty string and shows onboarding again.
    assertTrue(ru.onboarding && ru.s(R.string.ob_title) in Drive.texts(ru))
  }

  @Test fun modulesStaffAskAndBossConnects() {
    // With point unavailable to every user, the point module must be listed after the "more"
    // heading.
    Drive.backend.list("users").forEach { it.getJSONObject("available").put("point", false) }
    Drive.signedIn("u-manager")
    val a = Drive.launch()
    Drive.click(a, a.s(R.string.nav_prof)); Drive.click(a, a.s(R.string.t_mods))
    val t = Drive.texts(a)
    assertTrue(t.indexOf(a.s(R.string.m_point)) > t.indexOf(a.s(R.string.m_more).uppercase()))
    Drive.click(a, a.s(R.string.m_ask))
    assertEquals("point", Drive.backend.model.getJSONArray("home_module_requests").getJSONObject(0).getString("module"))
    Drive.backend.stop()   // offline: queued, and said so
    // finally restarts the backend even if the click throws, so the following steps see it
    // running.
    try { Drive.click(a, a.s(R.string.m_ask)) } finally { Drive.backend.start() }
    assertEquals(a.s(R.string.toast_queued), ShadowToast.getTextOfLatestToast())
    Drive.signedIn("u-boss")
    val b = Drive.launch(); Drive.click(b, a.s(R.string.nav_mods))
    Drive.click(b, b.s(R.string.m_connect))
    // The boss's connect request asks for the billing settings path in the cabinet.
    assertEquals("settings/billing", sent("POST /team/device/cabinet").getString("path"))
  }

  @Test fun quietHoursWrapPastMidnight() {
    val ctx = org.robolectric.RuntimeEnvironment.getApplication()
    // Sets only the hour and minute, so the date and seconds come from the current clock.
    fun at(h: Int, m: Int) = Sync.quiet(ctx, Calendar.getInstance().apply {
      set(Calendar.HOUR_OF_DAY, h); set(Calendar.MINUTE, m) })
    // The default window wraps past midnight: quiet at 23:30 and 07:59, but not at 08:00 or 21:59,
    // so its end is exclusive.
    assertTrue(at(23, 30) && at(7, 59) && !at(8, 0) && !at(21, 59))
    // Bounds are minutes of the day, so 780 to 840 means 13:00 to 14:00.
    Session.prefs(ctx).edit().putInt("quiet_from", 13 * 60).putInt("quiet_to", 14 * 60).apply()
    // A same-day window includes 13:00, excludes its end at 14:00 and no longer covers 23:30.
    assertTrue(at(13, 0) && !at(14, 0) && !at(23, 30))
  }
}
