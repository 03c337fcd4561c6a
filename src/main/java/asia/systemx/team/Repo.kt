package asia.systemx.team

import android.app.NotificationManager
import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import asia.systemx.core.net.Api
import asia.systemx.core.net.ApiError
import asia.systemx.core.net.Queue
import asia.systemx.core.net.Session
import java.io.IOException
import java.util.UUID
import java.util.concurrent.Executors
import org.json.JSONObject

/**
 * App-wide singleton: the single owner of the [Api] client, the offline [Queue], and the
 * expired-token wipe rule.
 */
class Repo private constructor(private val ctx: Context) {

    val queue by lazy { Queue(ctx) }

    /** Tests inject a pointed-at Api; otherwise the build's server, BuildConfig.BASE. */
    private var apiOverride: Api? = null
    /**
     * Without an override, each read builds a new Api, so no client state lasts between calls.
     */
    val api: Api get() = apiOverride ?: Api(ctx, BuildConfig.BASE)

    @Volatile var online = true   // flipped by Api results + net callback
    var onWipe: (() -> Unit)? = null      // called when the session is wiped
    var onToast: ((String) -> Unit)? = null
    var onChange: (() -> Unit)? = null
    private val pool = Executors.newFixedThreadPool(3)

    fun loggedIn(): Boolean = Session.token(ctx).isNotEmpty()
    fun profile(): JSONObject = Session.profile(ctx)
    fun kind(): String = profile().optString("kind", "team")
    fun role(): String = if (kind() == "point") "point" else profile().optString("role", "manager")

    /** Token death is global: one rule, one place. Notifications are cleared with it. */
    fun wipe() {
        Session.wipe(ctx); queue.clear()
        ctx.getSystemService(NotificationManager::class.java)?.cancelAll()
        onWipe?.invoke()
    }

    /** After a successful provision: persist, then pull the authoritative profile once. */
    fun signIn(res: JSONObject) {
        val token = res.optString("token")
        // The profile is a copy of the response minus "token", so the token is stored once and the
        // caller's object stays whole.
        val profile = JSONObject(res.toString()).apply { remove("token") }
        Session.save(ctx, token, profile)
        // A failed profile fetch is swallowed; the provision response stays as the saved profile
        // and sign-in still goes on.
        runCatching { Session.setProfile(ctx, api.call("GET", "/team/device/me")) }
        Push.init(ctx); PollService.start(ctx)
    }

    /** Run off the main thread. Failures are caught; API errors go through [handle]. */
    fun async(block: () -> Unit) {
        pool.execute { runCatching(block).onFailure { handle(it) } }
    }

    private fun handle(e: Throwable) {
        // Only here a 401 or a server-flagged wipe drops the session, with the queue and
        // notifications, as wipe() does.
        if (e is ApiError && (e.wipe || e.status == 401)) {
            wipe()
        }
    }

    /** GET-with-offline-cache: the one pattern every read screen uses. Returns fresh or cached. */
    fun load(key: String, path: String): JSONObject? = try {
        val res = api.call("GET", path)
        // The cache is written only on success; an ApiError or IOException falls back to the last
        // good copy, or null if none parses.
        Session.cache(ctx, key, res.toString()); online = true; res
    } catch (e: ApiError) { handle(e); cached(key) }
    catch (e: IOException) { online = false; cached(key) }

    fun cached(key: String): JSONObject? =
        Session.cached(ctx, key).first?.let { runCatching { JSONObject(it) }.getOrNull() }

    fun cachedAt(key: String): Long = Session.cached(ctx, key).second

    /**
     * The action spine. Same `client_id` whether it goes out live or ships later from the queue.
     */
    fun act(kind: String, params: JSONObject, queuedToast: Int = R.string.toast_queued,
            okToast: String? = null, done: ((JSONObject?) -> Unit)? = null) {
        // The id is made before going async so one tap always maps to one client_id, whichever
        // path sends it.
        val clientId = UUID.randomUUID().toString()
        async {
            try {
                val res = api.call("POST", "/team/device/act",
                    JSONObject().put("client_id", clientId).put("kind", kind)
                        .put("params", params))
                online = true
                val msg = res.optString("message").ifEmpty { okToast ?: "" }
                if (msg.isNotEmpty()) onToast?.invoke(msg)
                done?.invoke(res)
            } catch (e: ApiError) {
                // A null message becomes an empty toast; done gets null to mark a failure that was
                // not queued.
                handle(e); onToast?.invoke(e.message ?: ""); done?.invoke(null)
            } catch (e: IOException) {
                online = false
                // The queued copy carries "late" and reuses clientId, so a live attempt and its
                // later replay share one client_id; params itself is copied first and never
                // changed.
                queue.add(kind, JSONObject(params.toString()).put("late", true), clientId)
                onToast?.invoke(ctx.getString(queuedToast))
                done?.invoke(JSONObject().put("queued", true))
            }
            onChange?.invoke()
        }
    }

    /** Drains the offline queue in the background. */
    fun flush() {
        async {
            val before = queue.size
            // An empty queue returns early, so no toast, no onChange and no change to online.
            if (before == 0) return@async
            val ran = queue.flush(api)
            online = true
            if (ran > 0) onToast?.invoke(ctx.resources.getQuantityString(
                R.plurals.toast_flushed, ran, ran))
            onChange?.invoke()
        }
    }

    /** Tracks connectivity; flushes the queue when a network becomes available. */
    fun watchNetwork() {
        val cm = ctx.getSystemService(ConnectivityManager::class.java) ?: return
        cm.registerDefaultNetworkCallback(object : ConnectivityManager.NetworkCallback() {
            override fun onAvailable(network: Network) { online = true; flush(); onChange?.invoke() }
            override fun onLost(network: Network) { online = false; onChange?.invoke() }
            override fun onCapabilitiesChanged(network: Network, caps: NetworkCapabilities) {
                // Capability changes set online without calling onChange or flush.
                online = caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            }
        })
    }

    companion object {
        @Volatile private var inst: Repo? = null
        fun get(ctx: Context): Repo = inst ?: synchronized(this) {
            // Holds applicationContext so the singleton never keeps an Activity alive.
            inst ?: Repo(ctx.applicationContext).also { inst = it }
        }
        /** A Repo with an injected Api for tests; it also becomes the shared instance. */
        fun forTests(ctx: Context, api: Api): Repo =
            Repo(ctx).also { it.apiOverride = api; inst = it }
    }
}
