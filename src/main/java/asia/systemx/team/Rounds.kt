package asia.systemx.team

import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.LinearLayout
import asia.systemx.core.ui.Tone
import asia.systemx.core.ui.Ui
import java.util.UUID
import org.json.JSONObject

/** Patrol rounds for the WORKER — see the routes, confirm a checkpoint by scanning its QR/NFC tag. */
object Rounds {

    fun render(a: MainActivity, body: LinearLayout) {
        Screens.load(a, "rounds", "/team/device/rounds", body) { d ->
            val ui = a.ui
            val routes = d.optJSONArray("routes").objs()
            if (routes.isEmpty()) {
                body.addView(ui.hero("check", a.s(R.string.rd_none), a.s(R.string.rd_none_sub))); return@load
            }
            // scan a checkpoint QR code; the part after the last "/" is the checkpoint code
            body.addView(ui.button(a.s(R.string.rd_scan), Ui.Kind.PRIMARY, "scan") {
                a.scanQr(a.s(R.string.rd_scan)) { code -> point(a, JSONObject().put("code", code.substringAfterLast("/"))) }
            })
            // hint about confirming a checkpoint by tapping its NFC tag
            body.addView(ui.note(a.s(R.string.rd_nfc)))
            for (r in routes) {
                // Only the part of the slot after its first space is shown; a slot with no space
                // is shown whole.
                a.section(body, "${r.optString("name")} · ${r.optString("slot").substringAfter(" ")}")
                val card = ui.card(); ui.divided(card)
                val tags = r.optJSONArray("tags").objs()
                for (tg in tags) {
                    card.addView(ui.prow(if (tg.optBoolean("done")) "check" else "pin",
                        tg.optString("name"), if (tg.optBoolean("nfc")) "NFC" else "QR",
                        a.s(if (tg.optBoolean("done")) R.string.rd_done else R.string.rd_todo),
                        if (tg.optBoolean("done")) Tone.OK else Tone.NEUTRAL))
                }
                body.addView(card)
            }
        }
    }

    /** A tag tapped to this device's NFC reader; its UID is sent as the checkpoint reference. */
    fun nfc(a: MainActivity, uid: String) =
        point(a, JSONObject().put("nfc_uid", uid))

    /** Confirm a checkpoint. [base] carries either {"code":…} (scan) or {"nfc_uid":…} (tap),
     *  plus the optional checklist answers, the location fix and a client id. */
    private fun point(a: MainActivity, base: JSONObject) {
        val ui = a.ui
        // match the scan to a known checkpoint so we can show its name and (if designed) its checklist
        val tags = mutableListOf<JSONObject>()
        for (r in a.repo.cached("rounds")?.optJSONArray("routes").objs()) tags += r.optJSONArray("tags").objs()
        // The scanned code is split on "." and its third part, read as an integer, is compared
        // with each cached tag id; a code with fewer than three parts or a non-numeric third part
        // matches nothing, so no checklist is asked and the point is sent as scanned.
        val matched = tags.firstOrNull { base.optString("code").split(".").getOrNull(2)?.toIntOrNull() == it.optInt("id") }
        val checklist = matched?.optJSONArray("checklist").objs()
        val values = JSONObject()
        // record the checkpoint together with the current location fix and a client id, then reload the rounds
        fun finish() = Fix.current(a) { fix ->
            val p = JSONObject(base.toString()).put("values", values).put("at", Field.nowIso())
                .put("client_id", UUID.randomUUID().toString().replace("-", ""))
            // The fix is attached even when Fix.good rejects it; the third argument marks it as
            // such instead of dropping it.
            Fix.put(p, fix, !Fix.good(fix))
            a.repo.act("round_check", p, okToast = a.s(R.string.rd_ok)) {
                // The reload runs off the UI thread and only the re-render is posted back, since
                // a.render touches views.
                a.repo.async { a.repo.load("rounds", "/team/device/rounds"); a.runOnUiThread { a.render() } }
            }
        }

        // Without a checklist the point is sent at once, with an empty values object.
        if (checklist.isEmpty()) { finish(); return }
        // the checkpoint has checklist items — ask for them in a sheet, then attach the answers and send
        val title = matched?.optString("name") ?: a.s(R.string.rd_point)
        ui.sheet(title, a.s(R.string.rd_fill)) { box, d ->
            for (item in checklist) {
                when (item.optString("kind")) {
                    "number" -> {
                        // The range hint shows only when min or max exists; a missing bound shows
                        // blank, e.g. "Temp ( … 40)".
                        val lo = if (item.has("min") || item.has("max")) " (${item.optString("min","")} … ${item.optString("max","")})" else ""
                        ui.input("${item.optString("label")}$lo").apply {
                            inputType = android.text.InputType.TYPE_CLASS_NUMBER or android.text.InputType.TYPE_NUMBER_FLAG_DECIMAL or android.text.InputType.TYPE_NUMBER_FLAG_SIGNED
                            addTextChangedListener(object : TextWatcher {
                                // Every edit overwrites the answer under its key, so the last text
                                // typed wins; an emptied field stores an empty string rather than
                                // removing the key.
                                override fun afterTextChanged(s: Editable?) { values.put(item.optString("key"), s?.toString() ?: "") }
                                override fun beforeTextChanged(s: CharSequence?, st: Int, c: Int, af: Int) {}
                                override fun onTextChanged(s: CharSequence?, st: Int, b: Int, c: Int) {}
                            })
                        }.also { box.addView(it) }
                    }
                    "check" -> {
                        lateinit var chip: View
                        chip = ui.chip(item.optString("label"), false) {
                            // The chip toggles from the stored value, which reads as false until
                            // first tapped, so the first tap records true.
                            val on = !values.optBoolean(item.optString("key")); values.put(item.optString("key"), on)
                            chip.alpha = if (on) 1f else 0.55f
                        }
                        chip.alpha = 0.55f
                        box.addView(chip)
                    }
                    else -> ui.input(item.optString("label"), multi = true).apply {
                        addTextChangedListener(object : TextWatcher {
                            override fun afterTextChanged(s: Editable?) { values.put(item.optString("key"), s?.toString() ?: "") }
                            override fun beforeTextChanged(s: CharSequence?, st: Int, c: Int, af: Int) {}
                            override fun onTextChanged(s: CharSequence?, st: Int, b: Int, c: Int) {}
                        })
                    }.also { box.addView(it) }
                }
            }
            // The sheet is dismissed before sending; unanswered items are simply absent from
            // values.
            box.addView(ui.button(a.s(R.string.rd_save), Ui.Kind.PRIMARY, "check") { d.dismiss(); finish() })
        }.show()
    }
}
