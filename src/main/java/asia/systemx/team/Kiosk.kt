/*
 * Locks the device to this app as a kiosk and decides who may leave it. When the app is device
 * owner, apply allows LockTask for this package, adds restrictions, sets StandActivity as home and
 * disables keyguard and status bar, while release clears most of that. Each wraps its policy calls
 * in one runCatching, so the first failing call silently skips the rest. canExit checks an entry
 * against the admin PIN or a TOTP.
 */
package asia.systemx.team

import android.app.ActivityManager
import android.app.admin.DevicePolicyManager
import android.app.admin.SystemUpdatePolicy
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import android.os.UserManager
import android.provider.Settings
import asia.systemx.core.net.Session
import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import org.json.JSONObject

/**
 * ตู้พนักงาน — LockTask (screen pin) เป็น base ทุกระดับ, และถ้าตั้ง
 * "Device Owner" ไว้ (adb ครั้งเดียว) เพิ่ม lock persistent + restrictions + auto-apply หลังบูต:
 *
 *   adb shell dpm set-device-owner asia.systemx.team/.KioskAdmin
 */
object Kiosk {

  /**
   * apply adds and release clears exactly this list, so anything added here is also undone on
   * release.
   */
  private val RESTRICTIONS = listOf(
    UserManager.DISALLOW_SAFE_BOOT, UserManager.DISALLOW_FACTORY_RESET,
    UserManager.DISALLOW_DEBUGGING_FEATURES, UserManager.DISALLOW_ADD_USER,
    UserManager.DISALLOW_USB_FILE_TRANSFER, UserManager.DISALLOW_MOUNT_PHYSICAL_MEDIA
  )

  private fun dpm(ctx: Context) = ctx.getSystemService(DevicePolicyManager::class.java)
  fun admin(ctx: Context) = ComponentName(ctx, KioskAdmin::class.java)

  /**
   * A missing policy service or any thrown exception counts as not owner.
   */
  fun owner(ctx: Context): Boolean = runCatching {
    dpm(ctx)?.isDeviceOwnerApp(ctx.packageName) == true
  }.getOrDefault(false)

  /** "" = ไม่ได้อยู่ใน LockTask, "light" = LockTask, "owner" = เต็มรูป */
  fun level(ctx: Context): String = when {
    // Owner is tested first, so a device owner reports owner even when no task is pinned.
    owner(ctx) -> "owner"
    ctx.getSystemService(ActivityManager::class.java)?.lockTaskModeState ==
        ActivityManager.LOCK_TASK_MODE_NONE -> ""
    else -> "light"
  }

  /** ถ้าเป็น owner จะ lock แน่น + ตัดช่องทาง exit */
  fun apply(ctx: Context) {
    if (!owner(ctx)) return
    val d = dpm(ctx) ?: return
    val a = admin(ctx)
    runCatching {
      d.setLockTaskPackages(a, arrayOf(ctx.packageName))
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
        // No features: home, recents and notifications stay hidden during LockTask.
        d.setLockTaskFeatures(a, DevicePolicyManager.LOCK_TASK_FEATURE_NONE) // ไม่โชว์ home/recents/notification ขณะ pin
      RESTRICTIONS.forEach { d.addUserRestriction(a, it) }
      // StandActivity becomes the persistent HOME handler; release removes it by package name.
      d.addPersistentPreferredActivity(a, IntentFilter(Intent.ACTION_MAIN).apply {
        addCategory(Intent.CATEGORY_HOME); addCategory(Intent.CATEGORY_DEFAULT)
      }, ComponentName(ctx, StandActivity::class.java))
      d.setKeyguardDisabled(a, true)     // ข้ามล็อกสกรีน
      d.setStatusBarDisabled(a, true)
      d.setSystemUpdatePolicy(a, SystemUpdatePolicy
        .createWindowedInstallPolicy(2 * 60, 4 * 60)) // อัปเดตลับหลัง 02:00–04:00
      d.setGlobalSetting(a, Settings.Global.STAY_ON_WHILE_PLUGGED_IN, "7")
    }
  }

  /** ปลดทั้งหมด */
  fun release(ctx: Context) {
    if (!owner(ctx)) return
    val d = dpm(ctx) ?: return
    val a = admin(ctx)
    runCatching {
      RESTRICTIONS.forEach { d.clearUserRestriction(a, it) }
      d.clearPackagePersistentPreferredActivities(a, ctx.packageName)
      d.setKeyguardDisabled(a, false)
      d.setStatusBarDisabled(a, false)
      d.setLockTaskPackages(a, arrayOf())
    }
  }

  // ===== TOTP (RFC 6238, sha1/6 หลัก/30s — ให้ authenticator ทั่วไปอ่านได้) =====

  fun totp(secretB32: String, atMs: Long = System.currentTimeMillis()): String {
    val key = base32(secretB32)
    // Example: atMs 90_000 gives step 3, and every time within one 30-second window maps to the
    // same step.
    val step = atMs / 1000 / 30
    val mac = Mac.getInstance("HmacSHA1").apply {
      init(SecretKeySpec(key, "HmacSHA1"))
    }.doFinal(ByteBuffer.allocate(8).putLong(step).array())
    // The low nibble of the last byte picks an offset of at most 15, so off+3 stays inside the
    // 20-byte SHA-1 output; the 0x7f mask keeps code non-negative.
    val off = mac[mac.size - 1].toInt() and 0xf
    val code = ((mac[off].toInt() and 0x7f) shl 24) or ((mac[off + 1].toInt() and 0xff) shl 16) or
      ((mac[off + 2].toInt() and 0xff) shl 8) or (mac[off + 3].toInt() and 0xff)
    // Zero padding keeps six digits, e.g. 1234 becomes 001234.
    return "%06d".format(code % 1_000_000)
  }

  fun base32(s: String): ByteArray {
    val al = "ABCDEFGHIJKLMNOPQRSTUVWXYZ234567"
    val bits = StringBuilder()
    // Padding is stripped and case ignored; characters outside the alphabet are skipped, not
    // rejected.
    for (c in s.trimEnd('=').uppercase()) {
      val v = al.indexOf(c); if (v >= 0) bits.append(v.toString(2).padStart(5, '0'))
    }
    val out = ByteArrayOutputStream()
    var i = 0
    // Leftover bits short of a byte are dropped: MY gives 10 bits, 0110011000, and yields the
    // single byte 0x66.
    while (i + 8 <= bits.length) { out.write(bits.substring(i, i + 8).toInt(2)); i += 8 }
    return out.toByteArray()
  }

  /** ยอมรับ PIN แอป (admin_pin) หรือ TOTP (หน้าต่าง ±30 วิ) — ทาง exit คนคุม */
  fun canExit(ctx: Context, entered: String): Boolean {
    // Missing or unparsable config becomes an empty object, so both checks below see empty strings
    // and the result is false.
    val conf = runCatching {
      JSONObject(Session.prefs(ctx).getString("kiosk_conf", "{}") ?: "{}")
    }.getOrDefault(JSONObject())
    val appPin = conf.optString("admin_pin")
    // Only entries of six or more characters are tried as the PIN; a six-character entry that
    // fails still goes on to the TOTP check.
    if (appPin.isNotEmpty() && entered.length >= 6 && TermKeys.checkPin(entered, appPin)) return true
    val sec = conf.optString("totp")
    if (sec.isNotEmpty() && entered.length == 6) {
      val now = System.currentTimeMillis()
      // Tries the previous, current and next 30-second step.
      return listOf(now, now - 30_000, now + 30_000).any { totp(sec, it) == entered }
    }
    return false
  }
}
