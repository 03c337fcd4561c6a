/*
 * Builds the team app's profile screen and modules screen into a LinearLayout that the caller
 * supplies, using MainActivity's ui helpers, repo, role and SharedPreferences. render reads the
 * cached profile and role once per pass and stacks the cards top to bottom. Each tap either writes
 * a preference and calls a.render() to rebuild the screen, or starts a call in repo.async. The
 * async calls return to the UI thread through runOnUiThread before they touch any view. modules
 * loads "/team/device/me" through Screens.load and splits MODS by the response's "available" flags
 * into a connected card and an offered card.
 */
package asia.systemx.team

import android.text.InputType
import android.widget.LinearLayout
import androidx.appcompat.app.AppCompatDelegate
import androidx.core.os.LocaleListCompat
import asia.systemx.core.device.Crash
import asia.systemx.core.device.Exits
import asia.systemx.core.device.Scrub
import asia.systemx.core.net.Session
import asia.systemx.core.ui.Tile
import asia.systemx.core.ui.Tone
import asia.systemx.core.ui.Ui
import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject

/**
 * Holds no mutable state, only the two lookup tables, so every function takes the activity and
 * reads all it needs from there.
 */
object Profile {

    /** Optional modules: the key, its icon and its title. */
    internal val MODS = listOf(
        Triple("calls", "phout", R.string.m_calls),
        Triple("timesheet", "clock", R.string.m_timesheet),
        Triple("field", "truck", R.string.m_field),
        Triple("point", "store", R.string.m_point),
    )
    /** The hint line for each module key. */
    internal val HINTS = mapOf(
        "calls" to R.string.m_calls_h,
        "timesheet" to R.string.m_timesheet_h,
        "field" to R.string.m_field_h,
        "point" to R.string.m_point_h,
    )

    /** Modules — what is always on, what this workspace has, and the rest:
     *  the boss connects them in the Cabinet, staff ask for them.
     */
    fun modules(a: MainActivity, body: LinearLayout) = Screens.load(a, "me", "/team/device/me", body) { j ->
        with(a.ui) {
            // The role is matched against the exact string "boss". It picks each offered row's
            // label and tap action and also the closing note.
            val boss = a.repo.role() == "boss"
            // A missing "available" object acts as empty, and optBoolean gives false for an absent
            // key, so every module then counts as off and lands in the second card.
            val an = j.optJSONObject("available") ?: JSONObject()
            body.addView(text(a.s(R.string.m_sub), 13f, false, pal.muted))

            // what is always here — every workspace has it
            a.section(body, a.s(R.string.m_here))
            // Two fixed rows, feed and voice, come first, then every MODS entry whose flag is
            // true.
            val core = card().also { divided(it) }
            core.addView(prow("bell", a.s(R.string.m_feed), a.s(R.string.m_free), a.s(R.string.on), Tone.OK))
            core.addView(prow("mic", a.s(R.string.m_voice), a.s(R.string.m_free), a.s(R.string.on), Tone.OK))
            // HINTS.getValue throws if a MODS key has no hint, so a new module needs an entry in
            // both tables.
            MODS.filter { an.optBoolean(it.first) }.forEach { (id, ico, name) ->
                core.addView(prow(ico, a.s(name), a.s(HINTS.getValue(id)), a.s(R.string.on), Tone.OK))
            }
            body.addView(core)

            // This is the exact complement of the filter above, so each module shows once. For
            // example, {"calls":true} puts calls in the core card and timesheet, field and point
            // here. The section and card are skipped when all four are on.
            MODS.filter { !an.optBoolean(it.first) }.let { rest ->
            if (rest.isNotEmpty()) {
                a.section(body, a.s(R.string.m_more))
                val c = card().also { divided(it) }
                rest.forEach { (id, ico, name) ->
                    c.addView(prow(ico, a.s(name), a.s(HINTS.getValue(id)),
                        a.s(if (boss) R.string.m_connect else R.string.m_ask), Tone.NEUTRAL) {
                        // The boss goes to the cabinet's billing page. Anyone else posts a
                        // request_module action that carries the module key.
                        if (boss) a.openCabinet("settings/billing")
                        // staff do not connect modules — they send a request instead
                        else a.repo.act("request_module", JSONObject().put("module", id), okToast = a.s(R.string.m_asked))
                    })
                }
                body.addView(c)
            }}

            body.addView(note(a.s(if (boss) R.string.m_note_boss else R.string.m_note_staff)))
        }
    }

    /** Profile — the header, then settings and notifications. A point (a workplace, not a person)
     *  skips the cabinet, the personal records and quiet hours. */
    fun render(a: MainActivity, body: LinearLayout) = with(a.ui) {
        val me = a.repo.profile(); val point = a.repo.role() == "point"
        val prefs = Session.prefs(a)
        // For a point, the name comes from point.name and falls back to the p_device string when
        // it is empty. For others it is user.name, or empty.
        val name = if (point) me.optJSONObject("point")?.optString("name").orEmpty()
                       .ifEmpty { a.s(R.string.p_device) }
                   else me.optJSONObject("user")?.optString("name").orEmpty()
        // Any role other than boss, point or courier, including an empty one, shows the manager
        // label.
        val role = when (a.repo.role()) {
            "boss" -> a.s(R.string.r_boss); "point" -> a.s(R.string.r_point)
            "courier" -> a.s(R.string.r_courier); else -> a.s(R.string.r_manager)
        }
        // Empty parts are dropped before the middle-dot join, so a missing org gives just the role
        // label, e.g. "Boss" instead of "Boss · Org".
        body.addView(card().also { it.addView(prow(if (point) "tablet" else "user", name,
            listOf(role, me.optString("org")).filter { s -> s.isNotEmpty() }.joinToString(" \u00b7 "))) })

        // My cabinet — where the employee stands today (shift) and this month (hours, days, late).
        // Shown from the cache and refreshed in the background.
        if (!point) {
            // Cache first: what is cached now is drawn at once while a fresh load runs in the
            // background. With no cache, this section is absent from this pass.
            val key = "me_cabinet"; val cached = a.repo.cached(key)
            // The JSON text is compared, and the screen is rebuilt only when the loaded object
            // differs from what was drawn.
            a.repo.async { a.repo.load(key, "/team/device/me/cabinet")?.let { got ->
                if (got.toString() != cached?.toString()) a.runOnUiThread {
                    // This check keeps a late response from redrawing after the user has moved to
                    // another screen.
                    if (a.screen == "prof") a.render() } } }
            cached?.let { j ->
                a.section(body, a.s(R.string.mc_title))
                val mo = j.optJSONObject("month") ?: JSONObject()
                val sh = j.optJSONObject("shift") ?: JSONObject()
                val on = sh.optBoolean("on_shift")
                val shiftTxt = if (on) a.s(R.string.ts_on, sh.optString("since"))
                               else a.s(R.string.ts_off)
                val h = mo.optDouble("hours", 0.0)
                // Whole numbers drop the decimals and others keep one, in the default locale's
                // format: 8.0 gives "8" and 7.5 gives "7.5". NaN is shown as "0".
                val hours = if (h.isNaN()) "0" else if (h % 1.0 == 0.0) h.toLong().toString()
                            else "%.1f".format(h)
                body.addView(tiles(listOf(
                    Tile("clock", a.s(R.string.mc_shift), shiftTxt, j.optString("schedule"),
                        if (on) Tone.OK else Tone.NEUTRAL) { a.go("tabel") },
                    Tile("cal", a.s(R.string.mc_month), a.s(R.string.mc_hours, hours),
                        a.s(R.string.mc_days_late, mo.optInt("days"), mo.optInt("late"))),
                )))
                val portal = j.optString("portal")
                // optString returns the text "null" for a JSON null, so both that and empty hide
                // the button.
                if (portal.isNotEmpty() && portal != "null") {
                    val n = j.optInt("docs_to_sign")
                    // the documents portal, with the count still to sign when there is one
                    body.addView(button(if (n > 0) a.s(R.string.mc_docs_n, n) else a.s(R.string.mc_docs),
                        Ui.Kind.SECONDARY, "file") { a.openUrl(portal) })
                }
            }

            // the little you yourself keep: your clock-out PIN, your signed consents
            a.section(body, a.s(R.string.pf_tabel))
            val c = card().also { divided(it) }
            c.addView(prow("lock", a.s(R.string.pf_pin), a.s(R.string.pf_pin_sub)) { pinSheet(a) })
            c.addView(prow("shield", a.s(R.string.pf_consents), a.s(R.string.pf_consents_sub)) { consents(a) })
            // rounds open from here too
            c.addView(prow("pin", a.s(R.string.t_rounds), a.s(R.string.rd_nfc)) { a.go("rounds") })
            // staff ask for modules there; the boss has them in the nav
            if (a.repo.role() != "boss") c.addView(prow("grid", a.s(R.string.t_mods), a.s(R.string.m_sub)) { a.go("mods") })
            body.addView(c)
        }

        a.section(body, a.s(R.string.pf_theme))
        // The local preference wins, then the theme stored in the profile, then "system".
        val cur = prefs.getString("theme", null) ?: me.optString("theme", "system")
        body.addView(flow().also { f -> listOf("airy" to R.string.th_airy, "cockpit" to R.string.th_cockpit,
            "warm" to R.string.th_warm, "system" to R.string.th_system).forEach { (key, lbl) ->
            f.addView(chip(a.s(lbl), key == cur) {
                // The key is stored first because applyTheme and render below read it back from
                // prefs.
                prefs.edit().putString("theme", key).apply()
                // Only non-point devices send the theme to the server. The call's result is not
                // awaited or checked.
                if (!point) a.repo.async { a.repo.api.call("PUT", "/team/device/prefs", JSONObject().put("theme", key)) }
                toast(a.s(if (key == "system") R.string.th_system_toast else R.string.th_saved))
                // The theme is applied before the rebuild so the new views pick up the new
                // palette, and the home widget is refreshed as well.
                a.applyTheme(); a.render(); TodayWidget.refresh(a)
            })
        } })

        a.section(body, a.s(R.string.pf_size))
        // Unlike the theme, the text size stays local. It falls back to the profile value, then
        // "s".
        val sz = prefs.getString("text_size", null) ?: me.optString("text_size", "s")
        body.addView(flow().also { f -> listOf("s" to R.string.sz_s, "m" to R.string.sz_m,
            "l" to R.string.sz_l).forEach { (key, lbl) ->
            f.addView(chip(a.s(lbl), key == sz) {
                prefs.edit().putString("text_size", key).apply(); a.applyTheme(); a.render()
            })
        } })

        // notifications — toggled here, kept in prefs. Orders cannot be silenced.
        a.section(body, a.s(R.string.pf_notify))
        val n = card().also { divided(it) }
        // A point gets the order and printer toggles. Others get four toggles, plus the bridge
        // toggle for the boss only; listOfNotNull drops the null slot for other roles.
        val toggles = if (point) listOf(
            Triple("n_order", R.string.n_order, R.string.n_order_h),
            Triple("n_printer", R.string.n_printer, R.string.n_printer_h))
        else listOfNotNull(
            Triple("n_inbox", R.string.n_inbox, R.string.n_inbox_h),
            Triple("n_tasks", R.string.n_tasks, R.string.n_tasks_h),
            Triple("n_docs", R.string.n_docs, R.string.n_docs_h),
            Triple("n_rates", R.string.n_rates, R.string.n_rates_h),
            if (a.repo.role() == "boss") Triple("n_bridge", R.string.n_bridge, R.string.n_bridge_h) else null)
        toggles.forEach { (key, ttl, hint) ->
            val forced = key == "n_order"
            // A toggle that was never written counts as on. n_order is shown on whatever the
            // stored value says.
            val on = forced || prefs.getBoolean(key, true)
            n.addView(prow("bell", a.s(ttl), a.s(hint), a.s(if (on) R.string.on else R.string.off),
                if (on) Tone.OK else Tone.NEUTRAL) {
                // A forced toggle only shows a toast. Any other toggle stores the opposite of what
                // is shown, then re-renders so the label and tone follow.
                if (forced) toast(a.s(R.string.n_order_locked))
                else { prefs.edit().putBoolean(key, !on).apply(); a.render() }
            })
        }
        body.addView(n)

        // quiet hours — staff only
        if (!point) {
            // Quiet hours count as on until the user turns them off.
            val qt = prefs.getBoolean("quiet_on", true)
            body.addView(card().also { divided(it); it.addView(prow("clock", a.s(R.string.pf_quiet),
                a.s(R.string.pf_quiet_h), a.s(if (qt) R.string.on else R.string.off),
                if (qt) Tone.OK else Tone.NEUTRAL) { prefs.edit().putBoolean("quiet_on", !qt).apply(); a.render() }) })
        }

        // update: only when a newer version is known
        val uv = prefs.getString("upd_version", "").orEmpty()
        // The update card appears only while upd_version is non-empty, and the upd_must flag swaps
        // the hint for the mandatory wording.
        if (uv.isNotEmpty()) body.addView(card().also { it.addView(prow("dl",
            a.s(R.string.pf_update, uv),
            a.s(if (prefs.getBoolean("upd_must", false)) R.string.pf_update_must else R.string.pf_update_h),
            "", Tone.WARN) {
            // An empty upd_url falls back to the fixed download page.
            a.openUrl(prefs.getString("upd_url", "").orEmpty().ifEmpty { "https://acme.example/apps/" })
        }) })

        body.addView(card().also { divided(it)
            // This opens the cabinet at its default page, unlike the billing page used from the
            // modules screen.
            it.addView(prow("eye", a.s(R.string.pf_cabinet), a.s(R.string.pf_cabinet_h)) { a.openCabinet() })
            it.addView(prow("bug", a.s(R.string.pf_problem), a.s(R.string.pf_problem_h)) { problem(a) })
            // a point unpairs instead of logging out
            it.addView(prow("x", a.s(if (point) R.string.pf_unpair else R.string.pf_logout),
                a.s(R.string.pf_logout_h), "", Tone.DOWN) { logout(a) })
        })

        // language switch at the bottom: toggles between Russian and Kazakh
        val kk = Locale.getDefault().language == "kk"
        // The label names the other language, so it reads as the switch target. The version text
        // matches the app_version sent with problem reports.
        body.addView(text("Acme 2.0.0 \u00b7 ${a.s(if (kk) R.string.lang_ru else R.string.lang_kk)}",
            12f, false, pal.primaryInk).also { it.setPadding(0, dp(14), 0, 0)
            // This applies the app-wide locale through AppCompat, so nothing is written to prefs
            // here.
            it.setOnClickListener { AppCompatDelegate.setApplicationLocales(
                LocaleListCompat.forLanguageTags(if (kk) "ru" else "kk")) } })
    }

    /** Report a problem. The recent error log, scrubbed line by line, goes with it. */
    private fun problem(a: MainActivity) {
        // Pending crash lines, or none when null, come before recent exit records. Each line is
        // scrubbed, and take(200) keeps the first 200, so crash lines are kept first.
        val log = ((Crash.pending(a) ?: emptyList()) + Exits.recent(a)).map { Scrub.line(it) }.take(200)
        a.repo.async {
            a.repo.api.call("POST", "/team/device/problem",
                JSONObject().put("kind", "problem").put("log", JSONArray(log)).put("app_version", "2.0.0"))
            // This is reached only if the call returns without throwing.
            a.runOnUiThread { a.ui.toast(a.s(R.string.pf_problem_sent)) }
        }
    }

    /**
     * Asks for confirmation in a sheet before logging out or unpairing.
     */
    private fun logout(a: MainActivity) {
        a.ui.sheet(a.s(R.string.pf_logout_t), a.s(R.string.pf_logout_sub)) { box, dlg ->
            box.addView(a.ui.button(a.s(R.string.pf_logout_go), Ui.Kind.DANGER) {
                // The sheet is closed before the background work starts.
                dlg.dismiss()
                // tell the server first, whatever it answers, then wipe locally
                a.repo.async { runCatching { a.repo.api.call("POST", "/team/device/logout") }
                    // Wrapping the server call in runCatching lets the local wipe run even when
                    // the call throws, for example when offline.
                    a.repo.wipe() }
            })
        }.show()
    }

    /** Set or change the employee's personal clock-out PIN. */
    private fun pinSheet(a: MainActivity) = a.ui.run {
        sheet(a.s(R.string.pf_pin), a.s(R.string.pf_pin_hint)) { box, dlg ->
            val pin = input(a.s(R.string.pf_pin)).apply {
                // This gives a numeric keypad with the digits masked.
                inputType = InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_VARIATION_PASSWORD
            }
            // The error view starts empty and is filled only on failure.
            val err = error("")
            box.addView(pin); box.addView(err)
            box.addView(button(a.s(R.string.pf_pin_save), Ui.Kind.PRIMARY, "lock") {
                a.repo.async {
                    // The call's outcome is captured off the UI thread. Success closes the sheet
                    // with a toast; failure shows the exception message and keeps the sheet and
                    // typed PIN for another try.
                    val r = runCatching {
                        a.repo.api.call("POST", "/team/device/pin", JSONObject().put("pin", pin.text.toString())) }
                    a.runOnUiThread { r.onSuccess { dlg.dismiss(); toast(a.s(R.string.pf_pin_done)) }
                        .onFailure { err.text = it.message.orEmpty() } }
                }
            })
        }.show()
    }

    /** Consents — list them and give or revoke each one. */
    private fun consents(a: MainActivity): Unit = a.ui.run {
        a.repo.async {
            val items = runCatching {
                // getOrNull turns any failure of the call into null, which the UI step below reads
                // as offline.
                a.repo.api.call("GET", "/team/device/consents").optJSONArray("items").objs() }.getOrNull()
            a.runOnUiThread {
                // On failure only a toast is shown and no sheet opens.
                if (items == null) { toast(a.s(R.string.cash_qr_offline)); return@runOnUiThread }
                sheet(a.s(R.string.pf_consents), a.s(R.string.pf_consents_note)) { box, dlg ->
                    items.forEach { c ->
                        val given = c.optBoolean("given")
                        // Each consent gets a status row, then a button that offers the opposite
                        // action.
                        box.addView(prow(if (given) "check" else "x", c.optString("label"),
                            a.s(if (given) R.string.pf_c_given else R.string.pf_c_none)))
                        box.addView(button(a.s(if (given) R.string.pf_c_revoke else R.string.pf_c_give),
                            if (given) Ui.Kind.GHOST else Ui.Kind.SECONDARY) {
                            a.repo.async {
                                // The consent kind and the inverse of its current state are sent,
                                // and any failure is swallowed.
                                runCatching { a.repo.api.call("POST", "/team/device/consents",
                                    JSONObject().put("kind", c.optString("kind")).put("give", !given)) }
                                // Whether or not the call succeeded, the sheet closes and consents
                                // runs again, which fetches the list anew and opens a fresh sheet
                                // showing the server's current state.
                                a.runOnUiThread { dlg.dismiss(); consents(a) }
                            }
                        })
                    }
                }.show()
            }
        }
    }
}
