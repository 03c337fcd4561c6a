/*
 * Opens a Shelly relay over hand-built HTTP: pulse turns the door JSON into a relay path, and
 * request sends a GET through raw. When a non-shelly1 device answers 401 and a password is set,
 * request sends a second GET with a Digest header built from the challenge. raw prefers a socket
 * from the first Wi-Fi network that ConnectivityManager lists and otherwise uses a plain Socket.
 * The door counts as opened on any 2xx status from the last request sent.
 */
package asia.systemx.team

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.util.Base64
import java.net.InetSocketAddress
import java.net.Socket
import java.security.MessageDigest
import java.util.UUID
import org.json.JSONObject

// Реле Shelly: HTTP вручную через сокет Wi-Fi-сети (если она есть, иначе обычный сокет).
// Basic-авторизация для shelly1, для остальных — Digest после ответа 401.
object Relay {
    /**
     * Accepts only dotted IPv4 addresses in 10/8, 192.168/16 and 172.16 to 172.31, with one to
     * three digits per octet.
     */
    private val PRIVATE = Regex("^(10\\.\\d{1,3}\\.\\d{1,3}\\.\\d{1,3}|192\\.168\\.\\d{1,3}\\.\\d{1,3}|172\\.(1[6-9]|2\\d|3[01])\\.\\d{1,3}\\.\\d{1,3})$")

    // Только частные IP; model shelly1 -> /relay/0, иначе /rpc/Switch.Set; длительность 3–10 с.
    fun path(door: JSONObject): String? {
        if (!PRIVATE.matches(door.optString("ip"))) return null
        // A missing key gives 5, and out-of-range values are clamped, so 30 becomes 10 and 1
        // becomes 3.
        val seconds = door.optInt("seconds", 5).coerceIn(3, 10)
        val cut = door.optString("scheme") == "cut"
        // The "cut" scheme switches the relay off instead of on, and timer or toggle_after makes
        // the device reverse that state after the given seconds.
        return if (door.optString("model") == "shelly1") "/relay/0?turn=" + (if (cut) "off" else "on") + "&timer=" + seconds
        else "/rpc/Switch.Set?id=0&on=" + (!cut) + "&toggle_after=" + seconds
    }

    fun pulse(ctx: Context, door: JSONObject): Boolean {
        val path = path(door) ?: return false
        val code = request(
            ctx,
            door.optString("ip"),
            path,
            door.optString("user", "admin"),
            door.optString("password"),
            door.optString("model") == "shelly1"
        )
        return code in 200..299
    }

    private fun wifi(ctx: Context): Network? {
        val cm = ctx.getSystemService(ConnectivityManager::class.java) ?: return null
        return cm.allNetworks.firstOrNull { id ->
            cm.getNetworkCapabilities(id)?.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) == true
        }
    }

    fun request(ctx: Context, ip: String, path: String, user: String, password: String, basic: Boolean, port: Int = 80): Int {
        val first = raw(ctx, ip, port, path, if (basic && password.isNotEmpty()) {
            "Basic " + Base64.encodeToString("$user:$password".toByteArray(), Base64.NO_WRAP)
        } else null)
        // Basic devices, empty passwords and any status other than 401 return the first status
        // directly, so only a digest device's 401 gets a retry.
        if (first.first != 401 || basic || password.isEmpty()) return first.first
        // Without a WWW-Authenticate header there is no challenge to answer, so the 401 is
        // returned as it is.
        val challenge = first.second["www-authenticate"] ?: return 401
        return raw(ctx, ip, port, path, digest(challenge, "GET", path, user, password)).first
    }

    // Один GET-запрос; возвращает код статуса (0, если не разобран) и заголовки с ключами в нижнем регистре.
    private fun raw(ctx: Context, ip: String, port: Int, path: String, auth: String?): Pair<Int, Map<String, String>> {
        val net = wifi(ctx)
        // A socket from the Wi-Fi network's factory is bound to that network, so the request
        // reaches the LAN even when another network is the default route.
        val socket = net?.socketFactory?.createSocket() ?: Socket()
        socket.use { s ->
            s.connect(InetSocketAddress(ip, port), 3000)
            // Connect waits up to 3000 ms and reads up to 4000 ms, and a timeout exception is not
            // caught here, in request or in pulse.
            s.soTimeout = 4000
            s.getOutputStream().write(buildString {
                append("GET $path HTTP/1.1\r\nHost: $ip\r\nConnection: close\r\n")
                if (auth != null) append("Authorization: $auth\r\n")
                append("\r\n")
            }.toByteArray())
            // Connection: close lets readText run until the device closes the socket, and only the
            // header block before the first blank line is parsed.
            val lines = s.getInputStream().bufferedReader().readText().substringBefore("\r\n\r\n").split("\r\n")
            // The status is the second word of the status line, so "HTTP/1.1 401 Unauthorized"
            // gives 401. Lines with no colon after the first character are dropped, and a repeated
            // header keeps its last value.
            return (lines.firstOrNull()?.split(" ")?.getOrNull(1)?.toIntOrNull() ?: 0) to lines.drop(1).mapNotNull { line ->
                line.indexOf(':').takeIf { it > 0 }?.let { line.substring(0, it).trim().lowercase() to line.substring(it + 1).trim() }
            }.toMap()
        }
    }

    fun digest(challenge: String, method: String, uri: String, user: String, password: String): String {
        // Collects key=value pairs, quoted or not, so realm="x", nonce="abc" gives realm to x and
        // nonce to abc, and a later duplicate key wins.
        val fields = Regex("""(\w+)="?([^",]*)"?""").findAll(challenge).associate { it.groupValues[1] to it.groupValues[2] }
        val algorithm = fields["algorithm"] ?: "MD5"
        // Any algorithm starting with SHA-256 selects SHA-256 and all others MD5, while the
        // algorithm string is echoed unchanged in the header.
        val digest = MessageDigest.getInstance(if (algorithm.uppercase().startsWith("SHA-256")) "SHA-256" else "MD5")
        fun hex(s: String): String = digest.digest(s.toByteArray()).joinToString("") { "%02x".format(it) }
        val realm = fields["realm"] ?: ""
        val nonce = fields["nonce"] ?: ""
        val cnonce = UUID.randomUUID().toString().replace("-", "").take(16)
        // The response is H(H(user:realm:password):nonce:nc:cnonce:auth:H(method:uri)), with nc
        // fixed at 00000001 because each challenge is answered only once.
        val answer = hex(hex("$user:$realm:$password") + ":$nonce:00000001:$cnonce:auth:" + hex("$method:$uri"))
        return "Digest username=\"$user\", realm=\"$realm\", nonce=\"$nonce\", uri=\"$uri\", algorithm=$algorithm, qop=auth, nc=00000001, cnonce=\"$cnonce\", response=\"$answer\""
    }
}
