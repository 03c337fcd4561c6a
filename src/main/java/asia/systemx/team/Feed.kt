/*
 * Builds the notifications feed screen from a JSON response. render asks Screens.load for the
 * "/team/device/feed" data and adds one card per item, or a note when there are none. card picks a
 * tone and an icon from the item's type and kind, then turns each action string into a button
 * through button. Some buttons only navigate with a.go. Others open a sheet (reply, approve,
 * returnIt, sign) whose submit calls a.repo.act with a payload built by base: the item's ref plus
 * notification_id.
 */
package asia.systemx.team

import android.content.Intent
import android.net.Uri
import android.view.View
import android.widget.LinearLayout
import asia.systemx.core.ui.Tone
import asia.systemx.core.ui.Ui
import org.json.JSONObject

/**
 * The notifications feed: one card per item, with action buttons
 * (reply, approve, return, sign, ...) for the items that offer them.
 */
object Feed {

    /**
     * Maps an item type to an icon name; card falls back to "info" for types missing here, and the
     * kinds missed_call and esign_incoming override it.
     */
    private val ICON = mapOf(
        "inbox" to "msg",
        "task" to "task",
        "doc" to "file",
        "rating" to "star",
        "visit" to "truck",
        "order" to "box",
        "bridge" to "sim",
        "info" to "info",
    )

    fun render(a: MainActivity, body: LinearLayout) {
        Screens.load(a, "feed", "/team/device/feed", body) { data ->
            val items = data.optJSONArray("items").objs()
            // An empty list shows only this note, since the forEach below then adds nothing.
            if (items.isEmpty()) body.addView(a.ui.note(a.s(R.string.feed_empty)))
            items.forEach { body.addView(card(a, it)) }
        }
    }

    fun card(a: MainActivity, it: JSONObject): LinearLayout {
        val ui = a.ui
        val type = it.optString("type")
        val kind = it.optString("kind")
        // Type is checked before kind, so a "rating" or "doc" item with kind missed_call stays
        // DOWN or INFO rather than WARN; type "task" with kind "missed_call" gives WARN, and plain
        // type "task" gives OK.
        val tone = when {
            type == "rating" -> Tone.DOWN
            type == "doc" -> Tone.INFO
            type == "bridge" || kind == "missed_call" -> Tone.WARN
            else -> Tone.OK
        }
        val card = ui.card()
        // Kind wins over type here: kind "missed_call" gives "phx" even when type is "inbox", and
        // an unknown type such as "foo" gives "info".
        val icon = when {
            kind == "missed_call" -> "phx"
            kind == "esign_incoming" -> "sign"
            else -> ICON[type] ?: "info"
        }
        // "HH:mm" out of an ISO timestamp, empty when it is too short
        val time = it.optString("at").let { at ->
            runCatching { at.substring(11, 16) }.getOrDefault("")
        }
        card.addView(ui.prow(icon, it.optString("title"), it.optString("body"), time, tone))

        // A missing ref becomes an empty object, so base always has something to copy.
        val ref = it.optJSONObject("ref") ?: JSONObject()
        // A missing actions array yields an empty list, so no button row is added to the card.
        val acts = it.optJSONArray("actions")
            ?.let { arr -> (0 until arr.length()).map { i -> arr.getString(i) } }
            .orEmpty()
        if (acts.isNotEmpty()) {
            val row = ui.column(14, 0).apply {
                setPadding(ui.dp(14), 0, ui.dp(14), ui.dp(12))
            }
            // Unknown action names map to null and are dropped; if every one is unknown, the
            // padded row is still added but holds no buttons.
            val btns = acts.mapNotNull { act -> button(a, act, it, ref) }
            if (btns.isNotEmpty()) row.addView(ui.buttons(*btns.toTypedArray()))
            card.addView(row)
        }
        // Read items stay clickable but are dimmed to 72% opacity.
        if (it.optBoolean("read")) card.alpha = 0.72f
        return card
    }

    /**
     * Copies ref by parsing its JSON text into a new object, so later put calls change only this
     * payload and not the ref shared by all of the card's buttons; notification_id is the item's
     * id, or 0 when it is missing.
     */
    private fun base(n: JSONObject, ref: JSONObject): JSONObject =
        JSONObject(ref.toString()).put("notification_id", n.optInt("id"))

    /**
     * Returns null for any act not listed here, and card drops it. "take", "open" and "call"
     * navigate with clear = true and send nothing, while the others open a sheet.
     */
    private fun button(a: MainActivity, act: String, n: JSONObject, ref: JSONObject): View? =
        when (act) {
            "accept" -> a.ui.button(a.s(R.string.a_accept), Ui.Kind.PRIMARY, "check") {
                a.repo.act("accept", base(n, ref), okToast = a.s(R.string.toast_accepted))
            }
            "take" -> a.ui.button(a.s(R.string.a_open), Ui.Kind.PRIMARY) {
                a.go("point", clear = true)
            }
            "open" -> a.ui.button(a.s(R.string.a_open), Ui.Kind.PRIMARY) {
                a.go("field", clear = true)
            }
            "reply" -> a.ui.button(a.s(R.string.a_reply), Ui.Kind.PRIMARY, "msg") {
                reply(a, n, ref)
            }
            "approve" -> a.ui.button(a.s(R.string.a_approve), Ui.Kind.PRIMARY, "check") {
                approve(a, n, ref)
            }
            "return" -> a.ui.button(a.s(R.string.a_return), Ui.Kind.SECONDARY) {
                returnIt(a, n, ref)
            }
            "sign" -> a.ui.button(a.s(R.string.a_sign), Ui.Kind.PRIMARY, "sign") {
                sign(a, n, ref)
            }
            "call" -> a.ui.button(a.s(R.string.a_call), Ui.Kind.SECONDARY, "phone") {
                a.go("calls", clear = true)
            }
            else -> null
        }

    private fun reply(a: MainActivity, n: JSONObject, ref: JSONObject) {
        val ui = a.ui
        ui.sheet(a.s(R.string.reply_t), n.optString("title")) { box, dialog ->
            val templates = ui.flow()
            val text = ui.input(a.s(R.string.reply_hint), multi = true)
            // Tapping a template chip replaces the whole input text with that template rather than
            // appending to it.
            listOf(R.string.tpl_1, R.string.tpl_2, R.string.tpl_3).forEach { id ->
                templates.addView(ui.chip(a.s(id), false) {
                    text.setText(a.s(id))
                })
            }
            box.addView(templates)
            box.addView(text)
            val err = ui.error("").apply { visibility = View.GONE }
            box.addView(err)
            box.addView(ui.text(a.s(R.string.reply_rules), 12f, false, ui.pal.muted))
            box.addView(ui.button(a.s(R.string.send), Ui.Kind.PRIMARY, "send") {
                // The trimmed text must be non-empty: input such as "   " reveals the hidden error
                // line, and the sheet stays open.
                val v = text.text.toString().trim()
                if (v.isEmpty()) {
                    err.text = a.s(R.string.reply_empty)
                    err.visibility = View.VISIBLE
                    return@button
                }
                a.repo.act("reply", base(n, ref).put("text", v), okToast = a.s(R.string.toast_sent))
                dialog.dismiss()
            })
        }.show()
    }

    private fun approve(a: MainActivity, n: JSONObject, ref: JSONObject) {
        val ui = a.ui
        // The sheet subtitle is the item's body, or its title when the body is empty.
        ui.sheet(a.s(R.string.approve_t), n.optString("body").ifEmpty { n.optString("title") }) { box, dialog ->
            val note = ui.input(a.s(R.string.comment_opt), multi = true)
            box.addView(note)
            box.addView(ui.button(a.s(R.string.a_approve), Ui.Kind.PRIMARY, "check") {
                // The comment is sent even when blank, as an empty string; task_review items also
                // carry review=true.
                val body = base(n, ref).put("comment", note.text.toString().trim())
                if (n.optString("kind") == "task_review") body.put("review", true)
                a.repo.act("approve", body, okToast = a.s(R.string.toast_approved))
                dialog.dismiss()
            })
        }.show()
    }

    private fun returnIt(a: MainActivity, n: JSONObject, ref: JSONObject) {
        val ui = a.ui
        ui.sheet(a.s(R.string.return_t), a.s(R.string.return_sub)) { box, dialog ->
            val note = ui.input(a.s(R.string.return_hint), multi = true)
            box.addView(note)
            val err = ui.error("").apply { visibility = View.GONE }
            box.addView(err)
            box.addView(ui.button(a.s(R.string.a_return), Ui.Kind.DANGER) {
                val v = note.text.toString().trim()
                // Unlike approve, a return is refused unless the trimmed comment is non-blank.
                if (v.isEmpty()) {
                    err.text = a.s(R.string.return_empty)
                    err.visibility = View.VISIBLE
                    return@button
                }
                a.repo.act("return", base(n, ref).put("comment", v), okToast = a.s(R.string.toast_returned))
                dialog.dismiss()
            })
        }.show()
    }

    private fun sign(a: MainActivity, n: JSONObject, ref: JSONObject) {
        val ui = a.ui
        ui.sheet(a.s(R.string.sign_t), n.optString("body").ifEmpty { n.optString("title") }) { box, dialog ->
            box.addView(ui.note(a.s(R.string.sign_note)))
            box.addView(ui.button(a.s(R.string.open_egov), Ui.Kind.PRIMARY, "sign") {
                // startActivity is posted through runOnUiThread, so it runs on the UI thread
                // whatever thread delivers the callback; a null response or an empty egov_link
                // opens nothing.
                a.repo.act("sign", base(n, ref)) { data ->
                    val link = data?.optString("egov_link").orEmpty()
                    if (link.isNotEmpty()) a.runOnUiThread {
                        try {
                            // If no app can handle the link, the error is caught here (any
                            // Throwable) and the no_egov toast is shown instead.
                            a.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(link)))
                        } catch (e: Throwable) {
                            a.ui.toast(a.s(R.string.no_egov))
                        }
                    }
                }
                // Dismissal runs as soon as act returns, not from the callback that delivers the
                // link.
                dialog.dismiss()
            })
        }.show()
    }
}
