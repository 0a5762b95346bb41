package cn.valviren.formatworkshop.platform

import java.security.MessageDigest
import java.security.SecureRandom
import java.util.UUID
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

/** 客户端签名工具。
 *
 * 签名串格式：
 *
 * ```
 * timestamp + "\n" + nonce + "\n" + method + "\n" + path + "\n" + bodySha256Hex
 * ```
 *
 * 返回的 Map 为签名 headers。
 */
object ApiSigner {
    private val random = SecureRandom()

    /**
     * Integer division drops the milliseconds, so the value is whole seconds.
     */
    fun timestamp(): String = (System.currentTimeMillis() / 1000).toString()

    /** 去掉连字符的 UUID（32 hex 字符）+ "-" + 随机非负整数。 */
    fun nonce(): String {
        val raw = UUID.randomUUID().toString().replace("-", "")
        // nextInt(Int.MAX_VALUE) returns 0 to 2147483646, never negative, so the nonce holds
        // exactly one "-".
        return raw + "-" + random.nextInt(Int.MAX_VALUE)
    }

    fun sha256Hex(data: ByteArray): String {
        val digest = MessageDigest.getInstance("SHA-256").digest(data)
        // "%02x" gives two lowercase hex digits per byte, negative bytes included; 32 digest bytes
        // give 64 characters.
        return digest.joinToString("") { "%02x".format(it) }
    }

    /**
     * 为请求体返回签名 headers Map。
     *
     * @param secret 签名密钥
     * @param method "GET" / "POST" 等
     * @param path   用于签名的路径
     * @param body   实际发送的字节串
     */
    fun signHeaders(
        secret: String,
        method: String,
        path: String,
        body: ByteArray,
    ): Map<String, String> {
        // Each call draws a fresh ts and nonce, so signing the same body twice gives different
        // signatures.
        return signHeaders(secret, method, path, body, timestamp(), nonce())
    }

    /**
     * 同上，可手动指定 ts/nonce。
     */
    fun signHeaders(
        secret: String,
        method: String,
        path: String,
        body: ByteArray,
        ts: String,
        nonce: String,
    ): Map<String, String> {
        val bodyHash = sha256Hex(body)
        val canonical =
            listOf(ts, nonce, method.uppercase(), path, bodyHash).joinToString("\n")
        val mac = Mac.getInstance("HmacSHA256")
        mac.init(SecretKeySpec(secret.toByteArray(Charsets.UTF_8), "HmacSHA256"))
        val sign = mac.doFinal(canonical.toByteArray(Charsets.UTF_8)).joinToString("") { "%02x".format(it) }
        return mapOf(
            "X-FW-Ts" to ts,
            "X-FW-Nonce" to nonce,
            "X-FW-Sign" to sign,
        )
    }
}
