/*
 * Runs a three-step first-run flow (sign-in, permissions, ready) by drawing into a LinearLayout
 * supplied by MainActivity. Progress lives in this singleton's fields, and each user action
 * changes them and then calls a.render(), which rebuilds the body by calling render again. Network
 * calls run through a.repo.async and post the re-render back with runOnUiThread. A successful
 * sign-in hands the server reply to repo.signIn, and done then moves the flow to permissions. The
 * last button records onboarding as finished and starts Sync.
 */
package asia.systemx.team

import android.Manifest
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.widget.LinearLayout
import androidx.core.content.ContextCompat
import asia.systemx.core.net.ApiError
import asia.systemx.core.net.Session
import asia.systemx.core.ui.Tone
import asia.systemx.core.ui.Ui
import java.io.IOException
import org.json.JSONObject

/**
 * First-run flow:
 * sign in (phone/e-mail code, or QR) → permissions → ready.
 */
object Onboarding {
    /**
     * Reset to 1 by the final start button, so a later onboarding begins at sign-in again.
     */
    var step = 1 // 1 = sign-in, 2 = permissions, 3 = ready
    private var phoneMode = false
    private var codeSent = false
    private var login = ""
    private var error = ""
    /**
     * Set before request or verify starts its background call and cleared on that thread
     * afterwards, so repeated taps during a call do nothing.
     */
    private var busy = false

    /** model/os/app_version sent along with the device sign-in calls. */
    private fun info(): JSONObject = JSONObject()
        .put("model", "${Build.MANUFACTURER} ${Build.MODEL}".take(120))
        .put("os", "Android ${Build.VERSION.RELEASE}")
        .put("app_version", "2.0.0")

    fun render(a: MainActivity, body: LinearLayout) {
        val ui = a.ui
        // An existing session skips sign-in only while the flow is still at step 1.
        if (a.repo.loggedIn() && step == 1) step = 2
        // The 1-based step becomes a 0-based value here; for example, the permissions step passes
        // 1.
        body.addView(ui.steps(3, step - 1, step - 1))
        when (step) {
            1 -> signIn(a, body)
            2 -> permissions(a, body)
            else -> ready(a, body)
        }
    }

    // ── step 1: sign in ──────────────────────────────────────────────

    private fun signIn(a: MainActivity, body: LinearLayout) {
        val ui = a.ui
        body.addView(ui.hero("check", a.s(R.string.ob_title), a.s(R.string.ob_sub)))

        body.addView(ui.button(a.s(R.string.ob_scan), Ui.Kind.PRIMARY, "qr") {
            a.scanQr(a.s(R.string.ob_scan_prompt)) { loginByCode(a, it) }
        })
        body.addView(ui.note(a.s(R.string.ob_scan_hint)))

        if (!phoneMode) {
            body.addView(ui.button(a.s(R.string.ob_phone), Ui.Kind.SECONDARY, "phone") {
                phoneMode = true; a.render()
            })
        } else {
            // The current login picks the keyboard. Any value without "@", including empty, gets
            // the phone keyboard, and the field is refilled with login on every re-render.
            val phone = ui.input(a.s(R.string.ob_phone_hint), phone = !login.contains("@"))
            phone.setText(login)
            body.addView(phone)
            if (!codeSent) {
                body.addView(ui.text(a.s(R.string.ob_code_where), 12f, bold = false, color = ui.pal.muted))
                body.addView(ui.button(a.s(R.string.ob_get_code), Ui.Kind.PRIMARY) {
                    login = phone.text.toString().trim()
                    // login is stored before the length check, so a rejected value such as "a@b"
                    // (3 characters) is refilled into the field on re-render.
                    if (login.length < 5) { error = a.s(R.string.ob_e_phone); a.render() } else request(a)
                })
            } else {
                val code = ui.input(a.s(R.string.ob_code_hint))
                code.inputType = android.text.InputType.TYPE_CLASS_NUMBER
                body.addView(code)
                body.addView(ui.button(a.s(R.string.ob_enter), Ui.Kind.PRIMARY) {
                    // Verification uses the field's current text rather than the stored login, so
                    // an edit made after the code was sent is what gets checked.
                    verify(a, phone.text.toString().trim(), code.text.toString().trim())
                })
                // Resend sends to the stored login, not to whatever is in the field now.
                body.addView(ui.button(a.s(R.string.ob_resend), Ui.Kind.GHOST) { request(a) })
            }
        }
        if (error.isNotEmpty()) body.addView(ui.error(error))
    }

    private fun request(a: MainActivity) {
        if (busy) return
        busy = true; error = ""
        a.repo.async {
            try {
                a.repo.api.call("POST", "/auth/code",
                    JSONObject().put("target", login).put("purpose", "login"))
                // Set only on success; after an error the "get code" button stays on screen.
                codeSent = true
            } catch (e: ApiError) { error = e.message ?: "" } catch (e: IOException) { error = a.s(R.string.ob_e_net) }
            busy = false
            a.runOnUiThread { a.render() }
        }
    }

    private fun verify(a: MainActivity, who: String, code: String) {
        // A code under 4 characters returns without setting any error message.
        if (code.length < 4 || busy) return
        busy = true
        a.repo.async {
            try {
                a.repo.signIn(a.repo.api.call("POST", "/team/device/login-otp",
                    info().put("login", who).put("code", code)))
                // done runs on the background thread and sets step to 2 before the render below is
                // posted, so that render shows the permissions screen.
                done(a)
            } catch (e: ApiError) { error = e.message ?: "" } catch (e: IOException) { error = a.s(R.string.ob_e_net) }
            busy = false
            a.runOnUiThread { a.render() }
        }
    }

    /** QR login: accepts a plain code or an sxteam:// link carrying it in "c".
     *  sxteam://pair links pair a point device (/team/device/pair-point),
     *  everything else signs in via /team/device/login. */
    fun loginByCode(a: MainActivity, raw: String) {
        // An unparsable string gives null, and the raw text is then used as the code.
        val uri = runCatching { Uri.parse(raw.trim()) }.getOrNull()
        val pairing = uri?.scheme == "sxteam" && uri.host == "pair"
        // For any sxteam link the code comes from "c"; a link without it yields null, which
        // becomes empty and fails the length check.
        val code = if (uri?.scheme == "sxteam") uri.getQueryParameter("c") else raw
        val clean = (code ?: "").filter { it.isLetterOrDigit() }
        if (clean.length < 4) { error = a.s(R.string.ob_e_code); a.render(); return }
        // With a session already present this shows a toast and makes no request.
        if (a.repo.loggedIn()) { a.ui.toast(a.s(R.string.ob_already)); return }
        a.repo.async {
            try {
                a.repo.signIn(a.repo.api.call("POST",
                    if (pairing) "/team/device/pair-point" else "/team/device/login",
                    info().put("code", clean)))
                done(a)
            } catch (e: ApiError) { error = e.message ?: "" } catch (e: IOException) { error = a.s(R.string.ob_e_net) }
            // onboarding is switched on even after a failure, so the error set above is shown in
            // this flow.
            a.runOnUiThread { a.onboarding = true; a.render() }
        }
    }

    private fun done(a: MainActivity) {
        // Clears the sign-in sub-state so the phone form starts over if sign-in is needed again.
        step = 2; error = ""; codeSent = false; phoneMode = false
        // re-apply the theme now that the user is signed in
        a.runOnUiThread { a.applyTheme() }
    }

    // ── step 2: only what this role actually uses ────────────────────

    fun needed(a: MainActivity): List<Triple<String, String, Array<String>>> {
        val role = a.repo.role()
        val out = mutableListOf<Triple<String, String, Array<String>>>()
        // The notification entry is only added on API 33 and above.
        if (Build.VERSION.SDK_INT >= 33)
            out += Triple("bell", "notify", arrayOf(Manifest.permission.POST_NOTIFICATIONS))
        // Any role value other than "courier" or "point" gets the staff list.
        when (role) {
            "courier" -> {
                out += Triple("pin", "geo", arrayOf(
                    Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION))
                out += Triple("cam", "camera", arrayOf(Manifest.permission.CAMERA))
            }
            "point" -> {
                // Bluetooth printer
                if (Build.VERSION.SDK_INT >= 31)
                    out += Triple("print", "bt", arrayOf(Manifest.permission.BLUETOOTH_CONNECT))
                out += Triple("cam", "camera_point", arrayOf(Manifest.permission.CAMERA))
            }
            else -> {
                // staff: phone calls, microphone and camera
                out += Triple("phone", "calls", arrayOf(
                    Manifest.permission.CALL_PHONE, Manifest.permission.READ_PHONE_STATE,
                    Manifest.permission.READ_CALL_LOG))
                // With an empty array, the all check in permissions returns true, so this row
                // always shows as granted and tapping it launches nothing.
                out += Triple("mic", "mic", emptyArray())
                out += Triple("cam", "camera_staff", arrayOf(Manifest.permission.CAMERA))
            }
        }
        return out
    }

    private fun permissions(a: MainActivity, body: LinearLayout) {
        val ui = a.ui
        body.addView(ui.text(a.s(R.string.ob_perm_t), 18f, bold = true, title = true))
        body.addView(ui.text(a.s(R.string.ob_perm_sub), 13f, bold = false, color = ui.pal.muted))

        val card = ui.card(); ui.divided(card)
        for ((icon, key, perms) in needed(a)) {
            // The row counts as granted only when every permission in its group is granted.
            val granted = perms.all { ContextCompat.checkSelfPermission(a, it) == PackageManager.PERMISSION_GRANTED }
            // String resources are looked up by name, "perm_<key>" for the heading and
            // "perm_<key>_h" for the body, so each key in needed must have both.
            val tHead = a.resources.getIdentifier("perm_$key", "string", a.packageName)
            val tBody = a.resources.getIdentifier("perm_${key}_h", "string", a.packageName)
            card.addView(ui.prow(
                icon, a.s(tHead), a.s(tBody),
                if (granted) a.s(R.string.ob_yes) else a.s(R.string.ob_allow),
                if (granted) Tone.OK else Tone.NEUTRAL
            ) {
                // Rows that are already granted ignore taps.
                if (!granted && perms.isNotEmpty()) a.perms.launch(perms)
            })
        }
        body.addView(card)
        // Moving on does not depend on any permission being granted.
        body.addView(ui.button(a.s(R.string.ob_next), Ui.Kind.PRIMARY) { step = 3; a.render() })
    }

    // ── step 3: ready ────────────────────────────────────────────────

    private fun ready(a: MainActivity, body: LinearLayout) {
        val ui = a.ui
        // Uses the first word of the user's name; for example, "Anna Lee" becomes "Anna". If that
        // is empty, the point's name is used instead.
        val name = (a.repo.profile().optJSONObject("user")?.optString("name") ?: "")
            .substringBefore(" ")
            .ifEmpty { a.repo.profile().optJSONObject("point")?.optString("name") ?: "" }
        body.addView(ui.hero("check", a.s(R.string.ob_ready, name),
            a.s(R.string.ob_mods, a.nav().joinToString(", ") { it.label })))
        body.addView(ui.note(a.s(R.string.ob_ready_note)))
        body.addView(ui.button(a.s(R.string.ob_start), Ui.Kind.PRIMARY) {
            // Clears the onboarding state before switching to the home screen.
            step = 1; a.onboarding = false
            // Persists the finished flag with apply, which writes in the background.
            Session.prefs(a).edit().putBoolean("onboarded", true).apply()
            a.screen = a.home(); a.render()
            // Sync starts only after the home screen has been rendered.
            Sync.run(a)
        })
    }
}
