/*
 * Fetches a JSON release description with a plain GET and builds a Release from it, returning null
 * on any failure. The client itself decides whether this device falls in the rollout and whether
 * the offered version is newer.
 */
package asia.systemx.core.device

import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.URL

/** Проверка обновлений: обычный GET к JSON-описанию релиза.
 *  Раскатка и сравнение версий — на клиенте. */
object Updates {
    fun check(url: String): Release? {
        return try {
            val conn = (URL(url).openConnection() as HttpURLConnection).apply {
                connectTimeout = 10_000; readTimeout = 15_000
            }
            val json = conn.inputStream.bufferedReader().use { it.readText() }
            val o = JSONObject(json)
            Release(
                version = o.optString("version"),
                code = o.optInt("version_code", o.optInt("code")),
                url = o.optString("apk"),
                minVersion = o.optString("min_version"),
                rollout = o.optInt("rollout", 100),
                sha = o.optString("sha"),
            )
        } catch (e: Throwable) { null }
    }

    /** Стабильная корзина устройства 0..99 — попадание в раскатку, если
     *  корзина меньше доли rollout. */
    fun inRollout(deviceId: Int, rollout: Int): Boolean =
        rollout >= 100 || Math.floorMod(deviceId * 37 + 11, 100) < rollout

    /**
     * Compares dot-separated numbers position by position, treating missing or non-numeric parts
     * as 0. For example, 1.2 against 1.2.1 is true (0 < 1), 1.10 against 1.9 is false, and equal
     * versions are false.
     */
    fun newer(current: String, offered: String): Boolean {
        fun parts(v: String) = v.split(".").map { it.toIntOrNull() ?: 0 }
        val c = parts(current); val o = parts(offered)
        for (i in 0 until maxOf(c.size, o.size)) {
            val a = c.getOrElse(i) { 0 }; val b = o.getOrElse(i) { 0 }
            if (a != b) return b > a
        }
        return false
    }
}
