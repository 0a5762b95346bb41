/*
 * STAND-IN for the official server (billing and sign-in are not rebuilt here). It runs on this
 * machine (127.0.0.1, a free port) for the tests and the README's start, and the app is pointed at
 * it through the system property fw.official.server (ApiClient.SERVER_PROPERTY). It serves:
 *   GET  /api/products       the permanent membership with its price
 *   GET  /pay                the H5 pay page, which always answers "unpaid"
 *   POST /api/activate       order activation, which always refuses with a message
 *   POST /api/crash          crash-report upload, kept in [crashReports]
 *   GET  /app/latest.json    the offered version, its APK address and the MD5 of that APK
 *   GET  /app/<apk>          the APK bytes
 * Every /api/ request must carry X-FW-Ts / X-FW-Nonce / X-FW-Sign: HMAC-SHA256 with the shared
 * secret over ts, nonce, method, path and the body's SHA-256 hex, joined by newlines; a missing or
 * wrong signature gets 401.
 */
package cn.valviren.formatworkshop.stub

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.MessageDigest
import java.util.concurrent.CopyOnWriteArrayList
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import org.json.JSONArray
import org.json.JSONObject

class OfficialServerStub(
    private val secret: String,
    /** The version latest.json offers; at or below the app's own it means "no update". */
    private val versionCode: Int = 10002,
    private val versionName: String = "1.0.2",
    private val price: String = "¥18.00",
    /** Replaces the MD5 that latest.json gives (to try a download whose check must fail). */
    private val md5Override: String? = null,
) {
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    val crashReports = CopyOnWriteArrayList<String>()
    val activationRequests = CopyOnWriteArrayList<JSONObject>()
    val apk: ByteArray = "APK stand-in $versionName ($versionCode)\n".repeat(2000).toByteArray()

    val baseUrl: String get() = "http://127.0.0.1:${server.address.port}"

    fun start(): OfficialServerStub {
        server.createContext("/") { ex -> try { handle(ex) } finally { ex.close() } }
        server.start()
        return this
    }

    fun stop() = server.stop(0)

    private fun handle(ex: HttpExchange) {
        val path = ex.requestURI.path
        val body = ex.requestBody.readBytes()
        if (path.startsWith("/api/") && !signed(ex, path, body)) return reply(ex, 401, """{"error":"bad signature"}""")
        when {
            path == "/api/products" -> reply(ex, 200, JSONObject().put("products", JSONArray().put(
                JSONObject().put("productId", "fgw_local_permanent_vip").put("title", "永久会员")
                    .put("description", "一次购买，永久有效").put("price", price))).toString())
            path == "/api/activate" -> {
                val req = JSONObject(String(body, Charsets.UTF_8))
                activationRequests += req
                reply(ex, 200, JSONObject().put("ok", false)
                    .put("message", "订单 ${req.optString("orderNo")} 未支付或不存在，激活失败").toString())
            }
            path == "/api/crash" -> {
                crashReports += String(body, Charsets.UTF_8)
                reply(ex, 200, """{"ok":true}""")
            }
            path == "/pay" -> {
                val q = query(ex.requestURI.rawQuery)
                reply(ex, 200, "<html><body><h1>永久会员 $price</h1><p>商品 ${q["product"]}，设备 ${q["device"]}</p>" +
                    "<p>订单状态：未支付</p></body></html>", "text/html; charset=utf-8")
            }
            path == "/app/latest.json" -> reply(ex, 200, JSONObject()
                .put("version_code", versionCode).put("version_name", versionName)
                .put("apk_url", "$baseUrl/app/fw-$versionName.apk")
                .put("md5", md5Override ?: hex(MessageDigest.getInstance("MD5").digest(apk)))
                .put("notes", "修复若干问题").toString())
            path == "/app/fw-$versionName.apk" -> reply(ex, 200, apk, "application/vnd.android.package-archive")
            else -> reply(ex, 404, """{"error":"not found"}""")
        }
    }

    private fun signed(ex: HttpExchange, path: String, body: ByteArray): Boolean {
        val h = ex.requestHeaders
        val ts = h.getFirst("X-FW-Ts") ?: return false
        val nonce = h.getFirst("X-FW-Nonce") ?: return false
        val sign = h.getFirst("X-FW-Sign") ?: return false
        val canonical = listOf(ts, nonce, ex.requestMethod.uppercase(), path,
            hex(MessageDigest.getInstance("SHA-256").digest(body))).joinToString("\n")
        val mac = Mac.getInstance("HmacSHA256").apply { init(SecretKeySpec(secret.toByteArray(), "HmacSHA256")) }
        return MessageDigest.isEqual(hex(mac.doFinal(canonical.toByteArray())).toByteArray(), sign.toByteArray())
    }

    private fun query(raw: String?): Map<String, String> = raw.orEmpty().split('&').filter { '=' in it }
        .associate { p -> p.substringBefore('=') to URLDecoder.decode(p.substringAfter('='), "UTF-8") }

    private fun reply(ex: HttpExchange, code: Int, text: String, type: String = "application/json; charset=utf-8") =
        reply(ex, code, text.toByteArray(Charsets.UTF_8), type)

    private fun reply(ex: HttpExchange, code: Int, bytes: ByteArray, type: String) {
        ex.responseHeaders.add("Content-Type", type)
        ex.sendResponseHeaders(code, bytes.size.toLong())
        ex.responseBody.use { it.write(bytes) }
    }

    private fun hex(b: ByteArray) = b.joinToString("") { "%02x".format(it) }
}
