package asia.systemx.team

import android.content.Intent
import android.net.Uri
import android.widget.LinearLayout
import asia.systemx.core.ui.Tone
import asia.systemx.core.ui.Ui
import org.json.JSONObject

/**
 * Звонки на сегодня: список с прогрессом; тап — набор номера в системной звонилке,
 * по возвращении в приложение (MainActivity.onResume) — вопрос об итоге, итог уходит актом.
 */
object Calls {
  /** Звонок, по которому ждём итог, пока человек в звонилке. */
  var pendingOutcome: JSONObject? = null

  fun render(a: MainActivity, body: LinearLayout) = Screens.load(a, "calls", "/team/device/calls", body) { j ->
    val ui = a.ui
    val calls = j.optJSONArray("calls").objs()
    // return@load ends only this callback, after the empty note.
    if (calls.isEmpty()) { body.addView(ui.note(a.s(R.string.calls_empty))); return@load }
    val done = calls.count { it.optBoolean("done") }
    body.addView(ui.text(a.s(R.string.calls_progress, done, calls.size), 13f, true, ui.pal.muted))
    body.addView(ui.steps(calls.size, done))
    if (done == calls.size) body.addView(ui.hero("check", a.s(R.string.calls_done), a.s(R.string.calls_done_sub)))
    val outcomes = j.optJSONArray("outcomes").objs()
    val card = ui.card().also { ui.divided(it) }
    // сначала те, что ещё надо сделать; сделанные — бледнее, с итогом справа
    calls.sortedBy { it.optBoolean("done") }.forEach { c ->
      val sub = listOf(c.optString("phone"), c.optString("why")).filter { it.isNotEmpty() }.joinToString(" · ")
      if (c.optBoolean("done")) {
        // An outcome id with no matching title shows blank.
        val what = outcomes.firstOrNull { it.optString("id") == c.optString("outcome") }?.optString("title") ?: ""
        card.addView(ui.prow("check", c.optString("name"), sub, what, Tone.NEUTRAL).apply { alpha = 0.72f })
      } else {
        val until = c.optString("until").let { if (it.isEmpty()) "" else a.s(R.string.calls_until, it) }
        card.addView(ui.prow("phout", c.optString("name"), sub, until) { dial(a, c) })
      }
    }
    body.addView(card)
    body.addView(ui.note(a.s(R.string.calls_note)))
  }

  /** Набор номера; нет звонилки — тост, итог не ждём. */
  private fun dial(a: MainActivity, c: JSONObject) {
    // Only digits and '+' are kept: "8 (900) 000-00-00" → "89000000000".
    val i = Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + c.optString("phone").filter { it.isDigit() || it == '+' }))
    // No outcome is awaited here, since pendingOutcome is left unset.
    if (i.resolveActivity(a.packageManager) == null) { a.ui.toast(a.s(R.string.no_dialer)); return }
    // This is set before leaving, so onResume finds it on return.
    pendingOutcome = c
    a.startActivity(i)
  }

  /** Вернулись из звонилки: спросить итог один раз; «не сейчас» — звонок остаётся в списке. */
  fun showOutcome(a: MainActivity) {
    val c = pendingOutcome ?: return
    // It is cleared before the sheet opens, so the question is asked once. "Not now" and
    // dismissing both lose it.
    pendingOutcome = null
    // The outcomes come from the cached calls answer. With nothing cached, only "no call" and "not
    // now" are offered.
    val outcomes = a.repo.cached("calls")?.optJSONArray("outcomes").objs()
    a.ui.sheet(a.s(R.string.outcome_t), c.optString("name")) { box, dialog ->
      fun choice(title: String, id: String) = box.addView(a.ui.button(title, Ui.Kind.SECONDARY) {
        a.repo.act("call_outcome", JSONObject().put("id", c.optString("id")).put("outcome", id))
        dialog.dismiss()
      })
      outcomes.forEach { choice(it.optString("title"), it.optString("id")) }
      // "no_call" is always offered, after the server's outcomes.
      choice(a.s(R.string.outcome_no_call), "no_call")
      box.addView(a.ui.button(a.s(R.string.calls_not_now), Ui.Kind.GHOST) { dialog.dismiss() })
    }.show()
  }
}
