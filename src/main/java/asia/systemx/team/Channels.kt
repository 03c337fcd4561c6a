/*
 * Registers the app's notification channels: create walks a fixed map of channel id to string
 * resource, picks an importance for each id and hands each channel to the NotificationManager.
 */
package asia.systemx.team

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.media.AudioAttributes
import android.media.RingtoneManager

object Channels {
  val TYPES = listOf("sx_inbox","sx_tasks","sx_docs","sx_ratings","sx_visits","sx_point","sx_bridge","sx_other","sx_service")
  fun create(ctx: Context) {
    val nm = ctx.getSystemService(NotificationManager::class.java)
    val defs = mapOf("sx_inbox" to R.string.ch_inbox,"sx_tasks" to R.string.ch_tasks,"sx_docs" to R.string.ch_docs,"sx_ratings" to R.string.ch_ratings,"sx_visits" to R.string.ch_visits,"sx_point" to R.string.ch_point,"sx_bridge" to R.string.ch_bridge,"sx_other" to R.string.ch_other,"sx_service" to R.string.ch_service)
    for ((id, name) in defs) {
      // Importance by id: sx_service gets MIN, sx_other gets DEFAULT, and every other id, sx_point
      // and sx_bridge included, gets HIGH.
      val imp = when (id) { "sx_point","sx_bridge" -> NotificationManager.IMPORTANCE_HIGH; "sx_other" -> NotificationManager.IMPORTANCE_DEFAULT; "sx_service" -> NotificationManager.IMPORTANCE_MIN; else -> NotificationManager.IMPORTANCE_HIGH }
      val ch = NotificationChannel(id, ctx.getString(name), imp)
      // point and bridge channels ring with the alarm sound and pass through Do Not Disturb
      if (id == "sx_point" || id == "sx_bridge") {
        ch.setBypassDnd(true)
        ch.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM),
          AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_ALARM).build())
        ch.enableVibration(true)
      }
      // If a channel with this id already exists, the system keeps its sound and Do Not Disturb
      // settings, so changes here reach only new channel ids or fresh installs.
      nm.createNotificationChannel(ch)
    }
  }
}
