/*
 * Runs one sync and then flushes the repo on WorkManager's background thread, and always reports
 * success.
 */
package asia.systemx.team

import android.content.Context
import androidx.work.Worker
import androidx.work.WorkerParameters

class SyncWorker(ctx: Context, p: WorkerParameters) : Worker(ctx, p) {
    override fun doWork(): Result { Sync.run(applicationContext); Repo.get(applicationContext).flush(); return Result.success() }
}
