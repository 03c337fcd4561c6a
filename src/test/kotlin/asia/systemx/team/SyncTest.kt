/*
 * Drives notifications end to end under Robolectric: a fixture user signs in, a sync pass runs
 * against the test backend, and the shadow NotificationManager is read back for which ids are
 * posted, on which channel and with which actions. The action test replays the saved intent of a
 * posted action through ActionReceiver. The last two tests reach the same sync through
 * WorkManager's test driver and a started PollService. quiet() sets quiet hours in the session
 * prefs, which change what a sync posts.
 */
package asia.systemx.team

import android.app.NotificationManager
import android.app.RemoteInput
import android.content.Intent
import android.os.Bundle
import androidx.work.WorkManager
import androidx.work.testing.WorkManagerTestInitHelper
import asia.systemx.core.net.Session
import java.util.Calendar
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Notifications, the notification actions and the background sync, as the system calls them. */
@RunWith(RobolectricTestRunner::class)
class SyncTest {
  private val ctx = RuntimeEnvironment.getApplication()
  private val nm = shadowOf(ctx.getSystemService(NotificationManager::class.java))
  /**
   * Returns the posted ids as a set, so the asserts ignore posting order.
   */
  private fun shown() = nm.activeNotifications.map { it.id }.toSet()
  /**
   * One sync pass followed by Drive.idle, so the assertions after it see what the pass posted.
   */
  private fun sync() { Sync.run(ctx); Drive.idle() }

  /** Quiet hours on around now, or off. */
  private fun quiet(on: Boolean) {
    // Minutes since midnight. The window runs from one minute before now to two minutes after,
    // wrapped into 0..1439. For example, at 00:00 from is 1439 and to is 2, so a test that crosses
    // a minute boundary still sits inside it.
    val m = Calendar.getInstance().let { it.get(Calendar.HOUR_OF_DAY) * 60 + it.get(Calendar.MINUTE) }
    Session.prefs(ctx).edit().putBoolean("quiet_on", on)
      .putInt("quiet_from", (m + 1439) % 1440).putInt("quiet_to", (m + 2) % 1440).apply()
  }

  @Test fun newUnreadItemsNotifyOnceOnTheirChannels() {
    Drive.signedIn("u-manager"); quiet(true)
    sync()
    assertEquals(setOf(505), shown())   // quiet hours: only the loud one
    quiet(false); sync()
    assertEquals(setOf(501, 502, 503, 504, 505, 506, 507, 509), shown())
    val reply = nm.getNotification(501)
    assertEquals("sx_inbox", reply.channelId)
    assertEquals(listOf("Ответить"), reply.actions.map { it.title.toString() })
    // Non-null remote inputs mean the reply takes typed text from the notification itself, which
    // the next test feeds in.
    assertNotNull(reply.actions[0].remoteInputs)
    assertEquals(listOf("Принять"), nm.getNotification(502).actions.map { it.title.toString() })
    assertEquals(listOf("Согласовать"), nm.getNotification(503).actions.map { it.title.toString() })

    // Cancelling through the real service acts as a user swipe; the assert below requires that the
    // next sync does not post 501 again.
    ctx.getSystemService(NotificationManager::class.java).cancel(501)   // swiped away
    // Accepting 502 through the repository handles it outside the notification, and the next sync
    // must withdraw that notification.
    Repo.get(ctx).act("accept", JSONObject().put("notification_id", 502))   // done on another device
    Drive.idle(); sync()
    assertNull(nm.getNotification(501)); assertNull(nm.getNotification(502))
  }

  @Test fun notificationActionsSendAndRemoveTheNotification() {
    Drive.signedIn("u-manager"); quiet(false); sync()
    val action = nm.getNotification(501).actions[0]
    // Rebuilds the intent the reply action would fire and attaches a RemoteInput result under the
    // key "text", as the system does for a typed reply.
    fun answer(text: String) = Intent(shadowOf(action.actionIntent).savedIntent).also {
      RemoteInput.addResultsToIntent(action.remoteInputs, it, Bundle().apply { putCharSequence("text", text) })
    }
    // A whitespace-only reply is dropped: no act reaches the backend and the notification stays
    // up.
    ActionReceiver().onReceive(ctx, answer("  ")); Drive.idle()
    assertEquals(0, Drive.backend.model.getJSONArray("acts").length())
    assertNotNull(nm.getNotification(501))
    ActionReceiver().onReceive(ctx, answer("Будем в 15:00")); Drive.idle()
    assertEquals("Будем в 15:00", item(501).getString("reply"))
    assertNull(nm.getNotification(501))

    // The approve action takes no input, so its saved intent is delivered as is; the receiver sets
    // the review flag and removes the notification.
    ActionReceiver().onReceive(ctx, shadowOf(nm.getNotification(503).actions[0].actionIntent).savedIntent); Drive.idle()
    assertTrue(item(503).getBoolean("review"))
    assertNull(nm.getNotification(503))
  }

  @Test fun pointOpensTheNewOrderAlarm() {
    Drive.signedIn("p-point")
    val b = Drive.backend
    // Creates the point section and this point's order list only when the model lacks them, so the
    // new order is appended either way.
    val p = b.model.optJSONObject("point") ?: JSONObject().also { b.model.put("point", it) }
    val mine = p.optJSONObject("p-point") ?: JSONObject().put("orders", JSONArray()).also { p.put("p-point", it) }
    mine.getJSONArray("orders").put(JSONObject().put("order_id", 2001).put("state", "new").put("items", "Манты ×4"))
    sync()
    val n = nm.getNotification(102001)
    assertEquals("sx_point", n.channelId)
    assertEquals(AlarmActivity::class.java.name, shadowOf(n.fullScreenIntent).savedIntent.component!!.className)
  }

  @Test fun appSchedulesTheSyncWorker() {
    // Read before any sign-in, because the sync is enqueued as unique work at app start; exactly
    // one entry with a 15-minute period must exist.
    val infos = WorkManager.getInstance(ctx).getWorkInfosForUniqueWork("sx-sync").get()
    assertEquals(1, infos.size)
    assertEquals(15 * 60_000L, infos[0].periodicityInfo!!.repeatIntervalMillis)
    Drive.signedIn("u-manager"); quiet(false)
    // Marking the constraints and the period delay as met makes the test driver run the worker
    // now. The notification afterwards shows the worker ran a sync for a session signed in after
    // scheduling.
    WorkManagerTestInitHelper.getTestDriver(ctx)!!.run { setAllConstraintsMet(infos[0].id); setPeriodDelayMet(infos[0].id) }
    Drive.idle()
    assertNotNull(nm.getNotification(501))
  }

  @Test fun pollServiceSyncsOnTheServersSignal() {
    PollService.start(ctx)
    assertNull(shadowOf(ctx).nextStartedService)   // not signed in
    Drive.signedIn("u-manager"); quiet(false)
    PollService.start(ctx)
    assertEquals(PollService::class.java.name, shadowOf(ctx).nextStartedService.component!!.className)
    // Two start commands on one service instance; the thread count below checks that the second
    // does not start another poller.
    val service = Robolectric.buildService(PollService::class.java).create().startCommand(0, 1).startCommand(0, 2)
    // The service is destroyed in finally so its thread does not outlive the test.
    try {
      // Counts live threads that have any stack frame from PollService or its nested classes.
      assertEquals(1, Thread.getAllStackTraces().values.count { s -> s.any { it.className.startsWith(PollService::class.java.name) } })
      Thread.sleep(300)
      assertFalse(501 in shown())   // nothing changed yet
      // The model is changed while holding the backend's monitor, because the service's thread may
      // read it at the same moment.
      synchronized(Drive.backend) {
        Drive.backend.model.getJSONObject("feed").getJSONArray("u-manager").put(JSONObject().put("id", 510)
          .put("title", "Новое сообщение").put("changed", System.currentTimeMillis() / 1000.0 + 1))
      }
      val end = System.currentTimeMillis() + 10_000
      // Polls every 50 ms for up to 10 seconds instead of sleeping a fixed time, since the change
      // arrives on the service's own thread.
      while (510 !in shown() && System.currentTimeMillis() < end) Thread.sleep(50)
      assertTrue(510 in shown())
    } finally { service.destroy() }
  }
}
