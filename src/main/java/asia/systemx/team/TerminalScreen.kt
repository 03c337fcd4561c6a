/*
 * Runs the stand's time clock. start() loads the sealed staff list from TermStore and starts a
 * refresh loop and QR-code renewal on the main Handler; stop() removes every posted callback. Card
 * UIDs come in through key() and PINs through the name search and pin(); both end in mark(), which
 * flips the person's on_shift locally, saves the staff list and the mark to TermStore, and lets
 * send() upload in the background. render() draws either the short result set by show() or the
 * idle board; background updates redraw only while the search field is empty.
 */
package asia.systemx.team

import android.Manifest
import android.annotation.SuppressLint
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.ImageFormat
import android.hardware.camera2.CameraCaptureSession
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraDevice
import android.hardware.camera2.CameraManager
import android.media.ImageReader
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.text.Editable
import android.text.InputType
import android.text.TextWatcher
import android.view.Gravity
import android.view.KeyEvent
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import asia.systemx.core.net.ApiError
import asia.systemx.core.net.Session
import asia.systemx.core.ui.Tone
import asia.systemx.core.ui.Ui
import com.google.zxing.BarcodeFormat
import com.journeyapps.barcodescanner.BarcodeEncoder
import java.io.File
import java.io.IOException
import java.time.OffsetDateTime
import java.time.temporal.ChronoUnit
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

/**
 * Терминал учёта времени на стойке. Приход/уход отмечают картой (считыватель-клавиатура вводит
 * UID и Enter), личным PIN (найти себя по имени) или телефоном по QR «t.<код>» (код с сервера,
 * живёт недолго). Кто на смене, карты и хэши PIN хранятся запечатанными в TermStore, так что
 * отметка работает без сети; отметки лежат там же до приёма сервером (фото — до загрузки).
 * После отметки — сигнал и импульс на реле двери, если оно задано в конфиге киоска.
 */
class TerminalScreen(private val a: StandActivity, private val ui: Ui, private val redraw: () -> Unit) {
  /**
   * Every timer of this screen is posted here, so stop() can remove them all at once.
   */
  private val main = Handler(Looper.getMainLooper())
  private val guard = PinGuard()
  /**
   * Checked by tick and renew, so a callback already running when stop() is called does not
   * schedule itself again.
   */
  private var live = false
  /**
   * Entries are changed in place by mark() and saved back as a whole.
   */
  private var staff: List<JSONObject> = emptyList()
  private var query = ""                              // поиск себя по имени
  private var qr: Bitmap? = null                      // QR текущего «t.»-кода; нет сети — нет QR
  private var shown: Triple<String, String, Tone>? = null   // итог отметки на несколько секунд
  /**
   * `wedge` buffers characters from the card reader; `keyAt` is the uptime of the last key-down.
   */
  private val wedge = StringBuilder(); private var keyAt = 0L

  /**
   * Reposts itself every 60 s while live; the first run is posted from start().
   */
  private val tick = object : Runnable { override fun run() { if (live) { refresh(); main.postDelayed(this, 60_000) } } }
  private val renew = Runnable { if (live) code() }
  /**
   * Ends a shown result; show() schedules it 5 s ahead.
   */
  private val clear = Runnable { shown = null; redraw() }

  fun start() {
    live = true
    // With no saved staff the null array becomes an empty list.
    staff = Term.store(a).get("staff")?.optJSONArray("staff").objs()
    main.post(tick); code()
  }

  /**
   * Callbacks with a null token are all dropped: tick, renew and clear.
   */
  fun stop() { live = false; main.removeCallbacksAndMessages(null) }

  /** Перерисовка из фона — только когда не мешает вводу. */
  private fun idle() = query.isEmpty()

  fun render(body: LinearLayout) {
    // While a result is shown, nothing else is drawn.
    shown?.let { (title, sub, t) -> body.addView(ui.hero(if (t == Tone.DOWN) "x" else "clock", title, sub, t)); return }
    body.addView(ui.text(a.getString(R.string.st_tabel_t), 30f, true, title = true))
    body.addView(ui.text(a.getString(R.string.st_tabel_sub), 15f, false, ui.pal.muted))
    // Marks the store still holds unaccepted lead to the offline banner.
    if (Term.store(a).waiting() > 0) body.addView(ui.offline(a.getString(R.string.tm_offline)))
    body.addView(ui.section(a.getString(R.string.tm_sub_card)))
    body.addView(ui.section(a.getString(R.string.tm_sub_pin)))
    val list = ui.card().also(ui::divided)
    body.addView(ui.input(a.getString(R.string.tm_search)).apply {
      // The field is rebuilt on each render, so the typed text is put back and the caret moved to
      // its end.
      setText(query); setSelection(query.length)
      addTextChangedListener(object : TextWatcher {
        // Список найденных обновляется на месте, без перерисовки: поле сохраняет фокус.
        override fun afterTextChanged(s: Editable?) { query = s?.toString() ?: ""; people(list) }
        override fun beforeTextChanged(s: CharSequence?, st: Int, c: Int, af: Int) {}
        override fun onTextChanged(s: CharSequence?, st: Int, b: Int, c: Int) {}
      })
    })
    // Filled after the field is added so it matches the current query.
    body.addView(list); people(list)
    // The QR section appears only when a code was fetched and encoded.
    qr?.let { bmp ->
      body.addView(ui.section(a.getString(R.string.tm_phone_qr)))
      body.addView(ui.note(a.getString(R.string.tm_phone_qr_sub)))
      body.addView(ImageView(a).apply {
        setImageBitmap(bmp); adjustViewBounds = true; tag = "term-qr"
        contentDescription = a.getString(R.string.tm_phone_qr)
        layoutParams = ui.lp(ui.dp(220), ui.dp(220)).apply { gravity = Gravity.CENTER_HORIZONTAL }
      })
      body.addView(ui.note(a.getString(R.string.st_next_code)))
    }
  }

  private fun people(list: LinearLayout) {
    list.removeAllViews()
    // Case-insensitive substring match on the name; at most 8 people are shown, and tapping one
    // opens the PIN sheet.
    val q = query.trim().lowercase()
    if (q.isNotEmpty()) {
      staff.filter { it.optString("name").lowercase().contains(q) }.take(8).forEach { p ->
        val on = p.optBoolean("on_shift")
        list.addView(ui.prow("user", p.optString("name"), "", if (on) a.getString(R.string.st_here) else "",
          if (on) Tone.OK else Tone.NEUTRAL) { pin(p) })
      }
    }
    // An empty query or no match hides the card entirely.
    list.visibility = if (list.childCount == 0) View.GONE else View.VISIBLE
  }

  /** Считыватель-клавиатура: быстрая серия символов и Enter — это UID карты. */
  fun key(e: KeyEvent): Boolean {
    // Only key-downs are read; returning false leaves the key to normal handling.
    if (e.action != KeyEvent.ACTION_DOWN) return false
    val now = SystemClock.uptimeMillis()
    // A reader sends keys a few ms apart, so the buffer grows. A person typing leaves more than 50
    // ms between keys, so each key starts a new buffer, and their Enter alone finds it empty.
    if (now - keyAt > 50) wedge.setLength(0)          // пауза — это уже не считыватель
    keyAt = now
    if (e.keyCode == KeyEvent.KEYCODE_ENTER) {
      val uid = wedge.toString(); wedge.setLength(0)
      // An empty buffer lets Enter through as an ordinary key.
      if (uid.isEmpty()) return false
      card(uid); return true
    }
    val ch = e.unicodeChar.toChar()
    // Only letters, digits, ',' and ':' are kept for the UID.
    if (ch.isLetterOrDigit() || ch == ',' || ch == ':') wedge.append(ch)
    return false
  }

  private fun card(uid: String) {
    val forms = CardUid.forms(uid)
    // The first person whose "cards" array holds any of the forms; a missing array counts as
    // length 0 and never matches.
    val p = staff.firstOrNull { s -> s.optJSONArray("cards").let { c -> (0 until (c?.length() ?: 0)).any { c!!.optString(it) in forms } } }
    // An unknown card shows its raw UID as the subtitle.
    if (p == null) show(a.getString(R.string.tm_card_unknown), uid, Tone.DOWN) else mark(p, "card")
  }

  private fun pin(p: JSONObject) {
    val id = p.optInt("id")
    val stored = p.optString("pin")
    when {
      // Lockout, card-only and missing PIN are checked before the sheet opens.
      guard.locked(id, System.currentTimeMillis()) -> return locked()
      p.optBoolean("card_only") -> return ui.toast(a.getString(R.string.tm_card_only))
      stored.isEmpty() -> return ui.toast(a.getString(R.string.tm_no_pin))
    }
    ui.sheet(p.optString("name"), a.getString(R.string.pf_pin_hint)) { box, d ->
      val e = ui.input(a.getString(R.string.pf_pin))
      e.inputType = InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_VARIATION_PASSWORD
      val err = ui.error("")
      box.addView(e); box.addView(err)
      // The checks run again on submit, because the lock can start while the sheet is open.
      box.addView(ui.button(a.getString(R.string.send), Ui.Kind.PRIMARY, "clock") {
        val now = System.currentTimeMillis()
        when {
          guard.locked(id, now) -> { d.dismiss(); locked() }
          // A correct PIN clears the person's failure count in the guard before the mark is made.
          TermKeys.checkPin(e.text.toString(), stored) -> { guard.ok(id); d.dismiss(); mark(p, "pin") }
          // When guard.bad returns true the sheet closes with the lockout screen; otherwise the
          // error is shown and the field is emptied.
          guard.bad(id, now) -> { d.dismiss(); locked() }
          else -> { err.text = a.getString(R.string.tm_pin_bad); e.setText("") }
        }
      })
    }.show()
  }

  private fun locked() = show(a.getString(R.string.tm_locked), a.getString(R.string.tm_locked_sub), Tone.DOWN)

  private fun show(title: String, sub: String, t: Tone) {
    // Clearing the query makes the next board start empty and lets background redraws run again.
    shown = Triple(title, sub, t); query = ""
    // Removing first gives a second result within 5 s its full 5 s.
    main.removeCallbacks(clear); main.postDelayed(clear, 5_000); redraw()
  }

  /** Приход, если человек не на смене, иначе уход; решается здесь же, без сети. */
  private fun mark(p: JSONObject, method: String) {
    // Direction comes from the local flag: not on shift means "in". The flag is flipped and the
    // list saved, so the next scan goes the other way even with no network.
    val inn = !p.optBoolean("on_shift")
    p.put("on_shift", inn)
    val st = Term.store(a)
    st.put("staff", JSONObject().put("staff", JSONArray(staff)))
    // client_id is the UUID as 32 hex characters; it also names the photo file. "at" is the local
    // time with its offset, cut to whole seconds.
    val m = JSONObject().put("client_id", UUID.randomUUID().toString().replace("-", ""))
      .put("staff_id", p.optInt("id")).put("dir", if (inn) "in" else "out").put("method", method)
      .put("at", OffsetDateTime.now().truncatedTo(ChronoUnit.SECONDS).toString())
    // An unreadable kiosk_conf becomes an empty object: no photo and no door.
    val conf = runCatching { JSONObject(Session.prefs(a).getString("kiosk_conf", "{}") ?: "{}") }.getOrDefault(JSONObject())
    // Stores the mark and starts an upload. With a photo it runs from the camera callback, so the
    // mark is stored only after the shot ends.
    val keep = { photo: String? -> st.add(m, photo); Repo.get(a).async { send() } }
    if (conf.optBoolean("photo")) {
      val f = File(File(a.filesDir, "tabel-photos"), m.getString("client_id") + ".jpg")
      shoot(f) { ok -> keep(if (ok) f.path else null) }
    } else keep(null)
    // The result and the sound come at once, without waiting for the camera.
    show(a.getString(if (inn) R.string.tm_in else R.string.tm_out),
      p.optString("name") + " · " + a.getString(if (inn) R.string.tm_in_sub else R.string.tm_out_sub), if (inn) Tone.OK else Tone.INFO)
    Alarm.ding(a)
    // The door pulse runs off the UI thread.
    conf.optJSONObject("door")?.let { door -> Repo.get(a).async { Relay.pulse(a, door) } }
  }

  private fun refresh(): Unit = Repo.get(a).async {
    // Pending marks go out before the staff list is fetched; if the fetch fails, the current list
    // stays.
    send()
    val d = runCatching { Repo.get(a).api.call("GET", "/team/device/terminal") }.getOrNull()
    if (d != null) Term.store(a).put("staff", d)
    a.runOnUiThread { if (d != null) staff = d.optJSONArray("staff").objs(); if (idle()) redraw() }
  }

  /** Новый «t.»-код для телефона; просит следующий, когда этот истечёт. */
  private fun code(): Unit = Repo.get(a).async {
    // A failed call gives null. The QR text prefers "url", then "code"; an empty result means no
    // QR.
    val r = runCatching { Repo.get(a).api.call("GET", "/team/device/terminal/code") }.getOrNull()
    val text = r?.let { it.optString("url").ifEmpty { it.optString("code") } }?.ifEmpty { null }
    val bmp = text?.let { runCatching { BarcodeEncoder().encodeBitmap(it, BarcodeFormat.QR_CODE, 500, 500) }.getOrNull() }
    a.runOnUiThread {
      qr = bmp
      main.removeCallbacks(renew)
      // Renews after ttl_s seconds, 60 if the field is missing; after a failed call it retries in
      // 30 s. For ttl_s 90 the delay is 90 000 ms.
      if (live) main.postDelayed(renew, (r?.optInt("ttl_s", 60) ?: 30) * 1000L)
      if (idle()) redraw()
    }
  }

  /** Шлёт отметки по порядку, затем фото принятых. Нет сети (или 401/5xx) — до следующего раза;
   *  отказ сервера по самой отметке (4xx) её снимает. */
  @Synchronized private fun send() {
    // Synchronized so calls from mark() and refresh() do not walk the pending list together.
    val st = Term.store(a); val api = Repo.get(a).api
    try {
      for ((id, m, photo) in st.pending()) {
        // A 401 or 5xx is rethrown out of the loop and ends this pass; any other ApiError drops
        // that mark from the store.
        try {
          // A missing or non-positive mark_id becomes null.
          val markId = api.call("POST", "/team/device/terminal/mark", m).optLong("mark_id").takeIf { it > 0 }
          st.sent(id, markId)
          // A mark with no photo that got a server id has nothing left to upload.
          if (photo == null && markId != null) st.photoDone(markId)
        } catch (e: ApiError) { if (e.status == 401 || e.status >= 500) throw e; st.dropped(id) }
      }
      for ((markId, path) in st.photos()) {
        // Entries with no path are skipped.
        val f = File(path ?: continue)
        // A missing file skips the upload, but the entry is still closed and the file deleted.
        if (f.exists()) api.upload("/team/device/terminal/photo?mark_id=$markId", f.readBytes(), "image/jpeg")
        st.photoDone(markId); f.delete()
      }
      st.cleanup()
    } catch (e: IOException) {}
  }

  /** Снимок фронтальной камерой в [f] без участия человека; нет камеры или доступа — then(false). */
  @SuppressLint("MissingPermission")
  private fun shoot(f: File, then: (Boolean) -> Unit) {
    val cm = a.getSystemService(CameraManager::class.java)
    // First front-facing camera; any error while listing gives null.
    val id = runCatching { cm.cameraIdList.firstOrNull { cm.getCameraCharacteristics(it).get(CameraCharacteristics.LENS_FACING) == CameraCharacteristics.LENS_FACING_FRONT } }.getOrNull()
    if (id == null || a.checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) return then(false)
    // One JPEG buffer of 640×480 is enough for a single shot.
    val reader = ImageReader.newInstance(640, 480, ImageFormat.JPEG, 1)
    // Image, failure, disconnect and error callbacks can all arrive; `done` makes end() run once.
    var done = false
    // Closes the camera and the reader before reporting the result.
    fun end(cam: CameraDevice?, ok: Boolean) { if (done) return; done = true; runCatching { cam?.close() }; reader.close(); then(ok) }
    runCatching {
      cm.openCamera(id, object : CameraDevice.StateCallback() {
        override fun onOpened(cam: CameraDevice) {
          reader.setOnImageAvailableListener({ r ->
            end(cam, runCatching { r.acquireLatestImage().use { img ->
              val b = img.planes[0].buffer; f.parentFile?.mkdirs(); f.writeBytes(ByteArray(b.remaining()).also { b.get(it) }) } }.isSuccess)
          }, main)
          runCatching {
            cam.createCaptureSession(listOf(reader.surface), object : CameraCaptureSession.StateCallback() {
              override fun onConfigured(s: CameraCaptureSession) {
                // One still capture, with no preview, aimed at the reader's surface.
                runCatching { s.capture(cam.createCaptureRequest(CameraDevice.TEMPLATE_STILL_CAPTURE).apply { addTarget(reader.surface) }.build(), null, main) }
                  .onFailure { end(cam, false) }
              }
              override fun onConfigureFailed(s: CameraCaptureSession) = end(cam, false)
            }, main)
          }.onFailure { end(cam, false) }
        }
        override fun onDisconnected(cam: CameraDevice) = end(cam, false)
        override fun onError(cam: CameraDevice, error: Int) = end(cam, false)
      }, main)
    }.onFailure { end(null, false) }
  }
}
