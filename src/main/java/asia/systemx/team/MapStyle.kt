package asia.systemx.team

import android.content.Context
import android.os.Build
import asia.systemx.core.net.Session
import asia.systemx.core.ui.Palette
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject
import org.maplibre.android.MapLibre
import org.maplibre.android.geometry.LatLngBounds
import org.maplibre.android.offline.OfflineManager
import org.maplibre.android.offline.OfflineRegion
import org.maplibre.android.offline.OfflineRegionError
import org.maplibre.android.offline.OfflineRegionStatus
import org.maplibre.android.offline.OfflineTilePyramidRegionDefinition

/**
 * Стиль карты с сервера и офлайн-загрузка тайлов на день.
 */
object MapStyle {

    fun origin(): String = BuildConfig.BASE.removeSuffix("/api")

    fun theme(ctx: Context): String {
        val t = Session.prefs(ctx).getString("theme", null) ?: Repo.get(ctx).profile().optString("theme")
        return Palette.of(t, ctx).key
    }

    /**
     * The file name includes theme and language, so each combination has its own cache and its own
     * seven-day age.
     */
    fun file(ctx: Context) = File(ctx.filesDir, "map-style-${theme(ctx)}-${lang()}.json")

    /** Язык ярлыков: kk для казахской локали, иначе ru. */
    private fun lang(): String = if (java.util.Locale.getDefault().language == "kk") "kk" else "ru"

    /**
     * Стиль карты: свежий (не старше недели) — с сервера /map/<theme>.<lang>.json,
     * ссылки на глифы, спрайт и тайлы дополняются адресом сервера. Сеть
     * недоступна — прежний файл, если он есть. Вызывать не из UI-потока.
     */
    fun ensure(ctx: Context): File? {
        val f = file(ctx)
        // Cache lifetime is seven days: 7 * 24 * 3600_000 ms = 604 800 000 ms; a younger file is
        // returned without any network call.
        if (f.exists() && System.currentTimeMillis() - f.lastModified() < 7 * 24 * 3600_000L) return f
        val j = runCatching {
            (URL("${origin()}/map/${theme(ctx)}.${lang()}.json").openConnection() as HttpURLConnection).run {
                connectTimeout = 10_000
                readTimeout = 15_000
                // A body that is not a style (a captive portal's page) counts as no answer too.
                inputStream.use { JSONObject(String(it.readBytes(), Charsets.UTF_8)) }
            }
        }.getOrNull() ?: return if (f.exists()) f else null
        val o = origin()
        // Относительные ссылки стиля — на наш сервер.
        j.put("glyphs", o + j.optString("glyphs"))
        j.put("sprite", o + j.optString("sprite"))
        // Only the "osm" source is rewritten; other sources keep their URLs as delivered.
        j.optJSONObject("sources")?.optJSONObject("osm")?.let { it.put("url", o + it.optString("url")) }
        f.writeText(j.toString())
        return f
    }

    /**
     * Точки сегодняшнего дня, у которых есть координаты lat/lon.
     */
    fun points(today: List<JSONObject>): List<JSONObject> =
        today.filter { !it.isNull("lat") && !it.isNull("lon") && it.has("lat") }

    /**
     * Раз в день скачивает офлайн-регион карты (зум 11–16) вокруг сегодняшних
     * точек с небольшим запасом по краям.
     */
    fun prefetch(ctx: Context, today: List<JSONObject>) {
        if (Build.FINGERPRINT == "robolectric") return // настоящая загрузка не для тестов
        val pts = points(today)
        if (pts.isEmpty()) return
        // The day key uses the device's local date with Locale.US digits, e.g. "2024-05-01"-style,
        // so the check resets at local midnight.
        val day = java.text.SimpleDateFormat("yyyy-MM-dd", java.util.Locale.US).format(java.util.Date())
        val prefs = Session.prefs(ctx)
        // The day is written only after a completed download, so a failed or over-limit attempt
        // retries on the next call the same day.
        if (prefs.getString("map_prefetch_day", "") == day) return // за сегодня уже
        // ensure ходит в сеть — вызывать вне UI-потока; вызовы MapLibre — на главном потоке.
        val file = ensure(ctx) ?: return
        val lats = pts.map { it.optDouble("lat") }
        val lons = pts.map { it.optDouble("lon") }
        // A 0.01° margin is about 1.1 km in latitude; for a single point the box is 0.02° wide on
        // each axis.
        val bounds = LatLngBounds.from(
            lats.max() + 0.01, lons.max() + 0.01,
            lats.min() - 0.01, lons.min() - 0.01,
        )
        android.os.Handler(android.os.Looper.getMainLooper()).post {
            MapLibre.getInstance(ctx)
            val def = OfflineTilePyramidRegionDefinition(
                "file://" + file.path, bounds, 11.0, 16.0, ctx.resources.displayMetrics.density,
            )
            OfflineManager.getInstance(ctx).run {
                setOfflineMapboxTileCountLimit(MAX_TILES)
                // The region metadata is the day string in UTF-8, identifying which day the region
                // was fetched for.
                createOfflineRegion(def, day.toByteArray(Charsets.UTF_8), object : OfflineManager.CreateOfflineRegionCallback {
                    override fun onCreate(offlineRegion: OfflineRegion) {
                        // Older regions (other days, unfinished tries; ids only grow) are deleted,
                        // so only the newest one keeps tiles.
                        listOfflineRegions(object : OfflineManager.ListOfflineRegionsCallback {
                            override fun onList(offlineRegions: Array<OfflineRegion>?) {
                                offlineRegions?.filter { it.id < offlineRegion.id }?.forEach {
                                    it.delete(object : OfflineRegion.OfflineRegionDeleteCallback {
                                        override fun onDelete() {}
                                        override fun onError(error: String) {}
                                    })
                                }
                            }
                            override fun onError(error: String) {}
                        })
                        offlineRegion.setObserver(object : OfflineRegion.OfflineRegionObserver {
                            override fun onStatusChanged(status: OfflineRegionStatus) {
                                // Загрузка завершена — останавливаем регион и отмечаем день.
                                if (status.isComplete) {
                                    // Setting the region inactive after completion stops further
                                    // download activity for this region.
                                    offlineRegion.setDownloadState(OfflineRegion.STATE_INACTIVE)
                                    prefs.edit()
                                        .putString("map_prefetch_day", day)
                                        .putLong("map_prefetch_bytes", status.completedResourceSize)
                                        .apply()
                                }
                            }
                            override fun mapboxTileCountLimitExceeded(limit: Long) {
                                // Exceeding MAX_TILES stops the download without recording the
                                // day, so it is attempted again later.
                                offlineRegion.setDownloadState(OfflineRegion.STATE_INACTIVE)
                            }
                            override fun onError(error: OfflineRegionError) {}
                        })
                        offlineRegion.setDownloadState(OfflineRegion.STATE_ACTIVE)
                    }
                    override fun onError(error: String) {}
                })
            }
        }
    }

    // Предел числа тайлов офлайн-региона MapLibre.
    const val MAX_TILES = 3000L
}
