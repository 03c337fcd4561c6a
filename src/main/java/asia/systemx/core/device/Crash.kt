/*
 * Installs a default uncaught-exception handler that writes a short, scrubbed crash report to the
 * app's files directory and then passes the exception on to the handler that was set before.
 * pending reads that report once and deletes it.
 */
package asia.systemx.core.device

import android.content.Context
import android.os.Build
import java.io.File

/** Оболочка над стандартным UncaughtExceptionHandler: пишем файл, дальше
 *  отдаём предыдущему обработчику. */
object Crash {
    private const val FILE = "sx_crash.txt"

    fun install(ctx: Context, version: String) {
        // Captured before replacing, so the earlier handler still runs after the file is written.
        val prev = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler { thread, ex ->
            runCatching {
                val trace = ex.stackTrace.take(30)
                    .joinToString("\n") { Scrub.line(it.toString()) }
                // Report layout: version, device model and SDK on line one, the exception class on
                // line two, then up to 30 scrubbed frames.
                File(ctx.filesDir, FILE).writeText(
                    "$version ${Build.MODEL} ${Build.VERSION.SDK_INT}\n" +
                        "${ex.javaClass.name}\n$trace")
            }
            // Sits outside runCatching, so a failed write still reaches the previous handler.
            prev?.uncaughtException(thread, ex)
        }
    }

    fun pending(ctx: Context): List<String>? {
        val f = File(ctx.filesDir, FILE)
        if (!f.exists()) return null
        val lines = f.readLines().map { Scrub.line(it) }
        // Deleting after reading returns each report once. A missing file gives null.
        f.delete()
        return lines
    }
}
