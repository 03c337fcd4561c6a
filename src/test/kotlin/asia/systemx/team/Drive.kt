package asia.systemx.team

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import asia.systemx.core.net.Session
import backend.Backend
import java.util.concurrent.ThreadPoolExecutor
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * Drives the app as a user would, against the backend stand-in: each test gets a reseeded
 * stand-in and a fresh Repo (TestTeamApp makes one per application).
 */
object Drive {
  /**
   * The application the backend was last reseeded for. It is compared by identity.
   */
  private var app: Any? = null

  /** The stand-in, reseeded once for each test (each test has a new application). */
  val backend: Backend get() { fresh(); return Backend.shared() }

  private fun fresh(): Any {
    val now = RuntimeEnvironment.getApplication()
    // Robolectric gives each test a new application, so a changed instance marks a new test.
    // Reseed the shared backend and reset the onboarding step before anything reads them.
    if (app !== now) { Backend.shared(reseed = true); app = now; Onboarding.step = 1 }
    return now
  }

  private val ctx get() = fresh() as android.app.Application

  /** A saved session of that user from the data, as after a sign-in (profile from /me). */
  fun signedIn(userId: String) {
    val user = backend.list("users").first { it.optString("id") == userId }
    Session.save(ctx, user.optString("token"), org.json.JSONObject())
    // The profile comes from /team/device/me using the token just saved, the same way it does
    // after a real sign-in.
    Session.setProfile(ctx, Repo.get(ctx).api.call("GET", "/team/device/me"))
  }

  fun launch(intent: Intent? = null): MainActivity {
    fresh()
    val a = Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
    idle(); return a
  }

  /** Waits until Repo's background pool is idle and the main looper has run what it was given. */
  fun idle(timeoutMs: Long = 10_000) {
    // Repo's pool is private, so it is read by reflection to see when background work has ended.
    val pool = Repo::class.java.getDeclaredField("pool").apply { isAccessible = true }
      .get(Repo.get(ctx)) as ThreadPoolExecutor
    val end = System.currentTimeMillis() + timeoutMs
    // A task just handed to the pool may not show as active yet: idle three looks in a row.
    var calm = 0
    // Ends after three idle looks in a row or at the timeout. Reaching the timeout does not fail
    // the test.
    while (System.currentTimeMillis() < end && calm < 3) {
      shadowOf(Looper.getMainLooper()).idle()
      calm = if (pool.activeCount == 0 && pool.queue.isEmpty()) calm + 1 else 0
      Thread.sleep(20)
    }
  }

  /** Texts of the shown views, top to bottom (an empty field shows its hint). */
  fun texts(a: Activity): List<String> = mutableListOf<String>().also { walk(a.window.decorView, it) }

  private fun walk(v: View, out: MutableList<String>) {
    if (!v.isShown) return
    if (v is TextView) {
      // An empty EditText counts as showing its hint.
      val t = if (v is EditText && v.text.isEmpty()) v.hint?.toString() else v.text?.toString()
      if (!t.isNullOrBlank()) out += t
    }
    if (v is ViewGroup) for (i in 0 until v.childCount) walk(v.getChildAt(i), out)
  }

  /** Clicks the shown view with that text (or its nearest clickable parent), then waits. */
  fun click(a: Activity, text: String) {
    // An exact text match wins. Otherwise the first shown view containing the text is used.
    val v = find(a.window.decorView) { it is TextView && it.text?.toString() == text }
      ?: find(a.window.decorView) { it is TextView && it.text?.toString()?.contains(text) == true }
      ?: error("no view shows \"$text\" in ${texts(a)}")
    var c: View = v
    // If no ancestor is clickable, the climb stops at the root and the click goes to that view.
    while (!c.isClickable && c.parent is View) c = c.parent as View
    c.performClick(); idle()
  }

  fun find(v: View, test: (View) -> Boolean): View? {
    // A hidden view and its whole subtree are skipped.
    if (!v.isShown) return null
    if (test(v)) return v
    if (v is ViewGroup) for (i in 0 until v.childCount) find(v.getChildAt(i), test)?.let { return it }
    return null
  }
}
