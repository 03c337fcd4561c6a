package asia.systemx.team

import android.annotation.SuppressLint
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Build
import android.os.IBinder
import android.os.Looper
import androidx.core.app.NotificationCompat
import java.util.UUID
import org.json.JSONObject

/**
 * Трекинг в пути: пока хоть один визит «поехал», шлёт точки на сервер (act track).
 * Ни одного «поехал» в кэше списка — сам останавливается.
 */
class TrackService : Service() {

  private var lm: LocationManager? = null
  /**
   * Start time of this instance. Cache written before it may predate the visit that started
   * tracking.
   */
  private val since = System.currentTimeMillis()

  private val listener = object : LocationListener {
    override fun onLocationChanged(l: Location) = send(l)
    @Deprecated("old api")
    override fun onStatusChanged(provider: String?, status: Int, extras: android.os.Bundle?) = Unit
    override fun onProviderEnabled(provider: String) = Unit
    override fun onProviderDisabled(provider: String) = Unit
  }

  @SuppressLint("MissingPermission")
  override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
    val n = NotificationCompat.Builder(this, "sx_service")
      .setSmallIcon(R.mipmap.ic_launcher).setContentTitle(getString(R.string.track_title))
      .setContentText(getString(R.string.track_text))
      .setOngoing(true).setPriority(NotificationCompat.PRIORITY_LOW).build()
    // On API 34+ the foreground service type must be passed. This runs before any stopSelf because
    // a service started with startForegroundService must call startForeground promptly.
    if (Build.VERSION.SDK_INT >= 34) startForeground(8, n, ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION)
    else startForeground(8, n)
    // Location access may have been revoked after start.
    if (!Fix.allowed(this)) { stopSelf(); return START_NOT_STICKY }
    // Guarded so repeated start commands don't register a second listener.
    if (lm == null) {
      val m = getSystemService(LocationManager::class.java) ?: run { stopSelf(); return START_NOT_STICKY }
      // GPS, а без него — сеть; точка не чаще раза в 30 с или 50 м
      val provider = if (m.isProviderEnabled(LocationManager.GPS_PROVIDER)) LocationManager.GPS_PROVIDER
        else LocationManager.NETWORK_PROVIDER
      m.requestLocationUpdates(provider, 30_000L, 50f, listener, Looper.getMainLooper())
      lm = m
    }
    // START_STICKY lets the system restart tracking after killing the process.
    return START_STICKY
  }

  private fun send(l: Location) {
    val repo = Repo.get(this)
    // «поехал» не осталось (на месте, закрыт) — трекинг больше не нужен; кэш старше запуска
    // ещё не знает о «поехал», с которым служба стартовала
    if (repo.cachedAt("field") >= since &&
      objs(repo.cached("field")?.optJSONArray("today")).none { it.optString("status") == "way" }) { stopSelf(); return }
    val p = JSONObject().put("lat", l.latitude).put("lon", l.longitude).put("acc", l.accuracy.toInt()).put("at", Field.nowIso())
    // точка без сети не нужна потом — не в очередь, просто мимо
    repo.async { runCatching { repo.api.call("POST", "/team/device/act",
      JSONObject().put("client_id", UUID.randomUUID().toString()).put("kind", "track").put("params", p)) } }
  }

  /**
   * Unregisters the listener so no updates arrive after the service is gone.
   */
  override fun onDestroy() { lm?.removeUpdates(listener); lm = null; super.onDestroy() }
  override fun onBind(intent: Intent?): IBinder? = null

  companion object {
    fun start(ctx: Context) {
      // без доступа к геопозиции фоновая служба геолокации не запускается
      if (Fix.allowed(ctx)) ctx.startForegroundService(Intent(ctx, TrackService::class.java))
    }

    fun stop(ctx: Context) { ctx.stopService(Intent(ctx, TrackService::class.java)) }
  }
}
