/*
 * Tests StandActivity, the stand device's kiosk screen, against Drive.backend's stand model.
 * Stands.start saves the first stand device's token in Session, writes the wanted role onto its
 * device record and builds the activity. Helpers then settle work handed to Repo's pool by idling
 * twice with short sleeps. Taps, typed text, keyboard-wedge key presses and looper time advances
 * all go through these helpers, and each test checks the backend model or Session prefs
 * afterwards. Besides the role screens, the tests cover lock-task pinning under a device owner,
 * remote device commands, the provisioning activities, TOTP codes and how a reported role is
 * applied.
 */
package asia.systemx.team

import android.app.Activity
import android.app.admin.DevicePolicyManager
import android.content.Intent
import android.media.RingtoneManager
import android.view.KeyEvent
import android.view.View
import android.widget.EditText
import android.widget.TextView
import asia.systemx.core.net.Session
import asia.systemx.team.Stands.s
import java.util.concurrent.TimeUnit
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.util.DataSource

/** The stand device s-stand signed in, its role set on the stand-in, StandActivity started. */
object Stands {
  val app get() = RuntimeEnvironment.getApplication()
  val dpm get() = app.getSystemService(DevicePolicyManager::class.java)!!
  fun st(): JSONObject = Drive.backend.model.getJSONObject("stand")
  fun dev(): JSONObject = st().getJSONObject("devices").getJSONObject("s-stand")
  fun start(role: String = ""): StandActivity {
    // Always takes the first stand device the backend lists.
    val d = Drive.backend.list("stand_devices").first()
    Session.save(app, d.getString("token"), d)
    // The role is written onto the backend's device record before the activity is built, so the
    // screen built at launch follows it.
    dev().put("role", role)
    return Robolectric.buildActivity(StandActivity::class.java).setup().get().also { settle() }
  }
  fun sheet(): View = ShadowDialog.getLatestDialog().window!!.decorView
  fun s(id: Int): String = app.getString(id)
  fun sees(a: Activity, text: String) = Drive.texts(a).contains(text)
  /** Drive.idle can return while a task just handed to Repo's pool has not begun: look again. */
  fun settle() = repeat(2) { Thread.sleep(20); Drive.idle() }
  fun click(a: Activity, text: String) { Drive.click(a, text); settle() }
  /**
   * Packages allowed for lock task under Kiosk's admin component; the app's package listed here
   * marks it as pinned.
   */
  fun pinned() = dpm.getLockTaskPackages(Kiosk.admin(app)).toList()
  fun shows(text: String, v: View = sheet()) = Drive.find(v) { it is TextView && it.text.toString() == text } != null
  fun type(text: String, v: View = sheet()) { (Drive.find(v) { it is EditText } as EditText).setText(text) }
  /**
   * Climbs recursively to the first clickable view, returning null if there is none up to the
   * root.
   */
  private fun button(v: View?): View? = if (v == null || v.isClickable) v else button(v.parent as? View)
  fun tap(text: String, v: View = sheet()) {
    // Only a text with a clickable ancestor matches, so plain labels with the same text are
    // skipped; the !! fails if there is none.
    button(Drive.find(v) { it is TextView && it.text.toString() == text && button(it) != null })!!.performClick(); settle()
  }
  /**
   * Each character becomes KEYCODE_<char>, so digits map to digit keys, and Enter ends the entry;
   * only key-down events are dispatched.
   */
  fun keys(a: Activity, s: String) {
    (s.map { KeyEvent.keyCodeFromString("KEYCODE_$it") } + KeyEvent.KEYCODE_ENTER)
      .forEach { a.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, it)) }
    settle()
  }
  /**
   * Advances the main looper's clock by s seconds, running delayed tasks such as polls and resets,
   * then settles.
   */
  fun later(s: Long) { ShadowLooper.idleMainLooper(s, java.util.concurrent.TimeUnit.SECONDS); settle() }
}

@RunWith(RobolectricTestRunner::class)
class StandTest {
  private val app get() = Stands.app

  @Test fun selfCheckIn() {
    val a = Stands.start()
    "0000".forEach { Stands.click(a, "$it") }
    // A code with no booking shows the not-found toast.
    assertEquals(s(R.string.st_not_found), ShadowToast.getTextOfLatestToast())
    "0123".forEach { Stands.click(a, "$it") }
    // "Not me" clears the entry back to the four-dot placeholder checked next.
    Stands.click(a, s(R.string.st_not_me))
    assertTrue(Stands.sees(a, "·  ·  ·  ·"))
    "0123".forEach { Stands.click(a, "$it") }
    // The booking line starts with name, time and service.
    assertTrue(Drive.texts(a).any { it.startsWith("Анна · 14:30 · Стрижка") })
    Stands.click(a, s(R.string.st_me))
    assertTrue(Stands.sees(a, "Спасибо, Анна!"))
    // Confirming sets checked_in on the first booking.
    assertTrue(Stands.st().getJSONArray("bookings").getJSONObject(0).getBoolean("checked_in"))
  }

  @Test fun leavingTheStandReleasesTheKiosk() {
    // As device owner, the stand pins itself, so only the app's package is allowed for lock task.
    shadowOf(Stands.dpm).setDeviceOwner(Kiosk.admin(app))
    val a = Stands.start()
    assertEquals(listOf(app.packageName), Stands.pinned())
    // Back opens the unlock sheet instead of leaving the screen.
    a.onBackPressed()
    Stands.type("111111"); Stands.tap(s(R.string.st_unlock))
    // A wrong PIN keeps the sheet open with an error, and the activity keeps running.
    assertTrue(Stands.shows(s(R.string.st_pin_bad)))
    Stands.type("482915"); Stands.tap(s(R.string.st_unlock))
    assertTrue(a.isFinishing)
    // The right PIN both finishes the activity and empties the lock-task list.
    assertTrue(Stands.pinned().isEmpty())
  }

  @Test fun roleScreens() {
    var a = Stands.start("kitchen")
    val kitchen = Stands.st().getJSONObject("kitchen")
    Stands.click(a, s(R.string.kt_go_cook))
    // Each role's state sits under its own key in the stand model, and starting to cook moves the
    // first order to the cooking column.
    assertEquals("cooking", kitchen.getJSONArray("orders").getJSONObject(0).getString("column"))
    Stands.click(a, s(R.string.kt_stoplist)); Stands.tap("Манты")
    // Tapping an item on the stop list leaves its stopped flag false.
    assertFalse(kitchen.getJSONArray("stoplist").getJSONObject(0).getBoolean("stopped"))

    a = Stands.start("reviews")
    // The sad face gives a score recorded as 2, and reasons are chosen by their label.
    Stands.click(a, "🙁"); Stands.click(a, "Грубость")
    Stands.type("+77015550777", a.window.decorView); Stands.click(a, s(R.string.rv_send))
    val vote = Stands.st().getJSONArray("votes").getJSONObject(0)
    assertEquals(listOf(2, "Грубость", "+77015550777"), listOf(vote.getInt("score"), vote.getJSONArray("reasons").getString(0), vote.getString("phone")))
    // After sending, a view tagged review-qr is shown.
    assertTrue(Drive.find(a.window.decorView) { it.tag == "review-qr" } != null)
    Stands.later(20); assertTrue(Stands.sees(a, s(R.string.rv_q)))   // reset after a while
    Stands.click(a, "😍"); assertEquals(s(R.string.rv_wait), ShadowToast.getTextOfLatestToast())   // the gap

    a = Stands.start("stock")
    Stands.click(a, s(R.string.sk_count))
    // The barcode is typed twice as a keyboard wedge would type it, which adds up to a quantity of
    // 2.
    repeat(2) { Stands.keys(a, "4870001000011") }
    Stands.click(a, s(R.string.sk_post)); Stands.tap(s(R.string.sk_rest_ok))
    assertEquals(2.0, Stands.st().getJSONObject("stock").getJSONArray("items").getJSONObject(0).getDouble("qty"), 0.0)
    // Confirming that the rest is unchanged is stored on the posted document.
    assertTrue(Stands.st().getJSONArray("stock_docs").getJSONObject(0).getBoolean("rest_unchanged"))

    a = Stands.start("queue")
    val tickets = Stands.st().getJSONObject("queue").getJSONArray("tickets")
    // The currently called ticket is shown at start.
    assertTrue(Stands.sees(a, "A011"))
    Stands.click(a, s(R.string.qu_issue)); Stands.type("+77015550111"); Stands.tap(s(R.string.qu_issue))
    // The issued ticket A013 is shown on screen and sent to the given phone through the outbox.
    assertTrue(Stands.sees(a, app.getString(R.string.qu_ticket, "A013")))
    assertTrue(Drive.backend.outbox.any { it.contains("+77015550111") && it.contains("A013") })
    Stands.later(8)
    Stands.click(a, s(R.string.qu_next)); assertTrue(Stands.sees(a, "A012"))
    // Repeat raises calls on the second ticket to 2 without moving on, and no-show then marks that
    // same ticket.
    Stands.click(a, s(R.string.qu_repeat)); assertEquals(2, tickets.getJSONObject(1).getInt("calls"))
    Stands.click(a, s(R.string.qu_noshow)); assertEquals("noshow", tickets.getJSONObject(1).getString("status"))
    // Switching the queue off on the backend shows on screen after 5 more seconds.
    Stands.st().getJSONObject("queue").put("on", false); Stands.later(5)
    assertTrue(Stands.sees(a, s(R.string.qu_off)))
  }

  @Test fun kitchenRingsForTheFirstOrderAfterAnEmptyStartAndStopsPolling() {
    // The alarm ringtone is set and given 3000 ms of media info, so a player can be created for
    // it.
    val bell = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM)
    RingtoneManager.setActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM, bell)
    ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, bell), ShadowMediaPlayer.MediaInfo(3000, 0))
    // Counts created players; none may exist while the kitchen starts with no orders.
    var players = 0; ShadowMediaPlayer.setCreateListener { _, _ -> players++ }   // the ringtone's
    val kitchen = Stands.st().getJSONObject("kitchen")
    // The orders are held aside and replaced with an empty array, then restored later so they
    // arrive as new.
    val orders = kitchen.getJSONArray("orders"); kitchen.put("orders", JSONArray())
    val a = Stands.start("kitchen")
    assertEquals(0, players)
    // Restoring the orders and advancing 10 seconds lets a load see them and ring.
    kitchen.put("orders", orders); Stands.later(10)
    assertTrue(players > 0)

    // leaving the screen while a load is under way: no load after it
    fun loads() = Drive.backend.received.count { it.first == "GET /team/device/kitchen" }
    // The private role field is read by reflection to reach the current RoleScreen.
    val screen = StandActivity::class.java.getDeclaredField("role").apply { isAccessible = true }.get(a) as RoleScreen
    // While Drive.backend's monitor is held, the looper is advanced 10 seconds and given 100 ms,
    // and stop() is called before the monitor is released.
    synchronized(Drive.backend) { ShadowLooper.idleMainLooper(10, TimeUnit.SECONDS); Thread.sleep(100); screen.stop() }
    // After settling, the load count is taken, and 30 more seconds must add no loads.
    Stands.settle(); val n = loads(); Stands.later(30)
    assertEquals(n, loads())
  }

  @Test fun deviceManagement() {
    shadowOf(Stands.dpm).setDeviceOwner(Kiosk.admin(app))
    // The exit_kiosk command is queued before start, and its effects are checked right after start
    // returns.
    Stands.dev().getJSONArray("commands").put(JSONObject().put("cmd", "exit_kiosk"))
    val a = Stands.start("tabel")
    val prefs = Session.prefs(app)
    // The reported state still names owner mode while kiosk_off is set and nothing is pinned.
    assertEquals("owner", Stands.dev().getJSONObject("state").getString("kiosk"))
    assertTrue(prefs.getBoolean("kiosk_off", false))
    assertTrue(Stands.pinned().isEmpty())

    // a role change wipes the old role's data only when nothing is queued, unless forced
    Term.store(a).add(JSONObject().put("client_id", "c1"), null)
    // Adds a command to the device record, then calls DeviceState.report, after which the
    // command's effects are checked.
    fun command(c: JSONObject) { Stands.dev().getJSONArray("commands").put(c); DeviceState.report(a, true) }
    // With one item in the terminal store, an unforced role change keeps sx_terminal.db.
    Stands.dev().put("role", "kitchen"); command(JSONObject().put("cmd", "role"))
    assertTrue(app.getDatabasePath("sx_terminal.db").exists())
    prefs.edit().putString("device_role", "tabel").apply()
    command(JSONObject().put("cmd", "role").put("force", true))
    // Forced, the role change deletes the database and starts MainActivity.
    assertFalse(app.getDatabasePath("sx_terminal.db").exists())
    assertEquals(MainActivity::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)

    command(JSONObject().put("cmd", "unbind"))
    // Unbind clears the token to an empty string.
    assertEquals("", Session.token(app))

    shadowOf(Stands.dpm).setDeviceOwner(Kiosk.admin(app))
    // The compliance activity returns OK and pins the app again under the device owner.
    val pc = Robolectric.buildActivity(PolicyComplianceActivity::class.java).setup().get()
    assertEquals(Activity.RESULT_OK, shadowOf(pc).resultCode)
    assertEquals(1, Stands.pinned().size)
    fun mode(vararg m: Int) = shadowOf(Robolectric.buildActivity(ProvisioningModeActivity::class.java, Intent()
      .putIntegerArrayListExtra("android.app.extra.PROVISIONING_ALLOWED_PROVISIONING_MODES", arrayListOf(*m.toTypedArray()))).setup().get())
    // With allowed modes 1 and 2, mode 1 is returned; with 2 alone, the activity cancels.
    assertEquals(1, mode(1, 2).resultIntent.getIntExtra("android.app.extra.PROVISIONING_MODE", 0))
    assertEquals(Activity.RESULT_CANCELED, mode(2).resultCode)
  }

  @Test fun totpVectorsAndExitWindow() {
    val rfc = "GEZDGNBVGY3TQOJQGEZDGNBVGY3TQOJQ" // "12345678901234567890"
    // Each entry maps seconds to the expected six-digit code; totp takes milliseconds, hence the
    // multiplication by 1000.
    mapOf(59L to "287082", 1111111109L to "081804", 1111111111L to "050471", 1234567890L to "005924",
      2000000000L to "279037", 20000000000L to "353130").forEach { (t, code) -> assertEquals(code, Kiosk.totp(rfc, t * 1000)) }
    Session.prefs(app).edit().putString("kiosk_conf", JSONObject().put("totp", rfc).toString()).apply()
    val now = System.currentTimeMillis()
    // Codes from 30 seconds on either side of now still open the exit, while one from 2 minutes
    // back does not.
    assertTrue(Kiosk.canExit(app, Kiosk.totp(rfc, now - 30_000)) && Kiosk.canExit(app, Kiosk.totp(rfc, now + 30_000)))
    assertFalse(Kiosk.canExit(app, Kiosk.totp(rfc, now - 120_000)))
  }

  @Test fun deviceRoleKeptOrReplaced() {
    // Returns the applied role joined with the role_missing flag as one string per call.
    fun apply(r: String?) = DeviceState.apply(app, JSONObject().put("role", r)) + Session.prefs(app).getBoolean("role_missing", false)
    // put with a null value removes the role key, so the second call keeps kitchen and sets
    // role_missing; stock then replaces kitchen and clears the flag.
    assertEquals(listOf("kitchenfalse", "kitchentrue", "stockfalse"), listOf(apply("kitchen"), apply(null), apply("stock")))
  }
}
