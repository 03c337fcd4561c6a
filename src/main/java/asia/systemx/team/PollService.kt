/*
 * Keeps a foreground service running while the device is logged in, with one background thread
 * that long-polls the server's wait endpoint. Each reply's at value becomes the next since value,
 * and a sync flag in the reply runs Sync.run on that thread. The loop ends when onDestroy sets
 * alive to false or the device is logged out, and then the service stops itself.
 */
package asia.systemx.team

import android.app.Notification
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder
import androidx.core.app.NotificationCompat

/**
 * Фоновый слушатель: держит долгий запрос к серверу, пока устройство залогинено,
 * и по сигналу запускает синхронизацию.
 */
class PollService : Service() {

    @Volatile private var alive = true
    /** the one polling thread; a repeated start finds it running */
    private var loop: Thread? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val n = NotificationCompat.Builder(this, "sx_service")
            .setSmallIcon(R.mipmap.ic_launcher).setContentTitle(getString(R.string.service_title))
            .setContentText(getString(R.string.service_text))
            .setOngoing(true).setPriority(NotificationCompat.PRIORITY_MIN).build()
        if (Build.VERSION.SDK_INT >= 34)
            startForeground(7, n, ServiceInfo.FOREGROUND_SERVICE_TYPE_REMOTE_MESSAGING)
        else startForeground(7, n)
        // startForeground still runs on every start command, but a repeated start leaves the
        // running thread in place instead of starting a second one.
        if (loop?.isAlive == true) return START_STICKY
        loop = Thread {
            // Fractional seconds; a reply without at keeps the previous mark, so no window is
            // skipped.
            var since = System.currentTimeMillis() / 1000.0
            while (alive) {
                val repo = Repo.get(this@PollService)
                if (!repo.loggedIn()) break
                runCatching {
                    val r = repo.api.call("GET", "/team/device/wait?since=$since", timeoutMs = 40_000)
                    since = r.optDouble("at", since)
                    if (r.optBoolean("sync")) Sync.run(this@PollService)
                }.onFailure { Thread.sleep(15_000) }   // обрыв сети/сервера — не долбим
            }
            stopSelf()
        }.apply { start() }
        return START_STICKY
    }

    /**
     * The thread checks alive only between requests, so a call already in flight can finish before
     * the loop exits.
     */
    override fun onDestroy() { alive = false; super.onDestroy() }
    override fun onBind(intent: Intent?): IBinder? = null

    companion object {
        /** запускается, только если нужен собственный сокет и устройство залогинено */
        fun start(ctx: Context) {
            if (!Push.needsSocket(ctx)) return
            if (!Repo.get(ctx).loggedIn()) return
            ctx.startForegroundService(Intent(ctx, PollService::class.java))
        }
    }
}
