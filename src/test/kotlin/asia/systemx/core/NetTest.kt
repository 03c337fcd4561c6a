package asia.systemx.core

import android.app.Application
import asia.systemx.core.net.Api
import asia.systemx.core.net.ApiError
import asia.systemx.core.net.Queue
import asia.systemx.core.net.Session
import com.sun.net.httpserver.HttpServer
import java.io.IOException
import java.net.InetSocketAddress
import java.net.ServerSocket
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

/** Api, Queue and Session against a local HTTP server. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class NetTest {
    private val ctx = RuntimeEnvironment.getApplication()
    /** What the server got: auth header and JSON body, oldest first. */
    private val got = mutableListOf<Pair<String?, JSONObject>>()
    private var server: HttpServer? = null

    /** A server on a free port answering each request with [answer] (status to JSON body). */
    private fun serve(answer: (JSONObject) -> Pair<Int, JSONObject>): Api {
        val s = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        s.createContext("/") { ex ->
            val body = JSONObject(String(ex.requestBody.readBytes()).ifEmpty { "{}" })
            // The handler runs on the server's own thread, so additions to got are synchronized.
            synchronized(got) { got += ex.requestHeaders.getFirst("Authorization") to body }
            val (status, out) = answer(body)
            val bytes = out.toString().toByteArray()
            ex.sendResponseHeaders(status, bytes.size.toLong())
            ex.responseBody.use { it.write(bytes) }
        }
        s.start(); server = s
        return Api(ctx, "http://127.0.0.1:${s.address.port}/api")
    }

    /** An Api pointed at a port nobody listens on. */
    private fun nowhere(): Api = Api(ctx, "http://127.0.0.1:${ServerSocket(0).use { it.localPort }}/api")

    @After fun stop() { server?.stop(0) }

    @Test fun callSendsTokenAndReturnsJson() {
        Session.save(ctx, "tok-1", JSONObject())
        val api = serve { b -> 200 to JSONObject().put("echo", b.optString("q")) }
        val r = api.call("POST", "/x", JSONObject().put("q", "привет"))
        assertEquals("привет", r.getString("echo"))
        assertEquals("Bearer tok-1", got.single().first)
    }

    @Test fun errorStatusCarriesServerMessageAndWipe() {
        val api = serve { 403 to JSONObject().put("error", "Доступ закрыт").put("wipe", true) }
        try { api.call("GET", "/x"); fail() } catch (e: ApiError) {
            assertEquals(403, e.status); assertEquals("Доступ закрыт", e.message); assertTrue(e.wipe)
        }
    }

    @Test fun noConnectionIsPlainIOException() {
        // Failing to connect surfaces as a plain IOException, not an ApiError, which tells no
        // connection apart from a server refusal.
        try { nowhere().call("GET", "/x"); fail() } catch (e: IOException) { assertFalse(e is ApiError) }
    }

    @Test fun queueSurvivesNewInstanceAndFlushesInOrder() {
        // The first act gets an explicit client id and the second does not; the new Queue below
        // still sees both, so the queue persists across instances.
        Queue(ctx).apply { add("a", JSONObject().put("n", 1), "id-1"); add("b", JSONObject()) }
        val q = Queue(ctx)
        assertEquals(2, q.size)
        assertEquals(2, q.flush(serve { 200 to JSONObject() }))
        assertEquals(listOf("a", "b"), got.map { it.second.getString("kind") })
        assertEquals("id-1", got[0].second.getString("client_id"))
        assertEquals(1, got[0].second.getJSONObject("params").getInt("n"))
        // 36 is the length of a standard UUID string, so the queue generated an id for the act
        // added without one.
        assertEquals(36, got[1].second.getString("client_id").length)
        assertEquals(0, q.size)
    }

    @Test fun queueKeepsAllWithoutConnection() {
        val q = Queue(ctx).apply { add("a", JSONObject()); add("b", JSONObject()) }
        assertEquals(0, q.flush(nowhere()))
        assertEquals(2, q.size)
    }

    @Test fun queueDropsRefusedActAndStopsAtServerFault() {
        val q = Queue(ctx)
        listOf("bad", "ok", "down", "later").forEach { q.add(it, JSONObject()) }
        val api = serve { b ->
            when (b.getString("kind")) { "bad" -> 400; "down" -> 503; else -> 200 } to JSONObject()
        }
        // Trace: "bad" gets 400 and is dropped, "ok" gets 200 and is sent, "down" gets 503 and
        // stops the flush. That makes 1 sent, with "down" and "later" left in the queue.
        assertEquals(1, q.flush(api))
        assertEquals(2, q.size)
        got.clear()
        q.flush(api)
        // The next flush resumes with the act that hit the server fault, keeping the order.
        assertEquals("down", got.first().second.getString("kind"))
    }

    @Test fun cachedKeepsTextAndTimeUntilWipe() {
        // A key that was never cached reads as null text with time 0.
        assertEquals(null to 0L, Session.cached(ctx, "feed"))
        val before = System.currentTimeMillis()
        Session.cache(ctx, "feed", "{}")
        val (text, at) = Session.cached(ctx, "feed")
        assertEquals("{}", text)
        // The stored time is taken during cache(), between the two clock readings around it.
        assertTrue(at in before..System.currentTimeMillis())
        Session.wipe(ctx)
        assertNull(Session.cached(ctx, "feed").first)
    }
}
