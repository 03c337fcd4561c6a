package asia.systemx.team

import android.content.Context
import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import java.io.File
import java.util.UUID
import java.util.concurrent.TimeUnit

/**
 * Фото доставки — в личном контейнере приложения (filesDir), не в галерее.
 * Файлы живут до успешной загрузки на сервер.
 */
object Photos {
    private fun dir(ctx: Context) = File(ctx.filesDir, "field-photos").apply { mkdirs() }

    /** кладём в контейнер; kind: "photo" (доставка/визит) или "sig" (подпись клиента) */
    fun keep(ctx: Context, visitId: Int, bytes: ByteArray, kind: String = "photo"): File {
        val ext = if (kind == "sig") ".png" else ".jpg"
        return File(dir(ctx), "$visitId-$kind-${UUID.randomUUID()}$ext").apply { writeBytes(bytes) }
    }

    /**
     * Counts one visit's pending photos, excluding signatures.
     */
    fun waiting(ctx: Context, visitId: Int): Int =
        dir(ctx).listFiles()?.count { it.name.startsWith("$visitId-") && !it.name.contains("-sig-") } ?: 0

    fun all(ctx: Context): Int = dir(ctx).listFiles()?.size ?: 0

    /** будит фоновую загрузку, как только появится сеть */
    fun schedule(ctx: Context) {
        val req = OneTimeWorkRequest.Builder(PhotoWorker::class.java)
            .setConstraints(Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build())
            .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 30, TimeUnit.SECONDS)
            .build()
        // APPEND_OR_REPLACE chains a new run after the current one instead of dropping it, and
        // replaces a chain whose earlier work failed or was cancelled.
        WorkManager.getInstance(ctx).enqueueUniqueWork(
            "sx-field-photos", ExistingWorkPolicy.APPEND_OR_REPLACE, req)
    }

    /** заливает все накопленные файлы и склеивает их с визитами; true — всё загружено */
    fun uploadAll(ctx: Context): Boolean {
        val repo = Repo.get(ctx)
        var ok = true
        // Oldest files go first; a missing or unreadable folder means there is nothing to send, so
        // the run counts as success.
        for (f in dir(ctx).listFiles()?.sortedBy { it.lastModified() } ?: return true) {
            // The visit id is the name prefix before the first dash, e.g. "412-photo-<uuid>.jpg"
            // gives 412.
            val visitId = f.name.substringBefore('-').toIntOrNull()
            // имя без номера визита — файл никуда не привязать, убираем
            if (visitId == null) { f.delete(); continue }
            // Signatures are told apart only by "-sig-" in the name, which keep() writes for kind
            // "sig".
            val isSig = f.name.contains("-sig-")
            // Any upload failure, including a read error, becomes null, so the file stays and the
            // run reports a retry.
            val fid = runCatching {
                repo.api.upload("/team/device/field/photo?kind=${if (isSig) "signature" else "photo"}",
                    f.readBytes(), if (isSig) "image/png" else "image/jpeg").optInt("file_id")
            }.getOrNull()
            // The file is deleted only after its id is queued for the visit; on failure it stays
            // for the next attempt.
            if (fid != null && fid > 0) {
                repo.queue.add("visit_photos",
                    org.json.JSONObject().put("visit_id", visitId).apply {
                        if (isSig) put("signature", fid) else put("photos", org.json.JSONArray().put(fid))
                    })
                f.delete()
            } else ok = false
        }
        // A flush failure is swallowed; queued entries stay in the queue and the result depends on
        // uploads only.
        runCatching { repo.queue.flush(repo.api) }
        repo.onChange?.invoke()
        return ok
    }
}
