/*
 * Drives the point device's order feed through MainActivity. Pt bonds a shadow Bluetooth printer
 * and keeps its socket output in memory, reads orders and print jobs live from Drive.backend's
 * model, and taps views by their shown text. The first test accepts one new order with a ready
 * time, which must move it to work, clear its alert and print a receipt. It then rejects the other
 * new order with a reason picked in a sheet. The second test opens the full-screen alarm posted
 * for each new order and accepts or postpones the order from there.
 */
package asia.systemx.team

import android.Manifest
import android.app.Application
import android.app.NotificationManager
import android.bluetooth.BluetoothAdapter
import android.view.View
import android.widget.TextView
import org.robolectric.RuntimeEnvironment
import asia.systemx.core.net.Session
import java.io.ByteArrayOutputStream
import java.io.PipedOutputStream
import java.util.UUID
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBluetoothDevice
import org.robolectric.shadows.ShadowDialog

/** The point's tools: a paired Bluetooth printer whose socket bytes are kept, taps in a sheet. */
object Pt {
  val app: Application get() = RuntimeEnvironment.getApplication()
  /**
   * Reads straight from Drive.backend's model, so each call sees the state left by the latest
   * request.
   */
  fun point(): JSONObject = Drive.backend.model.getJSONObject("point").getJSONObject("p-point")
  /**
   * Throws NoSuchElementException when no order has that order_id.
   */
  fun order(id: Int): JSONObject = point().getJSONArray("orders").objs().first { it.optInt("order_id") == id }

  /** Pairs printer "XP-58" (BLUETOOTH_CONNECT granted if [allow]); its socket's bytes go to the result. */
  fun printer(allow: Boolean = true): ByteArrayOutputStream {
    // Permission is granted while the device is bonded and its socket is set up, and it is
    // withdrawn at the end only when allow is false.
    shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT)
    val dev = ShadowBluetoothDevice.newInstance("66:12:0F:3A:58:01").also { shadowOf(it).setName("XP-58") }
    shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(setOf(dev))
    val out = ByteArrayOutputStream()
    shadowOf(dev.createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB")))
      .setOutputStream(object : PipedOutputStream() {
        // Both write overrides go straight to out and never touch the pipe, so the stream needs no
        // connected reader. Locking out keeps each write whole against the test's toByteArray
        // reads.
        override fun write(b: Int) = synchronized(out) { out.write(b) }
        override fun write(b: ByteArray, off: Int, len: Int) = synchronized(out) { out.write(b, off, len) }
      })
    if (!allow) shadowOf(app).denyPermissions(Manifest.permission.BLUETOOTH_CONNECT)
    return out
  }

  /**
   * Matches the whole shown text exactly on any TextView, buttons included, and returns null
   * instead of throwing.
   */
  fun find(v: View, text: String): View? = Drive.find(v) { it is TextView && it.text.toString() == text }

  /** Drive.click inside [root] (a sheet or another activity): taps the view showing [text], waits. */
  fun tap(root: View, text: String) {
    var v: View? = find(root, text) ?: throw AssertionError("'$text' not shown")
    // Climbs from the label to its first clickable ancestor. If none is clickable, v ends as null
    // and the v!! below throws.
    while (v != null && !v.isClickable) v = v.parent as? View
    v!!.performClick(); Drive.idle()
  }

  /**
   * Decor view of the most recently shown dialog. It throws if no dialog has been shown yet.
   */
  fun sheet(): View = ShadowDialog.getLatestDialog().window!!.decorView
}

/** Issue 10, orders: the point's feed, accept with a server's ready time (receipt printed),
 *  reject with a reason, and the alarm a new order rings on sync. */
@RunWith(RobolectricTestRunner::class)
class PointOrdersTest {
  @Test fun acceptPrintsReceiptThenReject() {
    val paper = Pt.printer()
    Drive.signedIn("p-point")
    // The stored printer address is the bonded device's, so accepting an order prints without
    // choosing a printer first.
    Session.prefs(Pt.app).edit().putString("printer", "66:12:0F:3A:58:01").apply()
    val a = Drive.launch(null); Drive.idle()
    val nm = shadowOf(Pt.app.getSystemService(NotificationManager::class.java))
    val t = Drive.texts(a)
    listOf(R.string.p_new, R.string.p_work, R.string.p_ready).forEach { assertTrue(a.s(it) in t) }
    // After the launch sync, each order number appears as a row prefix followed by " ·".
    listOf("№1041", "№1042", "№1038", "№1035").forEach { n -> assertTrue(t.any { it.startsWith("$n ·") }) }
    Pt.tap(a.window.decorView, a.s(R.string.p_min, 60))        // the server's fourth option
    // The first 60-minute button in view-tree order belongs to order 1041, so only that order
    // moves to work.
    assertEquals("work", Pt.order(1041).getString("state"))
    // Alert ids here are the order id plus 100000 (1041 gives 101041), and accepting cancels the
    // alert.
    assertNull(nm.getNotification(101041))
    val job = Pt.point().getJSONArray("print").getJSONObject(0)
    assertEquals("printed", job.getString("state"))
    val bytes = paper.toByteArray()
    // Only the first five bytes of the captured socket output are compared.
    assertEquals(listOf<Byte>(0x1B, 0x40, 0x1D, 0x76, 0x30), bytes.take(5))
    // The ready text is built from the ready_at that accepting stored on the order, not from the
    // chosen minutes.
    assertTrue(Drive.texts(a).contains(a.s(R.string.p_ready_at, Pt.order(1041).getString("ready_at"))))

    Pt.tap(a.window.decorView, a.s(R.string.p_reject))        // 1042, the one left new
    // The reason is picked by its visible text in the sheet, and that same text is saved as the
    // order's reason.
    Pt.tap(Pt.sheet(), "Не успеваем приготовить")
    assertEquals("rejected", Pt.order(1042).getString("state"))
    assertEquals("Не успеваем приготовить", Pt.order(1042).getString("reason"))
    assertNull(nm.getNotification(101042))
  }

  @Test fun newOrderRingsAlarmAcceptedThere() {
    Drive.signedIn("p-point")
    Drive.launch(null); Drive.idle()
    val nm = shadowOf(Pt.app.getSystemService(NotificationManager::class.java))
    // Rebuilds AlarmActivity from the intent held by the notification's full-screen PendingIntent.
    // It throws if that notification is absent.
    fun alarm(id: Int) = Robolectric.buildActivity(AlarmActivity::class.java,
      shadowOf(nm.getNotification(id).fullScreenIntent).savedIntent).setup().get()
    // The launch sync posted one alarm for each new order, so both 101041 and 101042 exist here.
    val alarm = alarm(101041)
    assertTrue(Pt.find(alarm.window.decorView, alarm.getString(R.string.al_title, 1041)) != null)
    Pt.tap(alarm.window.decorView, alarm.getString(R.string.p_min, 30))
    assertEquals("work", Pt.order(1041).getString("state"))
    assertNull(nm.getNotification(101041))
    // Accepting from the alarm also finishes the alarm activity.
    assertTrue(alarm.isFinishing)
    val later = alarm(101042)                                    // «later»: to the point's screen
    Pt.tap(later.window.decorView, later.getString(R.string.al_later))
    // Postponing starts the main screen with open=point and leaves the order in the new state.
    assertEquals("point", shadowOf(later).nextStartedActivity.getStringExtra("open"))
    assertEquals("new", Pt.order(1042).getString("state"))
  }
}
