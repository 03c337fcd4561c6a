/*
 * Collects a one-to-five mood vote and, for low scores, optional reasons and a phone number, then
 * submits it through act() and shows a thank-you panel with a QR code to a public review page. The
 * vote state lives in score, reasons, sent and phone, and every interaction re-arms a timer that
 * clears it and returns to the scale. idle() is true only while no score is chosen, so periodic
 * data reloads redraw the scale but never interrupt a vote in progress.
 */
package asia.systemx.team

import android.graphics.Bitmap
import android.text.Editable
import android.text.TextWatcher
import android.view.Gravity
import android.widget.ImageView
import android.widget.LinearLayout
import asia.systemx.core.ui.Ui
import com.google.zxing.BarcodeFormat
import com.journeyapps.barcodescanner.BarcodeEncoder
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

/** Экран отзывов: шкала настроений → причина/контакт → QR на публичные отзывы.
 *  idle() пока score==0: авто-перерисовка только на начальной шкале. */
class ReviewScreen(a: StandActivity, ui: Ui, redraw: () -> Unit) : RoleScreen(a, ui, redraw) {
    override val key = "reviews"
    override val path = "/team/device/reviews"
    override val every = 5 * 60_000L

    /**
     * Zero means no vote yet; otherwise it holds the tapped button index plus one, so it ranges
     * from 1 to 5.
     */
    private var score = 0
    /**
     * Set only when a vote is sent and kept across resets, so the cooldown spans consecutive
     * visitors.
     */
    private var lastVote = 0L
    /**
     * Insertion-ordered set, so the reasons array is sent in the order they were tapped.
     */
    private val reasons = linkedSetOf<String>()
    private var sent = false
    private var phone = ""

    override fun idle() = score == 0

    /**
     * Runs on the main handler, so stop(), which clears all of that handler's callbacks, also
     * cancels a pending reset.
     */
    private val reset = Runnable { score = 0; reasons.clear(); sent = false; phone = ""; redraw() }
    /**
     * Removing first leaves only one pending reset. With no reset_s in the data, the delay is 20 ×
     * 1000 = 20000 ms after the last interaction.
     */
    private fun arm() { main.removeCallbacks(reset); main.postDelayed(reset, (data?.optInt("reset_s", 20) ?: 20) * 1000L) }

    override fun render(body: LinearLayout) {
        val d = data ?: JSONObject()
        if (score == 0) {
            body.addView(ui.text(a.getString(R.string.rv_q), 30f, true, title = true).apply { gravity = Gravity.CENTER })
            val row = ui.row(12).apply { gravity = Gravity.CENTER }
            listOf("😠", "🙁", "😐", "🙂", "😍").forEachIndexed { i, e ->
                row.addView(ui.button(e, Ui.Kind.SECONDARY) {
                    // lastVote starts at 0, so the first tap always passes. With the default gap_s
                    // of 15, a tap 10 s after a sent vote only shows the wait toast.
                    if (System.currentTimeMillis() - lastVote < d.optInt("gap_s", 15) * 1000) {
                        ui.toast(a.getString(R.string.rv_wait))
                        return@button
                    }
                    score = i + 1
                    // Scores 4 and 5 are submitted at once and go straight to the thank-you panel.
                    // Scores 1 to 3 open the reasons form first.
                    if (score >= 4) send()
                    arm(); redraw()
                }.apply { contentDescription = a.getString(R.string.rv_score, i + 1) })
            }
            body.addView(row)
            return
        }
        when {
            score <= 3 && !sent -> {
                body.addView(ui.text(a.getString(R.string.rv_why), 24f, true, title = true))
                val chips = ui.flow()
                d.optJSONArray("reasons")?.let { arr ->
                    for (i in 0 until arr.length()) {
                        val r = arr.optString(i)
                        // add() returns false when the reason is already selected, so a second tap
                        // removes it.
                        chips.addView(ui.chip(r, r in reasons) { if (!reasons.add(r)) reasons.remove(r); arm(); redraw() })
                    }
                }
                body.addView(chips)
                body.addView(ui.input(a.getString(R.string.rv_phone), phone = true).apply {
                    setText(phone)
                    addTextChangedListener(object : TextWatcher {
                        // Updates state without calling redraw, so the field keeps its focus and
                        // cursor while typing.
                        override fun afterTextChanged(s: Editable?) { phone = s?.toString() ?: ""; arm() }
                        override fun beforeTextChanged(s: CharSequence?, st: Int, c: Int, af: Int) {}
                        override fun onTextChanged(s: CharSequence?, st: Int, b: Int, c: Int) {}
                    })
                })
                body.addView(ui.button(a.getString(R.string.rv_send), Ui.Kind.PRIMARY) { send(); redraw() })
            }
            else -> body.addView(ui.hero("star", a.getString(R.string.rv_thanks),
                a.getString(if (score >= 4) R.string.rv_thanks_good else R.string.rv_thanks_bad)))
        }
        qr(body, d)
    }

    private fun qr(body: LinearLayout, d: JSONObject) {
        val links = d.optJSONObject("links") ?: return
        // The 2gis link wins. The yandex link is used only when 2gis is missing or empty.
        val url = links.optString("2gis").ifEmpty { links.optString("yandex") }
        if (url.isEmpty()) return
        body.addView(ui.text(a.getString(R.string.rv_public), 15f, true).apply { gravity = Gravity.CENTER })
        // For example, a 360 dp screen gives 296, which is capped at 280, and a 200 dp screen
        // gives 136, which is raised to 160.
        var wdp = minOf(a.resources.configuration.screenWidthDp - 64, 280)
        if (wdp < 160) wdp = 160
        val px = 500
        // Encoding is done at a fixed 500 px and scaled by the view. If encoding fails, the image
        // stays empty.
        val bmp = runCatching { BarcodeEncoder().encodeBitmap(url, BarcodeFormat.QR_CODE, px, px) }.getOrNull()
        body.addView(ImageView(a).apply {
            setImageBitmap(bmp); adjustViewBounds = true
            contentDescription = a.getString(R.string.rv_public)
            tag = "review-qr"
            layoutParams = ui.lp(ui.dp(wdp), ui.dp(wdp), top = 8).apply { gravity = Gravity.CENTER_HORIZONTAL }
        })
    }

    private fun send() {
        // Guards against a second submission until the reset clears sent.
        if (sent) return
        sent = true
        lastVote = System.currentTimeMillis()
        // Each submission gets a new 32-character hex client_id. After the action completes, act()
        // reloads the data and redraws.
        act("review_vote", JSONObject().put("score", score).put("reasons", JSONArray(reasons.toList())).put("phone", phone).put("client_id", UUID.randomUUID().toString().replace("-", "")))
        arm()
    }
}
