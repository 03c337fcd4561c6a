package asia.systemx.core.net

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject
import java.io.IOException
import java.util.UUID

/**
 * Acts that could not be sent, kept on disk (SharedPreferences, written with commit) until
 * [flush] delivers them. Every instance works on the same stored list under one lock.
 */
class Queue(ctx: Context) {
    private val prefs = ctx.getSharedPreferences("sx_queue", Context.MODE_PRIVATE)

    val size: Int get() = synchronized(lock) { load().length() }

    fun add(kind: String, params: JSONObject, clientId: String = UUID.randomUUID().toString()) {
        synchronized(lock) {
            save(load().put(JSONObject().put("client_id", clientId).put("kind", kind).put("params", params)))
        }
    }

    fun clear() { synchronized(lock) { prefs.edit().remove(KEY).commit() } }

    /**
     * Posts the acts oldest first, each with its own client_id, and returns how many the server
     * took. The network calls run outside the lock, so [add] never waits on them.
     *  - no connection, or a server fault (5xx): stop; this act and the rest stay;
     *  - 401 or the wipe flag: the act stays for the next sign-in, and the error is rethrown so
     *    the caller drops the session;
     *  - any other refusal (4xx): the server would refuse it again, so it is dropped and the rest
     *    go on — one bad act never blocks the queue.
     */
    fun flush(api: Api): Int = synchronized(flushing) {
        // This is a snapshot. Acts added during the flush wait for the next one.
        val acts = synchronized(lock) { load() }
        var sent = 0
        for (i in 0 until acts.length()) {
            val act = acts.getJSONObject(i)
            try {
                api.call("POST", "/team/device/act", act)
                sent++
            } catch (e: ApiError) {
                // Leaving here keeps this act and all the later ones stored.
                if (e.wipe || e.status == 401) throw e
                if (e.status >= 500) break
            } catch (e: IOException) {
                break
            }
            // Removal is by client_id, not by index, since [add] may have grown the stored list
            // meanwhile. It is reached after a success and after a 4xx refusal.
            remove(act.getString("client_id"))
        }
        sent
    }

    private fun remove(clientId: String) = synchronized(lock) {
        val all = load(); val left = JSONArray()
        for (i in 0 until all.length())
            all.getJSONObject(i).let { if (it.optString("client_id") != clientId) left.put(it) }
        save(left)
    }

    /**
     * Stored text that does not parse counts as an empty queue.
     */
    private fun load(): JSONArray =
        prefs.getString(KEY, null)?.let { runCatching { JSONArray(it) }.getOrNull() } ?: JSONArray()

    /**
     * commit writes before returning, so an act is on disk once [add] returns.
     */
    private fun save(a: JSONArray) { prefs.edit().putString(KEY, a.toString()).commit() }

    private companion object {
        const val KEY = "acts"
        /**
         * This lock is shared by every instance because they all read and write the same prefs
         * key.
         */
        val lock = Any()
        /**
         * Only one flush runs at a time across instances, so no act is posted twice by two
         * flushes.
         */
        val flushing = Any()
    }
}
