// Stand-in for the app's backend (`/auth/...`, `/team/device/...`), which can't be had here.
// A plain HTTP server on 127.0.0.1 (the JDK's com.sun.net.httpserver) over an in-memory model
// seeded from the JSON files in stubs/backend/data (merged by their top-level keys). It answers only
// the endpoints the app calls, computed from that model; acts (`/team/device/act`) change it.
// Tests start it in-process (Backend.shared()); the README's start command starts it too.
package backend

import asia.systemx.team.BuildConfig
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.net.URI
import org.json.JSONArray
import org.json.JSONObject

/** One request as the routes see it: the caller (by token), the path, the query and the body. */
class Req(val method: String, val path: String, val query: Map<String, String>, val body: JSONObject,
          val bytes: ByteArray, val user: JSONObject?, val contentType: String)

/** An answer other than 200: the app's Api turns it into an ApiError(status, message, wipe). */
class Fail(val status: Int, message: String, val wipe: Boolean = false) : Exception(message)

class Backend(val port: Int) {
  /** The model: the merged data files, changed by the calls. */
  var model = JSONObject()
  /** Everything the app sent, oldest first: "METHOD /path" → body (acts carry kind/params). */
  val received = mutableListOf<Pair<String, JSONObject>>()
  /** What the stand-in "sent" by other channels, e.g. one-time codes (also printed). */
  val outbox = mutableListOf<String>()
  private val routes = mutableListOf<Triple<String, Regex, (Req, MatchResult) -> Any>>()
  private val acts = mutableMapOf<String, (Req, JSONObject) -> JSONObject>()
  private var server: HttpServer? = null
  val base get() = "http://127.0.0.1:$port/api"

  init {
    reset()
    feedRoutes()
    authRoutes()
    callsRoutes()
    tabelRoutes()
    homeRoutes()
    pointRoutes()
    fieldRoutes()
    standRoutes()
  }

  /** A route: [pattern] is a regex over the path after /api (anchored). */
  fun on(method: String, pattern: String, handler: (Req, MatchResult) -> Any) {
    routes += Triple(method, Regex(pattern), handler)
  }

  /** An act kind for /team/device/act: gets the params, answers the act's result. */
  fun act(kind: String, handler: (Req, JSONObject) -> JSONObject) { acts[kind] = handler }

  /** Reseeds the model from the data files and forgets what was received. */
  fun reset() {
    val m = JSONObject()
    dataDir().listFiles { f -> f.name.endsWith(".json") }!!.sorted().forEach { f ->
      val o = JSONObject(f.readText()); o.keys().forEach { k -> m.put(k, o.get(k)) }
    }
    synchronized(this) { model = m; received.clear(); outbox.clear() }
  }

  /**
   * Serves on the port. The server is one for the JVM (kept in the system properties, whose types
   * every Robolectric sandbox shares): a copy of this class in another sandbox takes it over by
   * pointing its handler at itself, so no port is closed and bound again.
   */
  fun start(): Backend {
    val props = System.getProperties()
    val s = props[KEY] as? HttpServer ?: bind().also { it.start(); props[KEY] = it }
    runCatching { s.removeContext("/") }
    s.createContext("/") { ex -> serve(ex) }
    props[OWNER] = this; server = s
    return this
  }

  private fun bind(): HttpServer {
    // A port just closed by the previous run stays taken for a while (TIME-WAIT): wait for it.
    val until = System.currentTimeMillis() + 90_000
    while (true) try { return HttpServer.create(InetSocketAddress("127.0.0.1", port), 0) }
      catch (e: java.net.BindException) {
        if (System.currentTimeMillis() > until)
          throw IllegalStateException("port $port is busy (another run?): build with another -Dteam.base port", e)
        Thread.sleep(1000)
      }
  }

  /** Closes the port (the app then finds no server); [start] opens it again. */
  fun stop() { server?.stop(0); server = null; System.getProperties().remove(KEY); System.getProperties().remove(OWNER) }

  /** The model's list under [key] as JSONObjects (a live view: changing one changes the model). */
  fun list(key: String): List<JSONObject> = model.optJSONArray(key).objs()

  fun userByToken(token: String): JSONObject? = (list("users") + list("stand_devices")).firstOrNull { it.optString("token") == token }

  private fun serve(ex: HttpExchange) {
    val (status, out) = try {
      val uri = URI(ex.requestURI.toString())
      val path = uri.rawPath.removePrefix("/api")
      val query = (uri.rawQuery ?: "").split("&").filter { it.contains("=") }
        .associate { it.substringBefore("=") to java.net.URLDecoder.decode(it.substringAfter("="), "UTF-8") }
      val bytes = ex.requestBody.readBytes()
      val type = ex.requestHeaders.getFirst("Content-Type") ?: ""
      val body = if (type.startsWith("application/json") && bytes.isNotEmpty())
        JSONObject(String(bytes, Charsets.UTF_8)) else JSONObject()
      val token = (ex.requestHeaders.getFirst("Authorization") ?: "").removePrefix("Bearer ").trim()
      synchronized(this) {
        val req = Req(ex.requestMethod, path, query, body, bytes, userByToken(token), type)
        received += "${req.method} $path" to body
        200 to handle(req)
      }
    } catch (f: Fail) {
      f.status to JSONObject().put("error", f.message).put("wipe", f.wipe)
    } catch (e: Exception) {
      e.printStackTrace()
      500 to JSONObject().put("error", e.toString())
    }
    val bytes = when (out) { is ByteArray -> out; else -> out.toString().toByteArray() }
    ex.responseHeaders.add("Content-Type", if (out is ByteArray) "application/octet-stream" else "application/json; charset=utf-8")
    ex.sendResponseHeaders(status, bytes.size.toLong())
    ex.responseBody.use { it.write(bytes) }
  }

  private fun handle(req: Req): Any {
    if (req.method == "POST" && req.path == "/team/device/act") {
      val user = req.user ?: throw Fail(401, "unauthorized")
      val kind = req.body.optString("kind")
      val handler = acts[kind] ?: throw Fail(400, "unknown act $kind")
      // Each client_id is applied once: a replay from the offline queue answers the first result.
      val seen = model.optJSONObject("acts_done") ?: JSONObject().also { model.put("acts_done", it) }
      val id = req.body.optString("client_id")
      seen.optJSONObject(id)?.let { return it }
      model.getJSONArray("acts").put(JSONObject().put("kind", kind).put("user", user.optString("id"))
        .put("client_id", id).put("params", req.body.optJSONObject("params") ?: JSONObject()))
      return handler(req, req.body.optJSONObject("params") ?: JSONObject()).also { seen.put(id, it) }
    }
    for ((m, re, h) in routes) {
      if (m != req.method) continue
      val match = re.matchEntire(req.path) ?: continue
      // Only the device API needs a token: /auth/ and the files at the origin (release file, map style) don't.
      if (req.path.startsWith("/team/") && req.user == null && !req.path.matches(Regex("/team/device/(login|pair).*")))
        throw Fail(401, "unauthorized")
      return h(req, match)
    }
    throw Fail(404, "no route ${req.method} ${req.path}")
  }

  companion object {
    private const val KEY = "backend.stand-in.server"
    private const val OWNER = "backend.stand-in.owner"
    @Volatile private var shared: Backend? = null

    /** The stand-in on BuildConfig.BASE's port, started once (again after a stop, or when another
     *  sandbox's copy took the port over); [reseed] reloads the data files. */
    fun shared(reseed: Boolean = false): Backend = synchronized(this) {
      val uri = URI(BuildConfig.BASE)
      require(uri.host == "127.0.0.1" || uri.host == "localhost") {
        "BuildConfig.BASE is ${BuildConfig.BASE}: build with -Dteam.base=http://127.0.0.1:PORT/api"
      }
      val b = shared ?: Backend(uri.port).also { shared = it }
      if (System.getProperties()[OWNER] !== b) b.start()
      b.also { if (reseed) it.reset() }
    }

    fun dataDir(): File = listOf(File("stubs/backend/data"), File("../stubs/backend/data")).first { it.isDirectory }
  }
}

fun JSONArray?.objs(): List<JSONObject> =
  if (this == null) emptyList() else (0 until length()).map { getJSONObject(it) }
