package asia.systemx.team

import android.Manifest
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.text.InputType
import android.view.Gravity
import android.view.KeyEvent
import android.view.WindowManager
import android.widget.LinearLayout
import androidx.activity.ComponentActivity
import androidx.activity.enableEdgeToEdge
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.ContextCompat
import asia.systemx.core.net.Session
import asia.systemx.core.ui.Edge
import asia.systemx.core.ui.Palette
import asia.systemx.core.ui.TextSize
import asia.systemx.core.ui.Ui
import com.journeyapps.barcodescanner.ScanContract
import com.journeyapps.barcodescanner.ScanOptions
import org.json.JSONObject

/**
 * Kiosk stand on the team app. If the device has a role (kitchen, queue, reviews, stock) it shows only that
 * screen; otherwise it offers two modes:
 *
 *  • self  — the client taps the last 4 digits of their phone, confirms "that's me", and is checked in.
 *  • tabel — the terminal screen.
 *
 * Leaving the stand asks for the owner PIN. Plain Android views.
 */
class StandActivity : ComponentActivity() {
    private lateinit var ui: Ui
    private val main = Handler(Looper.getMainLooper())
    private var mode = "self"

    // self-check-in
    private var digits = ""
    private var found: JSONObject? = null
    private var message: Pair<String, String>? = null

    // live modes (one of these is active at a time)
    private var term: TerminalScreen? = null
    private var role: RoleScreen? = null
    private var tick: Runnable? = null

    // a one-shot "scan QR" request and the camera-permission request
    private var scanned: ((String) -> Unit)? = null
    /**
     * A cancelled scan returns null contents, so the callback is skipped and the last handler
     * stays set until the next scanQr.
     */
    private val scanner = registerForActivityResult(ScanContract()) { r -> r.contents?.let { scanned?.invoke(it) } }
    private val camAsk = registerForActivityResult(ActivityResultContracts.RequestPermission()) { }

    /** Launch the barcode scanner with a prompt; the scanned text goes to [then]. */
    fun scanQr(prompt: String, then: (String) -> Unit) {
        scanned = then
        runCatching { scanner.launch(ScanOptions().setPrompt(prompt).setBeepEnabled(false).setOrientationLocked(false)) }
    }

    // A hardware barcode scanner acts as a keyboard that types fast and ends with Enter. Collect those
    // keystrokes and hand a finished code (4+ characters) to the active StockScreen.
    private var usbBuf = StringBuilder(); private var usbAt = 0L
    private fun usb(e: KeyEvent): String? {
        if (e.action != KeyEvent.ACTION_DOWN) return null
        val now = SystemClock.uptimeMillis() // keys more than 40ms apart start a new code
        // A gap over 40ms drops any partial code, so ordinary typing never accumulates; only a
        // scanner's burst survives until Enter.
        if (now - usbAt > 40) usbBuf = StringBuilder()
        usbAt = now
        // Enter always clears the buffer; fewer than 4 collected characters yields null, so the
        // key falls through to normal dispatch.
        if (e.keyCode == KeyEvent.KEYCODE_ENTER) { val c = usbBuf.toString(); usbBuf = StringBuilder(); return c.takeIf { it.length >= 4 } }
        // Only letters, digits and '-' are kept; other keys still refresh the timer but add
        // nothing.
        val ch = e.unicodeChar.toChar(); if (ch.isLetterOrDigit() || ch == '-') usbBuf.append(ch); return null
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        enableEdgeToEdge()
        super.onCreate(savedInstanceState)
        // The permission result is ignored; the scanner is launched either way later.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) runCatching { camAsk.launch(Manifest.permission.CAMERA) }
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) // it's a display — don't sleep
        ui = Ui(this, Palette.of(Session.prefs(this).getString("theme", null), this), TextSize.L)
        mode = Session.prefs(this).getString("stand_mode", "self") ?: "self"

        // kiosk: apply the kiosk settings and pin the activity with lock task
        Kiosk.apply(this)
        // startLockTask can throw when the app is not allowed to pin, so failure leaves the stand
        // running unpinned.
        runCatching { startLockTask() }

        Repo.get(this).async { DeviceState.report(this, true); runOnUiThread { draw() } } // report the device state in the background, then show the role it brought
        draw()
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig); draw() // re-lay out for the new configuration
    }

    /**
     * Stop the tick and both live screens so nothing keeps posting to a destroyed activity.
     */
    override fun onDestroy() { tick?.let { main.removeCallbacks(it) }; term?.stop(); role?.stop(); super.onDestroy() }

    /** In tabel mode the terminal gets keys first; hardware-scanner codes go to the active stock screen. */
    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        val t = term
        // The terminal sees keys before the scanner buffer, so in tabel mode a consumed key never
        // reaches usb().
        if (mode == "tabel" && t != null && t.key(event)) return true
        val r = role
        // Every key passes through usb() while a StockScreen is active, which keeps its timing
        // current even for keys it does not consume.
        if (r is StockScreen) { val code = usb(event); if (code != null) { r.scanned(code); return true } }
        return super.dispatchKeyEvent(event)
    }

    @Deprecated("Deprecated in Java")
    override fun onBackPressed() { unlock() } // back from the stand asks the owner PIN

    private fun draw() {
        // Cancel any pending tick before rebuilding so a stale callback cannot redraw over the new
        // layout.
        tick?.let { main.removeCallbacks(it) }
        val body = ui.content()
        val deviceRole = Session.prefs(this).getString("device_role", "") ?: ""

        if (setOf("kitchen", "queue", "reviews", "stock").contains(deviceRole)) { // this tablet runs ONE screen
            var r = role
            // The role screen is rebuilt only when the stored role changes; redraws otherwise
            // reuse the running screen and keep its state.
            if (r == null || r.key != deviceRole) {
                r = when (deviceRole) { "kitchen" -> KitchenScreen(this, ui) { draw() }; "queue" -> QueueScreen(this, ui) { draw() }; "reviews" -> ReviewScreen(this, ui) { draw() }; else -> StockScreen(this, ui) { draw() } }
                // The old screen is stopped before the new one starts, so only one live screen
                // polls at a time.
                role?.stop(); role = r; r.start()
            }
            r.render(body)
            val scaffold = ui.scaffold(null, null, body, null) // a dedicated role tablet shows no mode-pills / exit
            setContentView(scaffold)
            Edge.immersive(window, scaffold) // fullscreen display kiosk
            return
        }
        // A "tabel" device role forces the mode on every draw, overriding the saved stand_mode and
        // any chip tap.
        if (deviceRole == "tabel") mode = "tabel"

        // picker: two modes + exit
        val pick = ui.flow()
        listOf("self" to R.string.st_self, "tabel" to R.string.st_tabel).forEach { (k, lab) ->
            pick.addView(ui.chip(getString(lab), mode == k) { mode = k; Session.prefs(this).edit().putString("stand_mode", k).apply(); draw() })
        }
        pick.addView(ui.chip(getString(R.string.st_exit), false) { unlock() })
        body.addView(pick)

        if (mode == "tabel") tabel(body) else self(body)

        val scaffold = ui.scaffold(null, null, body, null)
        setContentView(scaffold)
        Edge.immersive(window, scaffold) // fullscreen stand kiosk
    }

    // ── self check-in by the last 4 phone digits ───────
    private fun self(body: LinearLayout) {
        val org = Repo.get(this).profile().optString("org")
        message?.let { (t, s) ->
            body.addView(ui.hero("check", t, s)); tick = Runnable { message = null; draw() }.also { main.postDelayed(it, 4000) }; return
        }
        body.addView(ui.text(org, 14f, true, ui.pal.muted))
        body.addView(ui.text(getString(R.string.st_welcome), 30f, true, title = true))
        body.addView(ui.text(getString(R.string.st_welcome_sub), 15f, false, ui.pal.muted))

        found?.let { f ->
            val box = ui.card()
            box.addView(ui.prow("user", "${f.optString("name")} · ${f.optString("at")} · ${f.optString("service")}",
                    getString(R.string.st_found, digits) + if (f.optString("master").isNotEmpty()) " · ${f.optString("master")}" else ""))
            body.addView(box)
            body.addView(ui.buttons(
                ui.button(getString(R.string.st_me), Ui.Kind.PRIMARY, "check") { confirm(f.optInt("booking_id")) },
                ui.button(getString(R.string.st_not_me), Ui.Kind.SECONDARY) { reset().also { ui.toast(getString(R.string.st_ask_admin)) } },
            ))
            return
        }

        // four slots for the last 4 digits, then the numpad
        body.addView(ui.text(digits.padEnd(4, '·').toCharArray().joinToString("  "), 34f, true).apply { gravity = Gravity.CENTER; setPadding(0, ui.dp(16), 0, ui.dp(8)) })
        listOf("12345", "67890").forEach { row ->
            body.addView(ui.buttons(*row.map { d -> ui.button("$d", Ui.Kind.SECONDARY) { press(d) } }.toTypedArray()))
        }
        body.addView(ui.button(getString(R.string.st_erase), Ui.Kind.GHOST) { digits = digits.dropLast(1); draw() })
    }

    private fun press(d: Char) {
        // Extra taps after the fourth digit are ignored while the lookup is in flight.
        if (digits.length >= 4) return
        digits += d
        if (digits.length < 4) { draw(); return }
        Repo.get(this).async {
            // A failed call becomes null and then an empty list, so network errors show as "not
            // found" and reset the digits.
            val r = runCatching { Repo.get(this).api.call("POST", "/team/device/stand/self", JSONObject().put("last4", digits)) }.getOrNull()
            val list = objs(r?.optJSONArray("found"))
            runOnUiThread {
                if (list.isEmpty()) { reset().also { ui.toast(getString(R.string.st_not_found)) } }
                else { found = list.first(); draw() }
            }
        }
    }

    private fun confirm(id: Int) = Repo.get(this).async {
        val r = runCatching { Repo.get(this).api.call("POST", "/team/device/stand/self/$id") }.getOrNull()
        runOnUiThread {
            reset()
            // The message is set after reset(), so the thank-you replaces the numpad on the next
            // draw; a missing response or title falls back to the default title and empty text.
            message = Pair(r?.optString("title")?.ifEmpty { null } ?: getString(R.string.st_thanks), r?.optString("text") ?: "")
            draw()
        }
    }

    private fun reset() { digits = ""; found = null; draw() }

    // ── mode: the terminal ─────────────────────────────────────────
    private fun tabel(body: LinearLayout) {
        var t = term
        // The terminal is created once and kept across mode switches; it is stopped only in
        // onDestroy.
        if (t == null) { t = TerminalScreen(this, ui) { draw() }; term = t; t.start() }
        t.render(body)
    }

    // ── the owner PIN gate for leaving the stand ──────────────────────────────
    private fun unlock() = ui.sheet(getString(R.string.st_pin_t), getString(R.string.st_pin_sub_v2)) { box, d ->
        val e = ui.input(getString(R.string.st_pin_hint)); e.inputType = InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_VARIATION_PASSWORD; box.addView(e)
        val err = ui.error(""); box.addView(err)
        // below the "owner" kiosk level, show a note about the lighter lock
        if (Kiosk.level(this) != "owner") box.addView(ui.note(getString(R.string.st_light_kiosk)))
        box.addView(ui.button(getString(R.string.st_unlock), Ui.Kind.PRIMARY, "lock") {
            val pin = e.text.toString()
            Repo.get(this).async {
                // The PIN check runs off the main thread; the dialog stays open and shows an error
                // on a wrong PIN.
                val ok = Kiosk.canExit(this, pin)
                // Release order: close the sheet, undo kiosk settings, leave lock task, then
                // finish.
                runOnUiThread { if (ok) { d.dismiss(); Kiosk.release(this); runCatching { stopLockTask() }; finish() } else err.text = getString(R.string.st_pin_bad) }
            }
        })
    }.show()
}
