/*
 * Sends the device state to the server and acts on the reply. report gathers battery, charging
 * flag, kiosk level, a pending-item count and the stored role, posts them, saves any kiosk config,
 * lets apply update the role in Session prefs and then runs any command. report reads the previous
 * role before apply overwrites it, so a role command wipes the old role's data.
 */
package asia.systemx.team

import android.app.ActivityManager
import android.app.admin.DevicePolicyManager
import android.content.Context
import android.content.Intent
import android.media.AudioAttributes
import android.media.RingtoneManager
import android.os.BatteryManager
import android.os.Handler
import android.os.Looper
import asia.systemx.core.net.Session
import org.json.JSONObject
import java.io.File

/** Reports the device state to the server (at most once a minute unless forced)
 *  and applies the returned kiosk config, role and command. */
object DeviceState {
  /**
   * Time of the last attempt in epoch ms; it is set before the login and network checks, so a
   * logged-out or failed attempt still blocks unforced calls for 60 s.
   */
  private var last = 0L

  fun report(ctx: Context, force: Boolean = false) {
    if (!force && System.currentTimeMillis() - last < 60_000) return
    last = System.currentTimeMillis()
    val repo = Repo.get(ctx)
    if (!repo.loggedIn()) return
    val bm = ctx.getSystemService(BatteryManager::class.java)
    // Null if the read throws; JSONObject.put with a null value removes the key, so the server
    // then gets no battery field.
    val battery = runCatching { bm.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY) }.getOrNull()
    // Sum of three backlogs: the repo queue, items waiting in the terminal store and the photo
    // count.
    val queue = repo.queue.size + Term.store(ctx).waiting() + Photos.all(ctx)
    val prefs = Session.prefs(ctx)
    val prevRole = prefs.getString("device_role", "") ?: ""
    val body = JSONObject()
      .put("battery", battery).put("charging", runCatching { bm.isCharging }.getOrDefault(false))
      .put("kiosk", Kiosk.level(ctx)).put("queue", queue).put("version", "2.0.0")
      .put("role", prevRole)
      .put("role_missing", prefs.getBoolean("role_missing", false))
    val res = runCatching { repo.api.call("POST", "/team/device/state", body) }.getOrNull() ?: return
    res.optJSONObject("kiosk")?.let { prefs.edit().putString("kiosk_conf", it.toString()).apply() }
    apply(ctx, res)
    res.optJSONObject("command")?.let { run(ctx, it, prevRole, queue) }
  }

  /** Stores the role reported by the server and returns the stored role. */
  fun apply(ctx: Context, res: JSONObject): String {
    val prefs = Session.prefs(ctx)
    val prev = prefs.getString("device_role", "") ?: ""
    // optString gives an empty string for an absent key and the text "null" for a JSON null, so
    // both count as no role.
    val role = res.optString("role").trim().takeIf { it.isNotEmpty() && it != "null" }
    when {
      // server sent no role: keep the known one and mark it as missing
      role == null -> prefs.edit().putBoolean("role_missing", prev.isNotEmpty()).apply()
      // Example: stored "courier" and reply "tabel" stores tabel and clears role_missing; a reply
      // without a role keeps courier and sets role_missing true, or false if nothing was stored.
      role != prev -> prefs.edit().putString("device_role", role).putBoolean("role_missing", false).apply()
      else         -> prefs.edit().putBoolean("role_missing", false).apply()
    }
    return prefs.getString("device_role", "") ?: ""
  }

  private fun run(ctx: Context, c: JSONObject, prevRole: String, queue: Int) {
    when (c.optString("cmd")) {
      "role" -> {
        // only wipe when nothing is queued, unless forced
        if (queue == 0 || c.optBoolean("force")) {
          // prevRole predates this reply's apply, so the files removed belong to the old role
          // before the activity restarts with a cleared task.
          wipeRole(ctx, prevRole)
          ctx.startActivity(Intent(ctx, MainActivity::class.java)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK))
        }
      }
      "restart" -> { ctx.startActivity(Intent(ctx, MainActivity::class.java)
        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)); Runtime.getRuntime().exit(0) }
      "reboot" -> if (Kiosk.owner(ctx)) runCatching {
        ctx.getSystemService(DevicePolicyManager::class.java).reboot(Kiosk.admin(ctx))
      }
      "exit_kiosk" -> { Kiosk.release(ctx); Session.prefs(ctx).edit().putBoolean("kiosk_off", true).apply() }
      "find" -> runCatching {
        val r = RingtoneManager.getRingtone(ctx, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM))
        r.setAudioAttributes(AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_ALARM).build())
        // The alarm-usage ringtone plays for 15 s before a main-looper callback stops it; a
        // failing stop is ignored.
        r.play(); Handler(Looper.getMainLooper()).postDelayed({ runCatching { r.stop() } }, 15_000)
      }
      // releases the kiosk, drops device ownership and wipes all app data
      "unbind" -> {
        Kiosk.release(ctx)
        if (Kiosk.owner(ctx)) runCatching {
          ctx.getSystemService(DevicePolicyManager::class.java).clearDeviceOwnerApp(ctx.packageName)
        }
        Repo.get(ctx).wipe()
        runCatching { ctx.getSystemService(ActivityManager::class.java).clearApplicationUserData() }
      }
    }
  }

  private fun wipeRole(ctx: Context, role: String) {
    when (role) {
      "tabel" -> { ctx.deleteDatabase("sx_terminal.db"); File(ctx.filesDir, "tabel-photos").deleteRecursively() }
      "courier" -> File(ctx.filesDir, "field-photos").deleteRecursively()
    }
    // Every role, including ones without own files, gets these cached payloads reset to an empty
    // JSON object.
    listOf("field", "field_cash", "point_feed", "today", "feed").forEach { Session.cache(ctx, it, "{}") }
  }
}
