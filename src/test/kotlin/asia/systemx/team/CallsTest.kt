/*
 * Exercises the calls screen end to end. A signed-in manager opens it and taps contacts, the app
 * hands a tel: URI to a dialer, and on return it asks for the call's outcome, which the test
 * backend records. open can register a fake activity for ACTION_DIAL with the tel scheme, so the
 * same screen is checked both with and without a dialer.
 */
package asia.systemx.team

import android.app.Dialog
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.view.View
import android.widget.TextView
import androidx.test.platform.app.InstrumentationRegistry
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
class CallsTest {
  private fun open(dialer: Boolean): MainActivity {
    Drive.signedIn("u-manager")
    // Without this registration nothing resolves the dial intent, and the second test depends on
    // that.
    if (dialer) shadowOf(RuntimeEnvironment.getApplication().packageManager).run {
      val cn = ComponentName("phone.app", "Dialer")
      addActivityIfNotPresent(cn)
      addIntentFilterForActivity(cn, IntentFilter(Intent.ACTION_DIAL).apply { addCategory(Intent.CATEGORY_DEFAULT); addDataScheme("tel") })
    }
    val a = Drive.launch()
    Drive.click(a, a.s(R.string.nav_calls))
    return a
  }

  private fun tap(d: Dialog, text: String) {
    var v = Drive.find(d.window!!.decorView) { it is TextView && it.text.toString() == text } ?: error(text)
    // The matched text is usually a label inside a clickable row, so the walk goes up until it
    // reaches the view that handles the click.
    while (!v.isClickable) v = v.parent as View
    v.performClick(); Drive.idle()
  }

  @Test fun dialsAsksTheOutcomeAndMovesTheListOn() {
    val a = open(dialer = true)
    assertTrue(Drive.texts(a).contains(a.s(R.string.calls_progress, 0, 2)))
    listOf("ТОО «Алтын Дала»" to "tel:+77015551234", "Бекзат Омаров" to "tel:+77075554321").forEachIndexed { n, (name, tel) ->
      Drive.click(a, name)
      assertEquals(tel, shadowOf(a).nextStartedActivity.data.toString())
      // back from the dialer: MainActivity.onResume asks for the outcome
      InstrumentationRegistry.getInstrumentation().run { callActivityOnPause(a); callActivityOnResume(a) }
      tap(ShadowDialog.getLatestDialog(), "Договорились")
      // Progress moves from 0 of 2 to 1 of 2 to 2 of 2 as each outcome is saved.
      assertTrue(Drive.texts(a).contains(a.s(R.string.calls_progress, n + 1, 2)))
    }
    assertTrue(Drive.texts(a).contains(a.s(R.string.calls_done)))
    assertEquals(listOf("agreed", "agreed"), Drive.backend.list("calls").filter { it.optString("user") == "u-manager" }
      .map { it.optString("outcome") })
  }

  @Test fun withoutADialerSaysSoAndAsksNothing() {
    val a = open(dialer = false)
    Drive.click(a, "Бекзат Омаров")
    assertEquals(a.s(R.string.no_dialer), ShadowToast.getTextOfLatestToast())
    // With no dial started, no outcome is pending, so nothing is asked on resume.
    assertNull(Calls.pendingOutcome)
    assertNull(shadowOf(a).nextStartedActivity)
  }
}
