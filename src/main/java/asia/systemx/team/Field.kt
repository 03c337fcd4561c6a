package asia.systemx.team

import android.Manifest
import android.annotation.SuppressLint
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.location.Location
import android.view.MotionEvent
import android.view.View
import android.widget.LinearLayout
import asia.systemx.core.net.Session
import asia.systemx.core.ui.Tone
import asia.systemx.core.ui.Ui
import java.io.ByteArrayOutputStream
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlin.jvm.internal.Ref
import org.json.JSONArray
import org.json.JSONObject

/**
 * Выезды: курьер, мастер, торговый. Список дня, пункт (визит), касса и всё,
 * что их связывает: смена статуса, закрытие, отказ, порядок, фото.
 */
object Field {
  /** Причины «не доставлено»: ключ для сервера и подпись. */
  val REASONS = listOf(
    "absent" to R.string.r_absent, "refused" to R.string.r_refused, "moved" to R.string.r_moved,
    "address" to R.string.r_address, "door" to R.string.r_door)

  /** Закрытые статусы: визит больше не в работе. */
  val CLOSED = setOf("done", "fail")

  // ── экраны ──

  /** Список дня (кэш сразу, свежие данные — фоном). */
  fun render(a: MainActivity, body: LinearLayout) {
    Screens.load(a, "field", "/team/device/field", body) { d -> FieldRender(a, body)(d) }
  }

  /** Касса курьера: наличные на руках, лимит, история сдач. */
  fun cash(a: MainActivity, body: LinearLayout) {
    Screens.load(a, "field_cash", "/team/device/field/cash", body) { d -> CashLoaded(a, body)(d) }
  }

  /** Пункт: визит из a.arg, свежая копия — из кэша списка. */
  fun stop(a: MainActivity, body: LinearLayout) {
    val ui = a.ui
    val d = a.repo.cached("field") ?: JSONObject()
    // The cached list copy is preferred because it carries statuses patched by [patchCache]. a.arg
    // is used when the visit is not in today's list.
    val v = objs(d.optJSONArray("today")).firstOrNull { it.optInt("id") == a.arg.optInt("id") } ?: a.arg
    val id = v.optInt("id"); val st = v.optString("status"); val kind = v.optString("kind")
    body.addView(ui.hero(when (kind) { "master" -> "task"; "sales" -> "store"; else -> "truck" },
      "№${v.optString("number")} · ${v.optString("client")}",
      listOf(v.optString("address"), v.optString("window")).filter { it.isNotEmpty() }.joinToString(" · "),
      tone(st)))
    val waiting = Photos.waiting(a, id)
    if (waiting > 0) body.addView(ui.note(a.s(R.string.waiting_n, waiting)))

    // Статусы: принял → поехал → на месте → доставил / не доставил. Мастер и торговый
    // дальше «на месте» работают через Jobs.
    val acts = mutableListOf<View>()
    // "new" offers accept or leave at once. "sales" has no "here" step. "here" gives master and
    // sales no buttons; Jobs adds theirs.
    when (st) {
      "new" -> {
        acts += ui.button(a.s(R.string.st_acc), Ui.Kind.PRIMARY, "check", StopAcc(a, v))
        acts += ui.button(a.s(R.string.st_way), Ui.Kind.SECONDARY, "truck", StopLeave(a, v))
      }
      "acc" -> acts += ui.button(a.s(R.string.st_way), Ui.Kind.PRIMARY, "truck", StopLeaveAgain(a, v))
      "way" -> if (kind != "sales") acts += ui.button(a.s(R.string.st_here), Ui.Kind.PRIMARY, "pin", StopWithFix(a, v))
      "here" -> if (kind != "master" && kind != "sales") {
        acts += ui.button(a.s(R.string.st_done), Ui.Kind.PRIMARY, "check", FieldStopDone(a, v))
        acts += ui.button(a.s(R.string.st_fail), Ui.Kind.DANGER, "alert", FieldStopFail(a, v))
      }
    }
    if (acts.isNotEmpty()) body.addView(ui.buttons(*acts.toTypedArray()))
    if (st == "way") body.addView(ui.note(a.s(R.string.track_note)))

    // Связь с клиентом: звонок; без точных координат — попросить геопозицию.
    val contact = mutableListOf<View>()
    if (v.optString("phone").isNotEmpty())
      contact += ui.button(a.s(R.string.call), Ui.Kind.SECONDARY, "phout", FieldStopCall(a, v))
    // Asking for geo is offered when there is no map point or the route was built from the
    // address, never for a closed visit.
    if (st !in CLOSED && (MapStyle.points(listOf(v)).isEmpty() || v.optJSONObject("nav")?.optString("by") == "address"))
      contact += ui.button(a.s(R.string.ask_geo), Ui.Kind.GHOST, "pin", FieldStopAskGeo(a, v))
    if (contact.isNotEmpty()) body.addView(ui.buttons(*contact.toTypedArray()))

    // Навигация: запомненный сервером навигатор — сразу, иначе выбор.
    if (st !in CLOSED && v.optJSONObject("nav") != null) {
      // An empty navigator means no saved choice, so the chooser is shown.
      val pref = d.optString("navigator")
      if (pref.isNotEmpty()) body.addView(ui.buttons(
        ui.button(a.s(R.string.nav_route_in, Nav.label(a, pref)), Ui.Kind.SECONDARY, "route", NavOpenAction(a, v, pref)),
        ui.button(a.s(R.string.nav_change), Ui.Kind.GHOST, null, NavSheetActionAlt(a, v))))
      else body.addView(ui.button(a.s(R.string.nav_route), Ui.Kind.SECONDARY, "route", NavSheetAction(a, v)))
    }

    when (v.optString("pay_kind")) {
      "cod" -> body.addView(ui.note(a.s(R.string.pay_cod, money(v.optLong("amount_minor")))))
      "paid" -> body.addView(ui.note(a.s(R.string.pay_paid)))
    }
    val items = objs(v.optJSONArray("items"))
    if (items.isNotEmpty()) {
      a.section(body, a.s(R.string.v_items))
      body.addView(ui.card().also { c -> ui.divided(c); items.forEach { c.addView(ui.prow("box", ItemsLine(it).toString())) } })
    }
    v.optString("comment").takeIf { it.isNotEmpty() }?.let { body.addView(ui.note(it)) }

    when (kind) {
      "master" -> Jobs.master(a, v, body)
      "sales" -> Jobs.sales(a, v, body)
    }
  }

  private fun tone(st: String) = when (st) {
    "done" -> Tone.OK; "fail" -> Tone.DOWN; "way", "work" -> Tone.WARN; "here" -> Tone.INFO; else -> Tone.NEUTRAL
  }

  // ── статусы ──

  /** Смена статуса визита; «поехал» включает трекинг. */
  fun status(a: MainActivity, v: JSONObject, to: String, extra: JSONObject = JSONObject()) {
    // The copy through toString keeps put from changing the caller's extra.
    val p = JSONObject(extra.toString()).put("visit_id", v.optInt("id")).put("to", to).put("at", nowIso())
    // Tracking starts before the act is queued, so it runs even while the status waits to be sent.
    if (to == "way") TrackService.start(a)
    a.repo.act("visit_status", p, done = FieldStatusResult(a, v, to, extra))
  }

  /** Поехал: без доступа к геопозиции трекинг не заведётся — спросить. */
  fun leave(a: MainActivity, v: JSONObject) {
    // The status is sent without waiting for the permission answer.
    if (!Fix.allowed(a)) a.perms.launch(arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION))
    status(a, v, "way")
  }

  /** Доставлено: оплата, фото, подпись. */
  fun done(a: MainActivity, v: JSONObject) {
    val pay = Ref.ObjectRef<String>().apply { element = "" }
    val conf = a.repo.cached("field")?.optJSONObject("conf") ?: JSONObject()
    a.ui.sheet(a.s(R.string.done_t), "№${v.optString("number")} · ${v.optString("client")}",
      DoneSheet(a.ui, v, a, v.optLong("amount_minor"), conf, pay, v.optInt("id"), Ref.ObjectRef<File?>(), mutableListOf())).show()
  }

  /** Не доставлено: причина и фото двери. */
  fun fail(a: MainActivity, v: JSONObject) {
    val reason = Ref.ObjectRef<String>().apply { element = "" }
    a.ui.sheet(a.s(R.string.fail_t), a.s(R.string.fail_sub), FailSheet(a.ui, a, reason, v, mutableListOf())).show()
  }

  /** Свежая геопозиция, пока висит «ждём GPS»; then получает точку (или no_fix). */
  fun withFix(a: MainActivity, then: (JSONObject) -> Unit) {
    val wait = a.ui.sheet(a.s(R.string.fix_wait), a.s(R.string.fix_wait_sub), WithFixWait)
    wait.show()
    Fix.current(a, WithFixLocation(then, a.ui, a, wait))
  }

  // ── список ──

  /** Строка визита: index 0 — текущий, -1 — закрытый, 1.. — место в очереди. */
  fun row(a: MainActivity, v: JSONObject, index: Int, drag: View?): View {
    val st = v.optString("status")
    val title = (if (index > 0) "$index. " else "") + "№${v.optString("number")} · ${v.optString("client")}"
    val right = when (st) {
      "way" -> a.s(R.string.st_way); "here" -> a.s(R.string.on_place)
      "fail" -> a.s(REASONS.firstOrNull { it.first == v.optString("reason") }?.second ?: R.string.st_fail)
      else -> v.optString("window")
    }
    val icon = when (st) { "done" -> "check"; "fail" -> "alert"; "way" -> "truck"; "here" -> "pin"; else -> "task" }
    val r = a.ui.prow(icon, title, v.optString("address"), right, tone(st), FieldRowStop(a, v))
    // r must be a LinearLayout here, or the cast throws. The handle becomes its first child.
    if (drag != null) (r as LinearLayout).addView(drag, 0)
    return r
  }

  /** Очередь после текущего: тянуть за ручку; тап по ручке — «поставить следующим». */
  @SuppressLint("ClickableViewAccessibility")
  fun dragList(a: MainActivity, rest: List<JSONObject>, first: JSONObject): View {
    val ui = a.ui
    val order = rest.toMutableList()
    val card = ui.card().also { ui.divided(it) }
    // текущий визит всегда первым, дальше — как расставили
    val save = { a.repo.async(FieldSaveOrder(a, JSONArray(listOf(first.optInt("id")) + order.map { it.optInt("id") }))) }
    order.forEachIndexed { i, v ->
      val handle = ui.icon("drag", 22, ui.pal.faint, a.s(R.string.drag_handle))
      val r = row(a, v, i + 1, handle)
      handle.setOnClickListener {
        ui.sheet(a.s(R.string.move_t), "№${v.optString("number")} · ${v.optString("client")}") { box, dlg ->
          box.addView(ui.button(a.s(R.string.move_go), Ui.Kind.PRIMARY, "route") {
            dlg.dismiss(); order.remove(v); order.add(0, v); ui.toast(a.s(R.string.moved_up)); save()
          })
        }.show()
      }
      var moved = false
      handle.setOnTouchListener { _, e ->
        when (e.actionMasked) {
          // Stopping the parent from intercepting keeps a scrolling parent from taking the drag.
          MotionEvent.ACTION_DOWN -> { r.alpha = 0.6f; card.parent?.requestDisallowInterceptTouchEvent(true); moved = false }
          MotionEvent.ACTION_MOVE -> {
            val at = IntArray(2)
            // The target is the row under the finger's screen Y. If it is outside every row,
            // nothing moves.
            val to = (0 until card.childCount).firstOrNull { j ->
              card.getChildAt(j).let { c -> c.getLocationOnScreen(at); e.rawY >= at[1] && e.rawY < at[1] + c.height }
            }
            val from = card.indexOfChild(r)
            if (to != null && to != from) {
              // Card children and order share indices, so one move is applied to both.
              order.add(to, order.removeAt(from)); card.removeViewAt(from); card.addView(r, to); moved = true
            }
          }
          MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
            r.alpha = 1f
            // UP with no move counts as a tap and opens the move sheet. CANCEL only restores the
            // row.
            if (moved) save() else if (e.actionMasked == MotionEvent.ACTION_UP) handle.performClick()
          }
        }
        // Consuming every event keeps MOVE and UP coming to the handle.
        true
      }
      card.addView(r)
    }
    return card
  }

  /** Оптимизация маршрута: от последней известной точки, если она есть. */
  fun optimize(a: MainActivity) {
    a.ui.toast(a.s(R.string.optimizing))
    val here = where(a)
    // With no last known point, optimizing is requested with null.
    if (here != null) FieldOptimizeLocation(a)(here) else a.repo.async(OptimizeCall(null, a))
  }

  // ── фото ──

  /** Снимок камерой → сжатый JPEG в контейнер фото визита; then(null) — не сняли. */
  fun shootLocal(a: MainActivity, visitId: Int, kind: String, then: (File?) -> Unit) =
    a.takePhoto(FieldShootLocal(then, a, visitId, kind))

  /** Уменьшить снимок до 1600 px по длинной стороне, JPEG 80. Не картинка — байты как есть. */
  fun shrink(file: File): ByteArray {
    val b = BitmapFactory.Options().apply { inJustDecodeBounds = true }
    // This reads bounds only; no pixels are decoded.
    BitmapFactory.decodeFile(file.path, b)
    var sample = 1
    // The sample doubles while the halved side stays ≥ 1600. For example, 4000 px → sample 2 →
    // 2000 px decoded, then scaled by 0.8 to 1600.
    while (maxOf(b.outWidth, b.outHeight) / (sample * 2) >= 1600) sample *= 2
    val bmp = BitmapFactory.decodeFile(file.path, BitmapFactory.Options().apply { inSampleSize = sample })
      ?: return file.readBytes()
    val k = 1600f / maxOf(bmp.width, bmp.height)
    // Images already within 1600 px are not enlarged.
    val out = if (k < 1f) Bitmap.createScaledBitmap(bmp, (bmp.width * k).toInt(), (bmp.height * k).toInt(), true) else bmp
    return ByteArrayOutputStream().also { out.compress(Bitmap.CompressFormat.JPEG, 80, it) }.toByteArray()
  }

  // ── кэш, время, место ──

  /** Статус, ушедший в очередь, сразу виден в кэше списка. */
  fun patchCache(a: MainActivity, v: JSONObject, to: String, extra: JSONObject) {
    val d = a.repo.cached("field") ?: return
    val hit = objs(d.optJSONArray("today")).firstOrNull { it.optInt("id") == v.optInt("id") } ?: return
    // This edits the parsed cache copy and writes it back. reason is set only when given.
    hit.put("status", to)
    extra.optString("reason").takeIf { it.isNotEmpty() }?.let { hit.put("reason", it) }
    Session.cache(a, "field", d.toString())
  }

  /**
   * XXX writes the offset as "+03:00". Locale.US keeps the digits ASCII.
   */
  fun nowIso(): String = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX", Locale.US).format(Date())

  fun where(a: MainActivity): Location? = Fix.lastKnown(a)

  /** Быстрые суммы наличными: ровно, купюры вверх (до трёх), и «сдача с» клиента. */
  fun quickSums(amount: Long, from: Long): List<Long> {
    // The amount is rounded up to each note. For example, 1234_00 → 1500_00, 2000_00, 5000_00. An
    // exact multiple rounds to itself and is dropped.
    val ups = listOf(500_00L, 1000_00L, 2000_00L, 5000_00L, 10000_00L, 20000_00L)
      .map { n -> (amount + n - 1) / n * n }.filter { it > amount }.distinct().take(3)
    // from counts only when above amount. For example, 1234_00 with from 5000_00 gives [1234_00,
    // 1500_00, 2000_00, 5000_00].
    return listOf(amount) + (ups + from).filter { it > amount }.distinct().sorted()
  }

  /** QR сдачи наличных на точке — запрос в фоне. */
  fun cashQr(a: MainActivity) = a.repo.async(CashQrLoader(a, a.ui))
}
