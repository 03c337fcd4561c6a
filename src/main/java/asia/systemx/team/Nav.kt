/*
 * Opens a route in a navigation app or the browser, using links stored under nav.links of a JSON
 * object. installed checks the device for known packages, link and web pick a URL for a key, and
 * open hands that URL to the activity or shows a toast when there is none. sheet combines these
 * into a picker whose remember chip also sends the chosen key to the server.
 */
package asia.systemx.team

import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import asia.systemx.core.ui.Ui
import org.json.JSONObject

/** Вызов установленной навигационной программы (deep-link с запасным web-адресом). */
object Nav {
    /**
     * key matches the JSON key under nav.links and the key passed to open; label is a string
     * resource id.
     */
    data class App(val key: String, val pkg: String, val label: Int)

    val APPS = listOf(
        App("dgis", "ru.dublgis.dgismobile", R.string.nav_dgis),
        App("yandexnavi", "ru.yandex.yandexnavi", R.string.nav_yandexnavi),
        App("yandexmaps", "ru.yandex.yandexmaps", R.string.nav_yandexmaps),
        App("google", "com.google.android.apps.maps", R.string.nav_google),
    )

    /**
     * A package counts as installed only when getPackageInfo does not throw; any exception drops
     * it.
     */
    fun installed(ctx: Context): List<App> = APPS.filter {
        runCatching {
            // API 33 and above use the PackageInfoFlags overload, because the int overload is
            // deprecated there.
            if (Build.VERSION.SDK_INT >= 33) ctx.packageManager.getPackageInfo(it.pkg, PackageManager.PackageInfoFlags.of(0))
            else @Suppress("DEPRECATION") ctx.packageManager.getPackageInfo(it.pkg, 0)
        }.isSuccess
    }

    /**
     * Unknown keys, "browser" included, fall back to the browser label.
     */
    fun label(a: MainActivity, key: String): String =
        APPS.firstOrNull { it.key == key }?.let { a.s(it.label) } ?: a.s(R.string.nav_browser)

    /** deep-link навигатора: {"app":"...","web":"..."} -> если app пуст, берём web. */
    fun link(v: JSONObject, key: String): String? {
        val l = v.optJSONObject("nav")?.optJSONObject("links")?.optJSONObject(key) ?: return null
        // optString returns an empty string for a missing field, so an empty app falls back to
        // web, and two empty values give null.
        return l.optString("app").ifEmpty { l.optString("web") }.ifEmpty { null }
    }

    fun web(v: JSONObject): String? {
        val links = v.optJSONObject("nav")?.optJSONObject("links") ?: return null
        // Returns the first non-empty web URL, checked in the order dgis, yandexmaps, google;
        // yandexnavi is never checked.
        return listOf("dgis", "yandexmaps", "google").firstNotNullOfOrNull { links.optJSONObject(it)?.optString("web")?.takeIf(String::isNotEmpty) }
    }

    fun open(a: MainActivity, v: JSONObject, key: String) {
        // "browser" is the only key resolved through web instead of link.
        val url = if (key == "browser") web(v) else link(v, key)
        if (url == null) { a.ui.toast(a.s(R.string.nav_none)); return }
        a.openUrl(url)
    }

    /** Sheet выбора навигатора; запоминание предпочтения передаём сервером (visit_nav). */
    fun sheet(a: MainActivity, v: JSONObject, onPick: () -> Unit = {}) {
        val ui = a.ui
        val installed = installed(a)
        // The chip click toggles this value, and a button press reads it.
        var remember = false
        ui.sheet(a.s(R.string.nav_pick),
            if (v.optJSONObject("nav")?.optString("by") == "address") a.s(R.string.nav_by_address) else ""
        ) { box, d ->
            val row = ui.flow()
            val chk = ui.chip(a.s(R.string.nav_remember), false) { remember = !remember }
            // Replaces the chip's own handler so the alpha shows the state: 1 when on, 0.55 when
            // off.
            chk.setOnClickListener { remember = !remember; chk.alpha = if (remember) 1f else 0.55f }
            chk.alpha = 0.55f
            row.addView(chk)
            box.addView(row)

            // When remembering is on, posts visit_nav with the key, then loads "field" from
            // /team/device/field in the background and re-renders on the UI thread.
            val choose = { key: String ->
                if (remember) a.repo.act("visit_nav", JSONObject().put("navigator", key), okToast = a.s(R.string.nav_saved)) { a.repo.async { a.repo.load("field", "/team/device/field"); a.runOnUiThread(a::render) } }
                d.dismiss(); open(a, v, key); onPick()
            }
            // An app gets a button only if it is installed and its link resolves for this object.
            installed.filter { link(v, it.key) != null }.forEach { app ->
                box.addView(ui.button(a.s(app.label), Ui.Kind.SECONDARY, "route") { choose(app.key) })
            }
            if (web(v) != null) box.addView(ui.button(a.s(R.string.nav_browser), Ui.Kind.GHOST, "route") { choose("browser") })
            // The note is shown even when a browser button was added.
            if (installed.isEmpty()) box.addView(ui.note(a.s(R.string.nav_no_apps)))
        }.show()
    }
}
