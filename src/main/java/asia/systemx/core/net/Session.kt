package asia.systemx.core.net

import android.content.Context
import android.content.SharedPreferences
import org.json.JSONObject

/**
 * The signed-in device: token and profile, the cached answers of the read screens, and the
 * settings (prefs). Settings outlive a wipe; the session and the cache do not.
 */
object Session {
    fun prefs(ctx: Context): SharedPreferences =
        ctx.getSharedPreferences("sx_prefs", Context.MODE_PRIVATE)

    private fun session(ctx: Context) = ctx.getSharedPreferences("sx_session", Context.MODE_PRIVATE)
    private fun store(ctx: Context) = ctx.getSharedPreferences("sx_cache", Context.MODE_PRIVATE)

    /**
     * This is "" when signed out. Api then sends no Authorization header.
     */
    fun token(ctx: Context): String = session(ctx).getString("token", null) ?: ""

    /** The saved profile, or an empty object when there is none. */
    fun profile(ctx: Context): JSONObject =
        session(ctx).getString("profile", null)?.let { runCatching { JSONObject(it) }.getOrNull() }
            ?: JSONObject()

    fun save(ctx: Context, token: String, profile: JSONObject) {
        // apply writes to disk in the background, but the new values are readable at once.
        session(ctx).edit().putString("token", token).putString("profile", profile.toString()).apply()
    }

    fun setProfile(ctx: Context, json: JSONObject) {
        session(ctx).edit().putString("profile", json.toString()).apply()
    }

    /** Drops the token, the profile and every cached answer. */
    fun wipe(ctx: Context) {
        // The settings in "sx_prefs" are not touched.
        session(ctx).edit().clear().apply()
        store(ctx).edit().clear().apply()
    }

    fun cache(ctx: Context, key: String, text: String) {
        // The time sits under key + "@at" in the same file, so [wipe] drops it with the text.
        store(ctx).edit().putString(key, text).putLong("$key@at", System.currentTimeMillis()).apply()
    }

    /** The cached text and when it was cached (ms), or (null, 0) when nothing is cached. */
    fun cached(ctx: Context, key: String): Pair<String?, Long> {
        val p = store(ctx)
        val text = p.getString(key, null) ?: return null to 0L
        // This is 0 when the text is there but its time is not.
        return text to p.getLong("$key@at", 0L)
    }
}
