package asia.systemx.team

import android.view.Gravity
import android.widget.LinearLayout
import asia.systemx.core.ui.Tone
import asia.systemx.core.ui.Ui
import org.json.JSONObject

/** Электронная очередь: табло (вызванный талон, сколько ждут и сколько минут), выдача талона —
 *  с номером WhatsApp или без, вызов следующего, повтор вызова, неявка; очередь может быть выключена. */
class QueueScreen(a: StandActivity, ui: Ui, redraw: () -> Unit) : RoleScreen(a, ui, redraw) {
  override val key = "queue"
  override val path = "/team/device/queue"
  override val every = 5_000L

  /** Только что выданный талон (номер и ушёл ли в WhatsApp): показываем его, потом снова табло. */
  private var ticket: Pair<String, Boolean>? = null
  /** «id:calls» вызванного талона — сигнал на новый вызов и на повтор, первый снимок тихо. */
  private var called: String? = null
  /**
   * Clears the issued ticket and returns to the board. take() posts it 8 s after issuing.
   */
  private val back = Runnable { ticket = null; redraw() }

  /**
   * Reports busy while a freshly issued ticket is on screen.
   */
  override fun idle() = ticket == null

  override fun render(body: LinearLayout) {
    val d = data ?: return body.addView(ui.note(a.getString(R.string.loading)))
    if (!d.optBoolean("on")) {
      body.addView(ui.hero("x", a.getString(R.string.qu_off), a.getString(R.string.qu_off_sub), Tone.NEUTRAL)); return
    }
    // The issued ticket replaces the board, but only after the queue-off check.
    ticket?.let { (n, wa) ->
      body.addView(ui.hero("check", a.getString(R.string.qu_ticket, n), a.getString(R.string.qu_ticket_done) + ". " +
        a.getString(if (wa) R.string.qu_ticket_wa else R.string.qu_ticket_nowa))); return
    }

    val cur = d.optJSONObject("current")
    // An empty string means nobody is called. For example, ticket 17 called twice gives "17:2".
    val now = cur?.let { "${it.optInt("id")}:${it.optInt("calls")}" } ?: ""
    // Rings only when a previous snapshot exists and the value changes to a non-empty one. The
    // first render is silent, and a repeat ("17:1" to "17:2") rings.
    if (called != null && now.isNotEmpty() && now != called) Alarm.ding(a)
    // This is not reached while a ticket is shown, so a call made then rings once the board
    // returns.
    called = now

    body.addView(ui.text(a.getString(R.string.qu_board), 24f, true, title = true))
    body.addView(ui.text(cur?.optString("number") ?: "—", 64f, true, title = true).apply { gravity = Gravity.CENTER })
    body.addView(ui.note(a.getString(R.string.qu_waiting, d.optInt("waiting")) + " · " +
      a.getString(R.string.qu_minutes, d.optInt("minutes"))))
    body.addView(ui.button(a.getString(R.string.qu_issue), Ui.Kind.PRIMARY, "plus") { issue() })

    val next = ui.button(a.getString(R.string.qu_next), Ui.Kind.SECONDARY) { act("queue_call", JSONObject()) }
    // Repeat and no-show need a ticket id, so with no current ticket only "next" is offered.
    if (cur == null) { body.addView(next); return }
    val id = JSONObject().put("ticket_id", cur.optInt("id"))
    body.addView(ui.buttons(next,
      ui.button(a.getString(R.string.qu_repeat), Ui.Kind.GHOST) { act("queue_repeat", id) },
      ui.button(a.getString(R.string.qu_noshow), Ui.Kind.GHOST) { act("queue_noshow", id) }))
  }

  /** Телефон необязателен: с ним номер талона уходит в WhatsApp. */
  private fun issue() = ui.sheet(a.getString(R.string.qu_issue)) { box, dlg ->
    val phone = ui.input(a.getString(R.string.rv_phone), phone = true)
    box.addView(phone)
    box.addView(ui.button(a.getString(R.string.qu_issue), Ui.Kind.PRIMARY) { dlg.dismiss(); take(phone.text.toString().trim()) })
  }.show()

  /** Талон с сервера; его номер показываем, пока не вернётся табло. */
  private fun take(phone: String) = Repo.get(a).act("queue_issue", JSONObject().put("phone", phone)) { r ->
    val n = r?.optJSONObject("ticket")?.optString("number") ?: return@act
    // The wa flag only reflects that a phone was entered. Removing the old callback makes a second
    // ticket restart the 8 s timer.
    a.runOnUiThread { ticket = n to phone.isNotEmpty(); main.removeCallbacks(back); main.postDelayed(back, 8_000); redraw() }
  }
}
