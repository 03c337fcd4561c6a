/*
 * Shows a new order as a full-screen alarm over the lock screen. open() posts an ongoing
 * max-priority notification whose full-screen intent carries the order JSON to this activity.
 * show() renders the order and starts a looping alarm ringtone. Picking a readiness time sends
 * order_accept through Repo and removes the notification. "Later" stops the sound and opens
 * MainActivity on the point screen. open() and close() share the notification id order_id +
 * 100000.
 */
package asia.systemx.team

import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.media.AudioAttributes
import android.media.Ringtone
import android.media.RingtoneManager
import android.os.Build
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.enableEdgeToEdge
import androidx.core.app.NotificationCompat
import asia.systemx.core.net.Session
import asia.systemx.core.ui.Edge
import asia.systemx.core.ui.Palette
import asia.systemx.core.ui.Tone
import asia.systemx.core.ui.Ui
import org.json.JSONObject

/** «Новый заказ»: полноэкранный звонок поверх замка. Снять можно выбором
 *  времени готовности (15/30/45) или кнопкой «Позже».
 *
 *  Звук играем сами, как будильник. Зацикливание — с API 28.
 */
class AlarmActivity : ComponentActivity() {

    /**
     * This holds the ringtone currently playing, or null. startRing and stopRing use it so that a
     * repeated show() does not start a second sound.
     */
    private var ring: Ringtone? = null

    override fun onCreate(b: Bundle?) {
        enableEdgeToEdge()
        super.onCreate(b)
        // setShowWhenLocked and setTurnScreenOn exist from API 27, so older devices skip this
        // step.
        if (Build.VERSION.SDK_INT >= 27) {
            setShowWhenLocked(true); setTurnScreenOn(true)
        }
        window.addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        show(intent)
    }

    /**
     * A newer order delivered to a running instance re-renders the screen with the new extras. The
     * ringtone keeps playing because startRing returns early.
     */
    override fun onNewIntent(intent: Intent) { super.onNewIntent(intent); show(intent) }

    private fun show(intent: Intent) {
        // If the extra is missing, the order is an empty object, so order_id reads as 0 and text
        // fields as empty strings.
        val it = JSONObject(intent.getStringExtra("order") ?: "{}")
        val pal = Palette.of(Session.prefs(this).getString("theme", null), this)
        val ui = Ui(this, pal)
        val s = ui.content()
        s.addView(ui.hero("bell", getString(R.string.al_title, it.optInt("order_id")),
            "${it.optString("items")} · ${money(it.optLong("total_minor"))}", Tone.DOWN))

        // Бейджи: источник и способ получения
        val badges = ui.flow()
        badges.addView(ui.badge(it.optString("source"), Tone.INFO))
        badges.addView(ui.badge(getString(
            if (it.optBoolean("pickup")) R.string.p_pickup else R.string.p_delivery)))
        s.addView(badges)

        val hint = ui.text(getString(R.string.p_accept_in), 13f, bold = true, ui.pal.muted)
        hint.setPadding(0, ui.dp(12), 0, 0)
        s.addView(hint)
        // Each button sends its minutes as "ready". For example, tapping 30 for order 42 sends
        // {"order_id":42,"ready":30}.
        s.addView(ui.buttons(*listOf(15, 30, 45).map { m ->
            ui.button(getString(R.string.p_min, m), Ui.Kind.PRIMARY) {
                stopRing()
                Repo.get(this).act("order_accept", JSONObject()
                    .put("order_id", it.optInt("order_id"))
                    .put("ready", m)) { res ->
                    if (res != null) Repo.get(this).async { Point.runJobs(this) }
                }
                // The notification is closed and the screen finished right away, without waiting
                // for the accept result.
                AlarmActivity.close(this, it.optInt("order_id"))
                finish()
            }
        }.toTypedArray()))

        // «Позже» — уйти в приложение на экран точки
        s.addView(ui.button(getString(R.string.al_later), Ui.Kind.GHOST) {
            stopRing()
            startActivity(Intent(this, MainActivity::class.java).putExtra("open", "point"))
            finish()
        })
        s.addView(ui.note(getString(R.string.al_note)))

        ui.scaffold(null, null, s, null).also {
            setContentView(it); Edge.bars(window, it, ui.pal.dark)
        }
        startRing()
    }

    private fun startRing() {
        if (ring?.isPlaying == true) return
        ring = RingtoneManager.getRingtone(this, RingtoneManager.getDefaultUri(
            RingtoneManager.TYPE_ALARM))?.also {
            it.audioAttributes = AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_ALARM).build()
            // Looping is set only on API 28 and later. On older devices the alarm plays once.
            if (Build.VERSION.SDK_INT >= 28) it.isLooping = true
            it.play()
        }
    }

    private fun stopRing() { ring?.stop(); ring = null }

    /**
     * Stopping here silences the alarm however the activity ends.
     */
    override fun onDestroy() { stopRing(); super.onDestroy() }

    companion object {
        /** Полноэкранное уведомление о новом заказе, открывающее этот экран. */
        fun open(ctx: Context, order: JSONObject) {
            val id = order.optInt("order_id")
            // The order id is the request code, so each order gets its own PendingIntent.
            // FLAG_UPDATE_CURRENT refreshes the extras for the same order.
            val pi = PendingIntent.getActivity(
                ctx, id, Intent(ctx, AlarmActivity::class.java)
                    .putExtra("order", order.toString()).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
            // The notification id is the order id offset by 100000, so order 42 uses 100042, and
            // close() must apply the same offset.
            ctx.getSystemService(NotificationManager::class.java).notify(
                id + 100000,
                NotificationCompat.Builder(ctx, "sx_point")
                    .setSmallIcon(R.mipmap.ic_launcher)
                    .setContentTitle(ctx.getString(R.string.al_title, id))
                    .setContentText(order.optString("items"))
                    .setPriority(NotificationCompat.PRIORITY_MAX)
                    .setCategory(NotificationCompat.CATEGORY_ALARM)
                    .setFullScreenIntent(pi, true).setContentIntent(pi)
                    .setOngoing(true).build()
            )
        }

        /** Снять уведомление заказа. */
        fun close(ctx: Context, orderId: Int) =
            ctx.getSystemService(NotificationManager::class.java).cancel(orderId + 100000)
    }
}
