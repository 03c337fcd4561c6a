/*
 * Exercises the terminal a stand runs for timesheet marks: a card read, a PIN entered after
 * picking a staff name, a rotating QR for phones, and an offline queue that is flushed once the
 * backend is back. Marks are read from the terminal section of the stand model, and the Stands
 * helpers type keys, tap and advance time. The last tests call the pieces directly: card number
 * forms, the PIN lockout guard, sealed storage reads, and the relay's HTTP Digest request to a
 * loopback server.
 */
package asia.systemx.team

import android.graphics.drawable.BitmapDrawable
import android.widget.EditText
import android.widget.ImageView
import asia.systemx.team.Stands.s
import com.google.zxing.BinaryBitmap
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.qrcode.QRCodeReader
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.security.MessageDigest
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class TerminalTest {
  private val app get() = Stands.app
  private fun term() = Stands.st().getJSONObject("terminal")
  /**
   * The i-th mark the backend recorded for this terminal, in arrival order.
   */
  private fun mark(i: Int) = term().getJSONArray("marks").getJSONObject(i)

  @Test fun markByCard() {
    val a = Stands.start("tabel")
    // Card digits are typed as key input, the way a card reader delivers them.
    Stands.keys(a, "305419896")
    assertTrue(Stands.sees(a, "Ерлан Абенов · " + s(R.string.tm_in_sub)))
    assertEquals(listOf(1, "in", "card"), mark(0).let { listOf(it.getInt("staff_id"), it.getString("dir"), it.getString("method")) })
    Stands.keys(a, "99999999")
    assertTrue(Stands.sees(a, s(R.string.tm_card_unknown)))
  }

  @Test fun markByPin() {
    val a = Stands.start("tabel")
    // Narrows the list by typing the first five letters of the name into the search field, then
    // taps the name.
    fun pick(name: String) { Stands.later(5); (Drive.find(a.window.decorView) { it is EditText } as EditText).setText(name.take(5)); Stands.click(a, name) }
    pick("Бауыржан Омаров")
    assertEquals(s(R.string.tm_no_pin), ShadowToast.getTextOfLatestToast())
    pick("Айгерим Сапарова")
    // After four wrong PINs the bad-PIN message shows, checked before the fifth try; the fifth
    // locks that member out. Another member can still sign in.
    repeat(5) { if (it == 4) assertTrue(Stands.shows(s(R.string.tm_pin_bad))); Stands.type("0000"); Stands.tap(s(R.string.send)) }
    assertTrue(Stands.sees(a, s(R.string.tm_locked)))
    pick("Айгерим Сапарова")
    assertTrue(Stands.sees(a, s(R.string.tm_locked)))
    pick("Ерлан Абенов")
    Stands.type("1357"); Stands.tap(s(R.string.send))
    assertTrue(Stands.sees(a, s(R.string.tm_in)))
    assertEquals("pin", mark(0).getString("method"))
  }

  @Test fun markByPhoneQrRenewed() {
    val a = Stands.start("tabel")
    fun shown(): String {
      // Takes the bitmap from the view tagged term-qr and decodes it with ZXing, so the encoded
      // text is compared, not the pixels.
      val b = ((Drive.find(a.window.decorView) { it.tag == "term-qr" } as ImageView).drawable as BitmapDrawable).bitmap
      val px = IntArray(b.width * b.height).also { b.getPixels(it, 0, b.width, 0, 0, b.width, b.height) }
      return QRCodeReader().decode(BinaryBitmap(HybridBinarizer(RGBLuminanceSource(b.width, b.height, px)))).text
    }
    // The expected link uses the last entry in the terminal's codes, so the newest issued code
    // must be the one on screen.
    fun issued() = "https://teamhost.example/q/" + term().getJSONArray("codes").let { it.getJSONObject(it.length() - 1).getString("code") }
    val first = shown()
    assertEquals(issued(), first)
    Stands.later(61)
    assertNotEquals(first, shown()); assertEquals(issued(), shown())
  }

  @Test fun offlineMarksKeptUntilAccepted() {
    val a = Stands.start("tabel")
    val photo = File(a.filesDir, "tabel-photos/left.jpg").apply { parentFile!!.mkdirs(); writeBytes(byteArrayOf(1, 2, 3)) }
    // With the backend stopped, the card mark is still confirmed on screen and kept locally.
    Drive.backend.stop()
    Stands.keys(a, "04A1B2C3")
    assertTrue(Stands.sees(a, s(R.string.tm_in)))
    // A second queued mark with a photo path is added straight to the store, making two waiting.
    Term.store(a).add(JSONObject().put("client_id", "left").put("staff_id", 2).put("dir", "out").put("method", "pin"), photo.path)
    assertEquals(2, Term.store(a).waiting())
    Drive.backend.start()
    DeviceState.report(a, true)
    assertEquals(2, Stands.dev().getJSONObject("state").getInt("queue"))
    Stands.later(60)
    assertEquals(0, Term.store(a).waiting())
    assertEquals(listOf("in", "out"), listOf(mark(0).getString("dir"), mark(1).getString("dir")))
    // The photo's three bytes arrive with the mark; afterwards the store lists no photos and the
    // file is gone.
    assertEquals(3, mark(1).getInt("photo_bytes"))
    assertTrue(Term.store(a).photos().isEmpty()); assertFalse(photo.exists())
  }

  @Test fun cardFormsAndPinGuard() {
    // Colon-separated hex gives one upper-case mf form. A comma pair gives one em form, a bare
    // decimal both forms, ten hex characters one em form, and a short string none.
    assertEquals(setOf("mf:04A1B2C3"), CardUid.forms("04:a1:b2:c3"))
    assertEquals(setOf("em:08106606"), CardUid.forms("123,45678"))
    assertEquals(setOf("em:03430008", "mf:78563412"), CardUid.forms("305419896"))
    assertEquals(setOf("em:05946590"), CardUid.forms("12345ABCDE"))
    assertEquals(emptySet<String>(), CardUid.forms("12ab"))
    // The first two failures return false and the third returns true, locking from 0 until 1000
    // exclusive, so locked is true at 999 and false at 1000. ok resets the count, so two more
    // failures return false.
    val g = PinGuard(3, 1000)
    assertFalse(g.bad(1, 0) || g.bad(1, 0)); assertTrue(g.bad(1, 0))
    assertTrue(g.locked(1, 999)); assertFalse(g.locked(1, 1000))
    g.bad(1, 2000); g.ok(1)
    assertFalse(g.bad(1, 2000) || g.bad(1, 2000))
  }

  @Test fun sealedBlobThatFailsToOpenReadsAsMissing() {
    val st = Term.store(app)
    st.put("staff", JSONObject().put("n", 1))
    assertEquals(1, st.get("staff")!!.getInt("n"))
    // Seals a payload, changes byte 14 and writes it straight into the kv table; get must then
    // return null.
    val bad = TermKeys.seal("{}".toByteArray()).also { it[14] = (it[14] + 1).toByte() }
    st.writableDatabase.execSQL("UPDATE kv SET v = ? WHERE k = 'staff'", arrayOf(bad))
    assertNull(st.get("staff"))
    // The PIN value stored in the stand model checks true only for 1357.
    val pin = term().getJSONArray("staff").getJSONObject(0).getString("pin")
    assertTrue(TermKeys.checkPin("1357", pin)); assertFalse(TermKeys.checkPin("1358", pin))
  }

  @Test fun relayDigestAnsweredOnLoopback() {
    fun h(x: String) = MessageDigest.getInstance("SHA-256").digest(x.toByteArray()).joinToString("") { "%02x".format(it) }
    val srv = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    srv.createContext("/") { ex ->
      val auth = ex.requestHeaders.getFirst("Authorization") ?: ""
      // Splits the Authorization header into name=value pairs, with the quotes optional.
      val f = Regex("""(\w+)="?([^",]*)"?""").findAll(auth).associate { it.groupValues[1] to it.groupValues[2] }
      // The expected response per HTTP Digest with qop=auth:
      // H(H(user:realm:password):nonce:nc:cnonce:auth:H(GET:uri)), using SHA-256 in lowercase hex.
      val ok = f["response"] == h(h("admin:shelly:pw") + ":n1:${f["nc"]}:${f["cnonce"]}:auth:" + h("GET:${f["uri"]}"))
      // The nonce exists only in this challenge, so a 200 below shows that Relay.request answered
      // the challenge.
      if (!ok) ex.responseHeaders.add("WWW-Authenticate", "Digest qop=\"auth\", realm=\"shelly\", nonce=\"n1\", algorithm=SHA-256")
      ex.sendResponseHeaders(if (ok) 200 else 401, -1); ex.close()
    }
    srv.start()
    try {
      val path = "/rpc/Switch.Set?id=0&on=true&toggle_after=5"
      // Port 0 gives a free port, which is passed to Relay.request; the right password yields 200
      // and a wrong one 401.
      assertEquals(200, Relay.request(app, "127.0.0.1", path, "admin", "pw", false, srv.address.port))
      assertEquals(401, Relay.request(app, "127.0.0.1", path, "admin", "nope", false, srv.address.port))
    } finally { srv.stop(0) }
  }
}
