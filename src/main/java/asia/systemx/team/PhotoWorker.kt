package asia.systemx.team

import android.content.Context
import androidx.work.Worker
import androidx.work.WorkerParameters

/** Дожимает фото из контейнера: сеть вернулась, ОС разбудила — уезжает само. */
class PhotoWorker(ctx: Context, params: WorkerParameters) : Worker(ctx, params) {
    /**
     * Retry keeps files on disk; WorkManager reruns the work with backoff until every file
     * uploads.
     */
    override fun doWork() =
        if (Photos.uploadAll(applicationContext)) Result.success() else Result.retry()
}
