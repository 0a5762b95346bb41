/*
 * Talks to the official server over HttpURLConnection. Every call goes through request, which
 * builds the URL from the current base, attaches signed headers and returns the body only for 2xx
 * replies. The public methods turn that body into a product list, an activation reply or a success
 * flag, and map any failure to null or false.
 */
package cn.valviren.formatworkshop.official

import android.net.Uri
import cn.valviren.formatworkshop.payment.ProductInfo
import cn.valviren.formatworkshop.platform.ApiSigner
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject

/**
 * 官方服务端接口。每个请求都带 [ApiSigner] 的 X-FW-Ts / X-FW-Nonce / X-FW-Sign 头。
 *
 * 系统属性 [SERVER_PROPERTY]（如 http://127.0.0.1:8080）把官方地址（含更新检查）指向另一台服务器；
 * 未设置时用官方地址。
 */
object ApiClient {
    const val SERVER_PROPERTY = "fw.official.server"
    private const val OFFICIAL_BASE = "https://api.example/fw"

    /** 请求签名密钥，服务端持有同一份。 */
    const val SIGN_SECRET = "fw-official-sign-2024"

    /**
     * Both timeouts are in milliseconds: 10 seconds to connect and 15 seconds to read.
     */
    private const val CONNECT_TIMEOUT = 10_000
    private const val READ_TIMEOUT = 15_000

    /** 指向其他服务器的设置；未设置为 null。 */
    fun serverOverride(): String? = System.getProperty(SERVER_PROPERTY)?.trimEnd('/')?.ifBlank { null }

    /**
     * Read on every access rather than cached, so a property set later redirects later requests
     * and the pay page URL as well.
     */
    private val base: String get() = serverOverride() ?: OFFICIAL_BASE

    /** 商品列表；任何失败返回 null。 */
    fun getProducts(): List<ProductInfo>? = runCatching {
        // The inner return null leaves getProducts directly when the request fails. A missing
        // products array or a missing required field throws, and runCatching turns that into null.
        val arr = JSONObject(request("GET", "/api/products", null) ?: return null).getJSONArray("products")
        List(arr.length()) { i ->
            val o = arr.getJSONObject(i)
            ProductInfo(o.getString("productId"), o.optString("title"), o.optString("description"), o.getString("price"))
        }
    }.getOrNull()

    /** 订单号激活：返回服务端应答（ok / message / credential），网络或解析失败为 null。 */
    fun activate(orderNo: String, device: String): JSONObject? = runCatching {
        val body = JSONObject().put("orderNo", orderNo).put("device", device).toString()
        JSONObject(request("POST", "/api/activate", body.toByteArray(Charsets.UTF_8)) ?: return null)
    }.getOrNull()

    /** 上传一份崩溃报告，成功返回 true。 */
    fun uploadCrash(report: String): Boolean =
        request("POST", "/api/crash", report.toByteArray(Charsets.UTF_8)) != null

    /** H5 支付页地址（商品与设备指纹作为参数）。 */
    fun payPageUrl(productId: String, device: String): String =
        Uri.parse("$base/pay").buildUpon()
            .appendQueryParameter("product", productId)
            .appendQueryParameter("device", device)
            .build().toString()

    /** 发送签名请求，2xx 返回应答体，其余（含异常）返回 null。 */
    private fun request(method: String, path: String, body: ByteArray?): String? = try {
        val url = URL(base + path)
        val conn = url.openConnection() as HttpURLConnection
        conn.connectTimeout = CONNECT_TIMEOUT
        conn.readTimeout = READ_TIMEOUT
        // Headers must be set before the body is written, because HttpURLConnection connects once
        // output starts and rejects later header changes.
        conn.requestMethod = method
        // 签名路径为实际请求的 URL 路径（含 base 中的前缀）
        ApiSigner.signHeaders(SIGN_SECRET, method, url.path, body ?: ByteArray(0))
            .forEach { (k, v) -> conn.setRequestProperty(k, v) }
        if (body != null) {
            conn.doOutput = true
            conn.outputStream.use { it.write(body) }
        }
        // Reading responseCode sends the request. A non-2xx reply disconnects and yields null; any
        // exception from the URL, connection or streams is caught below and also yields null.
        if (conn.responseCode in 200..299) conn.inputStream.bufferedReader().use { it.readText() } else { conn.disconnect(); null }
    } catch (e: Exception) {
        null
    }
}
