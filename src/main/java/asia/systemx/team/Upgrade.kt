package asia.systemx.team

import android.content.Context
import android.provider.Settings
import asia.systemx.core.device.Updates
import asia.systemx.core.net.Session

/** Обновление приложения: файл релиза лежит у сервера (рядом с /api). Запоминаем версию, ссылку
 *  и «обязательно» только для более новой версии, в раскатку которой попало это устройство, иначе
 *  забываем их; профиль показывает карточку. Вызывать не из UI-потока. */
object Upgrade {
  fun check(ctx: Context) {
    // With no answer the stored update info is left as it was.
    val r = Updates.check("${MapStyle.origin()}/apps/team.json") ?: return
    // стабильная корзина устройства — из его ANDROID_ID
    val device = Settings.Secure.getString(ctx.contentResolver, Settings.Secure.ANDROID_ID).orEmpty().hashCode()
    val e = Session.prefs(ctx).edit()
    // Not newer than 2.0.0, or outside the rollout for this device's bucket, clears any earlier
    // offer.
    if (!Updates.newer("2.0.0", r.version) || !Updates.inRollout(device, r.rollout)) {
      e.remove("upd_version").remove("upd_url").remove("upd_must").apply(); return
    }
    // The update is mandatory when 2.0.0 is older than the release's minVersion.
    e.putString("upd_version", r.version).putString("upd_url", r.url)
      .putBoolean("upd_must", Updates.newer("2.0.0", r.minVersion)).apply()
  }
}
