/*
 * Renders the timesheet screen from data loaded under the key "tabel": a shift-status header, a
 * mark button for each method the server enables, and a Monday-to-Sunday card for the current
 * week. Both buttons end in mark. Scanned text first passes through markByCode, which normalizes
 * it with codeOf, rejects unknown prefixes and switches to this screen. mark attaches location
 * when it has one, refuses geo and poster marks without it, posts the mark, and on success reloads
 * the timesheet in the background and re-renders.
 */
package asia.systemx.team

import android.Manifest
import android.widget.LinearLayout
import asia.systemx.core.ui.Tone
import asia.systemx.core.ui.Ui
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import org.json.JSONObject

/**
 * «Табель» — журнал прихода/ухода. Способы отметки:
 *   • QR на стойке точки;
 *   • QR плаката (требует геолокацию);
 *   • геолокация.
 * Здесь — только отметка и неделя.
 */
object Tabel {

    fun render(a: MainActivity, body: LinearLayout) {
        Screens.load(a, "tabel", "/team/device/timesheet", body) { d ->
            val ui = a.ui
            val onShift = d.optBoolean("on_shift")
            body.addView(ui.hero(
                icon = "clock",
                title = if (onShift) a.s(R.string.ts_on, d.optString("since"))
                        else a.s(R.string.ts_off),
                sub = listOf(d.optString("point"),
                    a.s(R.string.ts_schedule, d.optString("schedule")))
                    .filter { it.isNotBlank() }.joinToString(" · "),
                t = if (onShift) Tone.OK else Tone.NEUTRAL,
            ))
            // A missing methods object counts as empty, so every flag reads false and only the
            // no-methods note is shown.
            val methods = d.optJSONObject("methods") ?: JSONObject()
            // Stand and poster QR codes share one scan button; the prefix of the scanned code
            // later decides whether location is required.
            if (methods.optBoolean("stand") || methods.optBoolean("poster")) {
                body.addView(ui.button(
                    if (onShift) a.s(R.string.ts_scan_out) else a.s(R.string.ts_scan_in),
                    Ui.Kind.PRIMARY, "scan",
                ) { a.scanQr(a.s(R.string.ts_scan_prompt)) { markByCode(a, it) } })
            }
            if (methods.optBoolean("geo")) {
                body.addView(ui.button(
                    if (onShift) a.s(R.string.ts_geo_out) else a.s(R.string.ts_geo_in),
                    Ui.Kind.SECONDARY, "pin",
                ) { mark(a, JSONObject().put("method", "geo")) })
            }
            if (!methods.optBoolean("stand") && !methods.optBoolean("poster")
                && !methods.optBoolean("geo")) {
                body.addView(ui.note(a.s(R.string.ts_no_methods)))
            }
            // неделя
            a.section(body, a.s(R.string.ts_week))
            val card = ui.card(); ui.divided(card)
            val days = d.optJSONObject("days") ?: JSONObject()
            // Setting DAY_OF_WEEK to MONDAY moves within the locale's week. In a Sunday-first
            // locale, on Sunday the 10th this gives Monday the 11th, which is after now, so the
            // 7-day rollback yields Monday the 4th.
            val cal = Calendar.getInstance().apply {
                set(Calendar.DAY_OF_WEEK, Calendar.MONDAY)
                if (after(Calendar.getInstance())) add(Calendar.DATE, -7)  // понедельник текущей недели
            }
            // Locale.US keeps the digits ASCII, so the keys match the yyyy-MM-dd day keys in the
            // days object.
            val isoFmt = SimpleDateFormat("yyyy-MM-dd", Locale.US)
            val longFmt = SimpleDateFormat("EE, d MMM", Locale.getDefault())
            repeat(7) {
                val key = isoFmt.format(cal.time)
                val rec = days.optJSONObject(key)
                val flags = rec?.optJSONArray("flags")?.let { arr ->
                    (0 until arr.length()).map { arr.getString(it) }
                } ?: emptyList()
                // A flag such as "late:12" yields "12", which is passed to the late string as
                // minutes.
                val lateMin = flags.firstOrNull { it.startsWith("late:") }
                    ?.removePrefix("late:")
                // optString returns the text "null" for JSON nulls, so that is filtered with empty
                // values. An in time only gives "09:02"; both times give "09:02 – 18:00".
                val right = when {
                    rec == null -> "—"
                    else -> listOfNotNull(rec.optString("in").takeIf { it.isNotEmpty() && it != "null" },
                        rec.optString("out").takeIf { it.isNotEmpty() && it != "null" })
                        .joinToString(" – ")
                }
                // Only one mark is shown: a pending review outranks lateness, which outranks an
                // outside mark.
                val mark = when {
                    "review:pending" in flags -> a.s(R.string.ts_review)
                    lateMin != null -> a.s(R.string.ts_late, lateMin)
                    "outside" in flags -> a.s(R.string.ts_outside)
                    else -> ""
                }
                card.addView(ui.prow(
                    "cal", longFmt.format(cal.time), right, mark,
                    when {
                        // A day with no record stays neutral; any mark turns the row to a warning.
                        rec == null -> Tone.NEUTRAL
                        mark.isNotEmpty() -> Tone.WARN
                        else -> Tone.OK
                    },
                ))
                cal.add(Calendar.DATE, 1)
            }
            body.addView(card)
            body.addView(ui.note(a.s(R.string.ts_note)))
        }
    }

    /** QR-код отметки: «s.<slug>» (точка), «p.<token>» (плакат), «t.…», либо deep-link. */
    fun codeOf(raw: String): String =
        raw.trim().substringAfter("/ts/").substringAfter("/q/")
            .substringBefore("?").substringBefore("#")

    fun markByCode(a: MainActivity, raw: String) {
        val code = codeOf(raw)
        // Only stand, poster and "t." codes are sent; anything else ends with a toast.
        if (!code.startsWith("s.") && !code.startsWith("p.") && !code.startsWith("t.")) {
            a.ui.toast(a.s(R.string.ts_bad_code)); return
        }
        // Switching first makes the re-render after a successful mark land on the timesheet.
        if (a.screen != "tabel") a.go("tabel", clear = true)
        mark(a, JSONObject().put("code", code))
    }

    internal fun mark(a: MainActivity, p: JSONObject) {
        // Geo marks and poster codes require a location fix; stand codes do not.
        val needGeo = p.optString("method") == "geo" ||
            p.optString("code").startsWith("p.")
        val loc = Field.where(a)
        // The permission request does not retry the mark, so the user has to mark again after
        // granting it.
        if (needGeo && loc == null) {
            a.perms.launch(arrayOf(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION))
            a.ui.toast(a.s(R.string.ts_need_geo)); return
        }
        // Location is attached whenever available, even for stand codes. Accuracy is truncated to
        // whole meters.
        if (loc != null) {
            p.put("lat", loc.latitude).put("lon", loc.longitude).put("acc", loc.accuracy.toInt())
            if (Fix.mock(loc)) p.put("mock", true)
        }
        p.put("at", Field.nowIso())
        a.repo.act("timesheet_mark", p, okToast = a.s(R.string.ts_marked)) { res ->
            // после успешной отметки — фоном перечитать табель и перерисовать экран
            if (res != null) {
                // The reload runs off the main thread, and render is posted back to the UI thread.
                a.repo.async {
                    a.repo.load("tabel", "/team/device/timesheet")
                    a.runOnUiThread { a.render() }
                }
            }
        }
    }
}
