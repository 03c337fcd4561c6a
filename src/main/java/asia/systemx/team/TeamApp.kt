/*
 * Application start-up. It installs crash reporting, creates notification channels, initializes
 * push, makes the repository watch the network, and schedules a unique periodic SyncWorker every
 * 15 minutes that runs only with a connected network.
 */
package asia.systemx.team

import android.app.Application
import androidx.work.Constraints
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.NetworkType
import androidx.work.PeriodicWorkRequest
import androidx.work.WorkManager
import asia.systemx.core.device.Crash
import java.util.concurrent.TimeUnit

open class TeamApp : Application() {
    override fun onCreate() {
        super.onCreate()
        // Crash reporting is installed first so failures in the setup steps below are reported.
        Crash.install(this, "2.0.0")   // репорт падений — до всего
        Channels.create(this)
        Push.init(this)
        Repo.get(this).watchNetwork()

        // Периодическая синхронизация раз в 15 минут при наличии сети.
        val req = PeriodicWorkRequest.Builder(SyncWorker::class.java, 15, TimeUnit.MINUTES)
            .setConstraints(Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED).build())
            .build()
        // KEEP leaves an already scheduled "sx-sync" job untouched, so each launch does not
        // restart its 15-minute period.
        WorkManager.getInstance(this).enqueueUniquePeriodicWork(
            "sx-sync", ExistingPeriodicWorkPolicy.KEEP, req)
    }
}
