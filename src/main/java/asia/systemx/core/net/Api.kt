package asia.systemx.core.net

import android.content.Context
import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.URL

/** JSON over HTTP to one backend: [base] + path, the session token as a bearer. */
class Api(private val ctx: Context, private val base: String) {

    /**
     * [timeoutMs] is the read timeout, so a long poll passes one longer than the server's wait.
     * A non-2xx answer throws [ApiError]; no connection throws a plain IOException.
     */
    fun call(method: String, path: String, body: JSONObject? = null,
             timeoutMs: Int = 20_000): JSONObject {
        val conn = open(path, timeoutMs)
        conn.requestMethod = method
        if (body != null) send(conn, body.toString().toByteArray(), "application/json; charset=utf-8")
        return read(conn)
    }

    /** Raw bytes (a photo, a signature) as the request body; the answer is JSON. */
    fun upload(path: String, bytes: ByteArray, contentType: String): JSONObject {
        val conn = open(path, 60_000)
        conn.requestMethod = "POST"
        send(conn, bytes, contentType)
        return read(conn)
    }

    private fun open(path: String, timeoutMs: Int) =
        (URL(base + path).openConnection() as HttpURLConnection).apply {
            // The connect wait is capped at 10 s, so a long poll's read timeout does not also
            // stretch the wait for an unreachable host. For example, timeoutMs 60_000 gives a 10 s
            // connect and a 60 s read.
            connectTimeout = minOf(timeoutMs, 10_000); readTimeout = timeoutMs
            setRequestProperty("Accept", "application/json")
            val token = Session.token(ctx)
            // With no stored token the request goes out without an Authorization header.
            if (token.isNotEmpty()) setRequestProperty("Authorization", "Bearer $token")
        }

    private fun send(conn: HttpURLConnection, bytes: ByteArray, contentType: String) {
        conn.doOutput = true
        conn.setRequestProperty("Content-Type", contentType)
        // The body goes out with a Content-Length and without buffering, so exactly bytes.size
        // bytes must be written.
        conn.setFixedLengthStreamingMode(bytes.size)
        conn.outputStream.use { it.write(bytes) }
    }

    private fun read(conn: HttpURLConnection): JSONObject {
        // Reading the status sends the request. With no connection this is where the IOException
        // comes from.
        val status = conn.responseCode
        val ok = status in 200..299
        // Either stream can be null when there is no body, and that reads as "".
        val text = (if (ok) conn.inputStream else conn.errorStream)
            ?.use { String(it.readBytes(), Charsets.UTF_8) } ?: ""
        // An empty 2xx body becomes an empty object, so callers always get a JSONObject.
        if (ok) return if (text.isBlank()) JSONObject() else JSONObject(text)
        // The server's own words go to the user: "error" or "message" of the JSON body.
        val json = runCatching { JSONObject(text) }.getOrNull()
        val message = json?.optString("error")?.ifEmpty { null }
            ?: json?.optString("message")?.ifEmpty { null }
            ?: "HTTP $status"
        throw ApiError(status, message, json?.optBoolean("wipe") ?: false)
    }
}
