/*
 * Checks offline queuing from the feed. With the backend stopped, accept and reply are queued, and
 * the banner counts them with Russian and Kazakh forms; a network callback then replays them. The
 * queue is read from SharedPreferences before the replay, so the test can verify that the server
 * receives the acts in order and with the same client ids.
 */
package asia.systemx.team

import android.net.ConnectivityManager
import java.util.Locale
import org.json.JSONArray
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetwork
import org.robolectric.shadows.ShadowToast

/** Acts sent without a connection wait in the queue and go out once the network is back. */
@RunWith(RobolectricTestRunner::class)
class OfflineTest {
  @Test fun queuedActsGoOutInOrderWhenTheNetworkReturns() {
    val a = feedScreen()
    val b = Drive.backend
    val locale = Locale.getDefault()
    b.stop()
    try {
      tap(a.window.decorView, "Принять", "Новая задача")
      assertEquals("Нет сети — отправим позже", ShadowToast.getTextOfLatestToast())
      assertTrue("Нет сети · в очереди 1 действие" in Drive.texts(a))
      tap(a.window.decorView, "Ответить", "Сообщение от клиента"); type("Будем в 15:00"); tap(sheetView(), "Отправить")
      assertTrue("Нет сети · в очереди 2 действия" in Drive.texts(a))
      // Switching the default locale and calling render updates the banner text without a
      // relaunch.
      Locale.setDefault(Locale("kk")); a.render()
      assertTrue("Желі жоқ · кезекте 2 әрекет" in Drive.texts(a))
    } finally { Locale.setDefault(locale); b.start() }
    val queued = JSONArray(a.getSharedPreferences("sx_queue", 0).getString("acts", "[]")).objs().map { it.getString("client_id") }

    // Calling onAvailable on every registered callback simulates the network coming back.
    shadowOf(a.getSystemService(ConnectivityManager::class.java)).networkCallbacks
      .forEach { it.onAvailable(ShadowNetwork.newInstance(1)) }
    Drive.idle()
    val acts = b.model.getJSONArray("acts").objs()
    assertEquals(listOf("accept", "reply"), acts.map { it.getString("kind") })
    // Matching client ids show that each act went out with the id it was queued under, and the
    // count below shows that each went out once.
    assertEquals(queued, acts.map { it.getString("client_id") })
    assertEquals(2, b.received.count { it.first == "POST /team/device/act" })
    assertEquals(0, a.repo.queue.size)
    assertTrue(item(502).getBoolean("done"))
    assertEquals("Будем в 15:00", item(501).getString("reply"))
    assertFalse(Drive.texts(a).any { it.startsWith("Нет сети") })
  }
}
