/*
 * Tests the courier's field workflow: the visit list, status changes with location tracking,
 * payment and proof-of-delivery sheets, failure reasons, navigation, offline queuing and photo
 * upload. FK holds the shared steps. courier signs in and opens the field tab, tap and shown work
 * on the latest dialog, shoot answers the camera intent by writing the file it named, fix feeds a
 * simulated GPS location, and sign draws one stroke on the signature pad. The tests then check the
 * server model through FK.visit and FK.acts, or the texts on screen.
 */
package asia.systemx.team

import android.Manifest
import android.app.Activity
import android.location.Location
import android.location.LocationManager
import android.net.Uri
import android.os.Looper
import android.os.SystemClock
import android.provider.MediaStore
import android.view.MotionEvent
import android.view.View
import android.widget.TextView
import androidx.core.content.FileProvider
import androidx.work.ListenableWorker
import androidx.work.testing.TestWorkerBuilder
import java.io.File
import java.time.Duration
import java.util.concurrent.Executors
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

/** The courier's day in the stand-in, sheets, the camera and location fixes. */
internal object FK {
  val app get() = RuntimeEnvironment.getApplication()
  /**
   * Looks up the courier's stored visit in the backend model and throws if the id is absent.
   */
  fun visit(id: Int): JSONObject = Drive.backend.model.getJSONObject("field_visits").getJSONArray("u-courier")
    .objs().first { it.optInt("id") == id }
  /**
   * Collects the params of each act of one kind that the backend received, in the order of its
   * list.
   */
  fun acts(kind: String) = Drive.backend.received.filter { it.first == "POST /team/device/act" && it.second.optString("kind") == kind }
    .map { it.second.getJSONObject("params") }

  /** The courier on the field tab, visits set to [st] first, location granted. */
  fun courier(vararg st: Pair<Int, String>): MainActivity {
    Drive.signedIn("u-courier")
    // Statuses are set on the server before launch, so the first load already shows them.
    st.forEach { (id, s) -> visit(id).put("status", s) }
    shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
    // FileProvider keeps the roots of the first test's application (its cache dir) in a static map
    (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
    // After the clear, FileProvider reads its roots again from this test's application.
    return Drive.launch().also { Drive.click(it, it.s(R.string.nav_field)) }
  }

  fun sheet(): View = ShadowDialog.getLatestDialog().window!!.decorView
  fun shown(text: String) = Drive.find(sheet()) { it is TextView && it.text.toString() == text } != null
  /** Clicks the clickable view showing [text] in the latest sheet. */
  fun tap(text: String) {
    // hit climbs View parents to the first clickable one, or returns null when none is clickable.
    fun hit(v: View): View? = if (v.isClickable) v else (v.parent as? View)?.let(::hit)
    // Only a text with a clickable ancestor matches, which skips labels that show the same words.
    Drive.find(sheet()) { it is TextView && it.text.toString() == text && hit(it) != null }
      ?.let { hit(it)!!.performClick() } ?: error("no \"$text\" in the sheet")
    Drive.idle()
  }

  /** The camera answers with a picture. */
  fun shoot(a: Activity) {
    // Takes the latest camera request and the output URI it carried.
    val i = shadowOf(a).nextStartedActivityForResult.intent
    val uri = i.getParcelableExtra(MediaStore.EXTRA_OUTPUT, Uri::class.java)!!
    // The picture is written under shots/ in the cache dir, named by the URI's last segment,
    // before the result is delivered.
    File(a.cacheDir, "shots/" + uri.lastPathSegment).writeBytes(byteArrayOf(1, 2, 3))
    shadowOf(a).receiveResult(i, Activity.RESULT_OK, null); Drive.idle()
  }

  /** A GPS fix [acc] metres accurate, taken now; [n] > 0: 31 s later and n × 111 m north. */
  fun fix(acc: Float, n: Int = 0) {
    // The clock moves 31 s forward first, so the later sample carries a newer time; n=2 adds 0.002
    // degrees of latitude.
    if (n > 0) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31))
    shadowOf(app.getSystemService(LocationManager::class.java)).simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
      latitude = 43.2389 + n * 0.001; longitude = 76.9453; accuracy = acc
      // Stamped with the current elapsed time, so the sample counts as taken now.
      elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
    })
    Drive.idle()
  }

  fun sign() {
    val pad = Drive.find(sheet()) { it is SignaturePad }!!
    // Down, move and up draw one stroke, from (10, 10) through (40, 19) to (70, 28).
    listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP).forEachIndexed { i, e ->
      pad.dispatchTouchEvent(MotionEvent.obtain(0, 0, e, 10f + 30 * i, 10f + 9 * i, 0))
    }
  }
}

/** Issue 7: the visit list, a visit's statuses, proof of delivery, failure, tracking. */
@RunWith(RobolectricTestRunner::class)
class FieldTest {
  private val a101 = "№A-101 · Айгерим Нурланова"

  @Test fun fieldScreen() {
    // A photo kept before launch shows up on the list as one waiting photo.
    Photos.keep(FK.app, 101, byteArrayOf(1))
    val a = FK.courier()
    val t = Drive.texts(a)
    listOf(money(1850000), a.s(R.string.photos_waiting, 1), a101, "1. №A-102 · Дана Ким", "4. №S-105 · Магазин «Береке»",
      "№A-099 · Ерлан Сапаров", "№A-201 · Асель Жумабаева").forEach { assertTrue("$it in $t", it in t) }
    assertTrue(t.indexOf(a101) < t.indexOf("№A-099 · Ерлан Сапаров"))
  }

  @Test fun statusesTrackingAndBadFix() {
    val a = FK.courier()
    Drive.click(a, a101)
    Drive.click(a, a.s(R.string.st_acc))
    Drive.click(a, a.s(R.string.st_way))
    assertEquals("way", FK.visit(101).getString("status"))
    // Drains every started service, so TrackService is found wherever it falls in the order.
    val started = generateSequence { shadowOf(FK.app).nextStartedService }.map { it.component?.className }.toList()
    assertTrue(TrackService::class.java.name in started)
    // Robolectric only records the start request, so the service is built and started here
    // directly.
    val svc = Robolectric.buildService(TrackService::class.java).create().startCommand(0, 1).get()
    FK.fix(5f)
    // A 5 m sample while the visit is under way is sent as a track act with the simulated
    // longitude.
    assertEquals(76.9453, FK.acts("track").last().getDouble("lon"), 1e-6)
    // a coarse fix offers retry or go on; going on flags it
    FK.fix(500f, 1)
    Drive.click(a, a.s(R.string.st_here))
    assertTrue(FK.shown(a.s(R.string.fix_retry)))
    FK.tap(a.s(R.string.fix_go))
    assertEquals("here", FK.visit(101).getString("status"))
    // Going on stores the location record with no_fix set to true.
    assertTrue(FK.visit(101).getJSONObject("fix").getBoolean("no_fix"))
    FK.fix(5f, 2)
    // Once the visit is in the here state, the next sample ends with the service stopping itself.
    assertTrue(shadowOf(svc).isStoppedBySelf)
  }

  @Test fun codAmountAndTrackingOnceLeavingIsGranted() {
    val a = FK.courier()
    // With location denied, going on the way has to ask for it before tracking can start.
    shadowOf(FK.app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
    Drive.click(a, "№A-103 · Марат Абенов")
    assertTrue(a.s(R.string.pay_cod, money(420000)) in Drive.texts(a))
    Drive.click(a, a.s(R.string.st_way))
    assertEquals("way", FK.visit(103).getString("status"))
    val ask = shadowOf(a).lastRequestedPermission
    shadowOf(FK.app).grantPermissions(*ask.requestedPermissions)
    // An all-zero results array means PERMISSION_GRANTED for each permission asked.
    a.onRequestPermissionsResult(ask.requestCode, ask.requestedPermissions, IntArray(ask.requestedPermissions.size)); Drive.idle()
    assertTrue(TrackService::class.java.name in generateSequence { shadowOf(FK.app).nextStartedService }.map { it.component?.className })
  }

  @Test fun callAskGeoAndNavigation() {
    val a = FK.courier()
    Drive.click(a, "№A-102 · Дана Ким")
    Drive.click(a, a.s(R.string.call))
    assertEquals("tel:+77023334455", shadowOf(a).nextStartedActivity.dataString)
    Drive.click(a, a.s(R.string.ask_geo))
    // Asking the client for a location sends one visit_ask_geo act carrying the visit id.
    assertEquals(102, FK.acts("visit_ask_geo").single().getInt("visit_id"))
    Drive.click(a, a.s(R.string.nav_route))
    // Choosing remember and then the browser stores it as the visit's navigator and shows it on
    // the card.
    FK.tap(a.s(R.string.nav_remember)); FK.tap(a.s(R.string.nav_browser))
    // Visit 102 has no coordinates, so the destination is its address, with spaces turned into
    // plus signs.
    assertEquals("https://www.google.com/maps/dir/?api=1&destination=Самал-2+58", shadowOf(a).nextStartedActivity.dataString)
    assertEquals("browser", FK.acts("visit_nav").single().getString("navigator"))
    assertTrue(a.s(R.string.nav_route_in, a.s(R.string.nav_browser)) in Drive.texts(a))
  }

  @Test fun doneWithCashPhotoSignature() {
    val a = FK.courier(101 to "here")
    Drive.click(a, a101)
    Drive.click(a, a.s(R.string.st_done))
    FK.tap(a.s(R.string.pay_cash)); FK.tap(money(1000000))
    // Paying 10 000.00 ₸ against 7 350.00 ₸ shows 2 650.00 ₸ change, since 1000000 − 735000 =
    // 265000.
    assertTrue(FK.shown(a.s(R.string.change_is, money(265000))))
    FK.tap(a.s(R.string.photo_take)); FK.shoot(a)
    assertTrue(FK.shown(a.s(R.string.photo_n, 1)))
    // An accurate sample before finishing leaves no_fix false.
    FK.sign(); FK.fix(5f)
    FK.tap(a.s(R.string.st_done))
    val v = FK.visit(101)
    assertEquals("done" to "cash", v.getString("status") to v.getString("pay_method"))
    assertFalse(v.getJSONObject("fix").getBoolean("no_fix"))
    // Runs the photo worker once on a single thread; its success leaves one photo on the server.
    val w = TestWorkerBuilder.from(FK.app, PhotoWorker::class.java, Executors.newSingleThreadExecutor()).build()
    assertEquals(ListenableWorker.Result.success(), w.doWork())
    assertEquals(1, FK.visit(101).getJSONArray("photos").length())
    assertTrue(FK.visit(101).has("signature"))
  }

  @Test fun doneChecksPayThenPayPhotoThenPhoto() {
    val a = FK.courier(101 to "here")
    Drive.click(a, a101)
    Drive.click(a, a.s(R.string.st_done))
    // The errors appear in this order: the payment method, then the payment photo for a QR
    // payment, then the delivery photo.
    FK.tap(a.s(R.string.st_done)); assertTrue(FK.shown(a.s(R.string.e_pay)))
    FK.tap(a.s(R.string.pay_kaspi_qr)); FK.tap(a.s(R.string.st_done)); assertTrue(FK.shown(a.s(R.string.e_pay_photo)))
    FK.tap(a.s(R.string.pay_photo_take)); FK.shoot(a)
    FK.tap(a.s(R.string.st_done)); assertTrue(FK.shown(a.s(R.string.e_photo)))
  }

  @Test fun failNeedsReasonThenDoorPhoto() {
    val a = FK.courier(101 to "here")
    Drive.click(a, a101)
    Drive.click(a, a.s(R.string.st_fail))
    // A failure needs a reason first, then a photo of the door.
    FK.tap(a.s(R.string.st_fail)); assertTrue(FK.shown(a.s(R.string.e_reason)))
    FK.tap(a.s(R.string.r_refused)); FK.tap(a.s(R.string.st_fail)); assertTrue(FK.shown(a.s(R.string.e_door)))
    FK.tap(a.s(R.string.photo_take)); FK.shoot(a); FK.fix(5f)
    FK.tap(a.s(R.string.st_fail))
    assertEquals("fail" to "refused", FK.visit(101).let { it.getString("status") to it.getString("reason") })
    assertTrue(a.s(R.string.r_refused) in Drive.texts(a))
  }

  @Test fun quickSums() {
    // Both cases begin with the exact amount followed by larger round sums; the second argument
    // changes the tail, and 5000000 comes last when it is passed.
    assertEquals(listOf(735000L, 750000, 800000, 1000000, 5000000), Field.quickSums(735000, 5000000))
    assertEquals(listOf(500000L, 600000, 1000000, 2000000), Field.quickSums(500000, 0))
  }

  @Test fun queuedStatusPatchesCache() {
    val a = FK.courier()
    Drive.click(a, a101)
    // With the server stopped, the status change is queued and the cached field data is patched,
    // so the screen already shows acc.
    Drive.backend.stop()
    try { Drive.click(a, a.s(R.string.st_acc)) } finally { Drive.backend.start() }
    assertEquals("acc", a.repo.cached("field")!!.getJSONArray("today").objs().first { it.optInt("id") == 101 }.getString("status"))
    assertEquals(1, a.repo.queue.size)
    assertEquals("new", FK.visit(101).getString("status"))
    // The next step, on the way, is offered as though acc had been accepted.
    assertTrue(a.s(R.string.st_way) in Drive.texts(a))
  }

  @Test fun failedUploadKeepsFile() {
    Drive.signedIn("u-courier")
    val f = Photos.keep(FK.app, 101, byteArrayOf(1, 2, 3))
    Drive.backend.stop()
    // A failed upload returns false and keeps the file for the next attempt.
    try { assertFalse(Photos.uploadAll(FK.app)); assertTrue(f.exists()) } finally { Drive.backend.start() }
    assertTrue(Photos.uploadAll(FK.app))
    // A successful upload deletes the local file.
    assertFalse(f.exists())
    assertEquals(1, FK.visit(101).getJSONArray("photos").length())
  }
}
