/*
 * Asks the system why this app's processes recently ended and maps each numeric reason code to a
 * short label. Below API 30 (R) it returns an empty list, because getHistoricalProcessExitReasons
 * is not available there.
 */
package asia.systemx.core.device

import android.app.ActivityManager
import android.app.ApplicationExitInfo
import android.content.Context
import android.os.Build

/** Взгляд операционной системы на причины завершения процесса (API 30+). */
object Exits {
    fun recent(ctx: Context, limit: Int = 10): List<String> {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) return emptyList()
        val am = ctx.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        // A pid of 0 requests records for every process of the package. limit caps the count, and
        // a limit of 0 returns all records.
        return am.getHistoricalProcessExitReasons(ctx.packageName, 0, limit)
            .map { info -> reason(info.reason) }
    }

    /**
     * Java and native crashes both map to crash, user-requested and user-stopped exits map to
     * user, and any unlisted code maps to other.
     */
    fun reason(code: Int): String = when (code) {
        ApplicationExitInfo.REASON_CRASH, ApplicationExitInfo.REASON_CRASH_NATIVE -> "crash"
        ApplicationExitInfo.REASON_ANR                                            -> "anr"
        ApplicationExitInfo.REASON_LOW_MEMORY                                     -> "low_memory"
        ApplicationExitInfo.REASON_USER_REQUESTED,
        ApplicationExitInfo.REASON_USER_STOPPED                                   -> "user"
        ApplicationExitInfo.REASON_FREEZER                                        -> "freezer"
        ApplicationExitInfo.REASON_EXCESSIVE_RESOURCE_USAGE                       -> "battery"
        else                                                                      -> "other"
    }
}
