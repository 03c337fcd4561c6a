/*
 * Reads the device location and judges whether it can be used: a reading counts as good only if it
 * is at most 30 seconds old and accurate to 50 metres or better. Every lookup first checks
 * allowed. lastKnown returns cached readings at once, while current asks one provider for a fresh
 * reading and reports the result through its callback, giving null on timeout or when no lookup
 * can start. put writes a reading and its flags into a JSON payload.
 */
package asia.systemx.team

import android.Manifest
import android.annotation.SuppressLint
import android.content.Context
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Build
import android.os.Bundle
import android.os.CancellationSignal
import android.os.Handler
import android.os.Looper
import android.os.SystemClock

import androidx.core.content.ContextCompat

import org.json.JSONObject

// phone location fixes with quality flags
object Fix {
    const val MAX_AGE_MS = 30_000L
    const val MAX_ACC_M = 50f
    const val TIMEOUT_MS = 10_000L

    // either grant lets a fix through
    fun allowed(ctx: Context): Boolean =
        ContextCompat.checkSelfPermission(ctx, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED ||
        ContextCompat.checkSelfPermission(ctx, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED

    /**
     * API 31 and later use isMock; older versions read the deprecated provider flag.
     */
    fun mock(l: Location): Boolean = if (Build.VERSION.SDK_INT >= 31) l.isMock else l.isFromMockProvider

    // age against the time since boot, so wall-clock changes don't affect it
    fun ageMs(l: Location): Long = (SystemClock.elapsedRealtimeNanos() - l.elapsedRealtimeNanos) / 1_000_000

    /**
     * Both limits are inclusive, so a reading exactly 30 000 ms old with 50.0 m accuracy still
     * passes.
     */
    fun good(l: Location?): Boolean = l != null && ageMs(l) <= MAX_AGE_MS && l.accuracy <= MAX_ACC_M

    // no_fix marks readings that are missing, stale, too coarse or declined
    fun put(p: JSONObject, l: Location?, noFix: Boolean): JSONObject {
        // Coordinates are written even for a bad reading. Accuracy is cut to whole metres and age
        // to whole seconds, so 12.7 m and 4 999 ms become 12 and 4. The mock key appears only when
        // true.
        if (l != null) p.put("lat", l.latitude).put("lon", l.longitude).put("acc", l.accuracy.toInt()).put("age_s", ageMs(l) / 1000).apply { if (mock(l)) put("mock", true) }
        if (noFix || l == null || !good(l)) p.put("no_fix", true)
        return p
    }

    // cached readings only, no radio; the most accurate recent one wins
    @SuppressLint("MissingPermission")
    fun lastKnown(ctx: Context, maxAgeMs: Long = 10 * 60_000L): Location? {
        if (!allowed(ctx)) return null
        val lm = ctx.getSystemService(LocationManager::class.java) ?: return null
        // A provider whose cached read throws or returns null is dropped. Among readings younger
        // than maxAgeMs, the one with the smallest accuracy radius wins, and the result is null if
        // none qualify.
        return lm.getProviders(true).mapNotNull { runCatching { lm.getLastKnownLocation(it) }.getOrNull() }
            .filter { ageMs(it) < maxAgeMs }.minByOrNull { it.accuracy }
    }

    @SuppressLint("MissingPermission")
    fun current(ctx: Context, then: (Location?) -> Unit) {
        if (!allowed(ctx)) return then(null)
        val lm = ctx.getSystemService(LocationManager::class.java) ?: return then(null)
        // GPS is preferred over network; with neither enabled the callback gets null at once.
        val provider = when {
            lm.isProviderEnabled(LocationManager.GPS_PROVIDER) -> LocationManager.GPS_PROVIDER
            lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER) -> LocationManager.NETWORK_PROVIDER
            else -> return then(null)
        }
        val handler = Handler(Looper.getMainLooper())
        // done lets then run only once, whichever of the reading and the timeout comes first. Both
        // are delivered on the main thread.
        var done = false
        fun finish(l: Location?) { if (!done) { done = true; then(l) } }
        if (Build.VERSION.SDK_INT >= 30) {
            val signal = CancellationSignal()
            lm.getCurrentLocation(provider, signal, ContextCompat.getMainExecutor(ctx)) { finish(it) }
            // After TIMEOUT_MS the request is cancelled and null is delivered; finish then ignores
            // a late reading.
            handler.postDelayed({ signal.cancel(); finish(null) }, TIMEOUT_MS)
        } else {
            val listener = object : LocationListener {
                override fun onLocationChanged(l: Location) { lm.removeUpdates(this); finish(l) }
                @Deprecated("old api")
                override fun onStatusChanged(provider: String?, status: Int, extras: Bundle?) = Unit
            }
            lm.requestSingleUpdate(provider, listener, Looper.getMainLooper())
            handler.postDelayed({ lm.removeUpdates(listener); finish(null) }, TIMEOUT_MS)
        }
    }
}
