/*
 * Checks the update logic against the home_release object in the backend model, which names 2.1.0
 * as the release. check() edits one field and reruns Upgrade.check, and the result is read from
 * the upd_version and upd_must prefs. Together the tests place the running version at or above
 * 2.0.0 and below 2.0.1.
 */
package asia.systemx.team

import asia.systemx.core.net.Session
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Updates: the release file at the server's origin, the rollout and the must-update rule. */
@RunWith(RobolectricTestRunner::class)
class UpgradeTest {
  private val prefs get() = Session.prefs(RuntimeEnvironment.getApplication())
  private fun check(key: String, value: Any) {
    Drive.backend.model.getJSONObject("home_release").put(key, value)
    Upgrade.check(RuntimeEnvironment.getApplication())
  }

  @Test fun newerReleaseShowsTheCardThatOpensIt() {
    Drive.signedIn("u-courier")
    val a = Drive.launch()   // the start's sync checks for an update
    Drive.click(a, a.s(R.string.nav_prof))
    assertTrue(a.s(R.string.pf_update_h) in Drive.texts(a))
    Drive.click(a, a.s(R.string.pf_update, "2.1.0"))
    // The APK link sits on the server's origin, with /api removed from the base.
    assertEquals(Drive.backend.base.removeSuffix("/api") + "/apps/team-2.1.0.apk", shadowOf(a).nextStartedActivity.dataString)
  }

  @Test fun minVersionAboveTheCurrentMakesItAMust() {
    check("min_version", "2.0.1")
    assertEquals("2.1.0", prefs.getString("upd_version", null))
    assertTrue(prefs.getBoolean("upd_must", false))
  }

  @Test fun outsideTheRolloutStoresNothing() {
    // Rollout 0 leaves this device out, so no update is stored.
    check("rollout", 0)
    assertNull(prefs.getString("upd_version", null))
  }

  @Test fun notNewerForgetsAStoredUpdate() {
    check("rollout", 100)
    assertEquals("2.1.0", prefs.getString("upd_version", null))
    // A release that is not newer clears the version stored by the previous check.
    check("version", "2.0.0")
    assertNull(prefs.getString("upd_version", null))
  }
}
