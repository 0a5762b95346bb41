/*
 * Keeps the member state in a StateFlow derived from one encrypted SharedPreferences entry.
 * saveCredential and clear write or remove that entry and then call refresh. refresh decrypts the
 * entry, parses the JSON, checks the version and the RSA signature, and publishes the result. Any
 * failure on that path publishes the default non-member state. The entry is a JSON object holding
 * payload and sig, AES-GCM encrypted with a Keystore key and stored as Base64 of the IV followed
 * by the ciphertext.
 */
package cn.valviren.formatworkshop.member

import android.content.Context
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.Base64
import java.security.KeyStore
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import org.json.JSONObject

/**
 * 会员状态的唯一来源。
 *
 * 设计要点：
 *  1. 信任从不来自"谁说我是会员"，只来自"凭证能否被内置公钥验签"。
 *     攻破 SharedPreferences / 弹窗 / 篡改本地标志都过不了验签 —— 公钥无法签名。
 *  2. 凭证（payload+sig）落盘前用 Android Keystore 里的对称密钥做 AES-GCM 加密，
 *     密钥无法被导出复现 —— 比明文文件存储可靠。
 *  3. 暴露 StateFlow，让 UI 自动响应会员态变化、无需重启。
 */
object MemberStore {

    /**
     * A payload whose "v" field differs from this value is read as non-member.
     */
    const val CREDENTIAL_VERSION = 1

    private const val KEYSTORE_PROVIDER = "AndroidKeyStore"
    private const val KEY_ALIAS = "fw_member_aes_key"
    private const val GCM_IV_LENGTH = 12
    private const val GCM_TAG_BITS = 128

    private const val PREFS_NAME = "fw_member_store"
    private const val KEY_BLOB = "credential_blob"

    /**
     * Starts as non-member; isVip only reads this cached value, so it stays false until refresh
     * has run at least once.
     */
    private val _state = MutableStateFlow(MemberState())
    val state: StateFlow<MemberState> = _state.asStateFlow()

    /** 用当前内置公钥重新验签，刷新会员状态。 */
    fun refresh(context: Context) {
        // Decryption, JSON or Keystore errors all become the default state, so a corrupt blob
        // reads as non-member but stays on disk.
        _state.value = runCatching { readState(context) }.getOrDefault(MemberState())
    }

    /** 是否会员 —— 唯一判定入口。 */
    fun isVip(context: Context): Boolean = _state.value.isVip

    /** 保存凭证，立即刷新状态。 */
    fun saveCredential(context: Context, payload: String, signature: String) {
        val blob = JSONObject().apply {
            put("payload", payload)
            put("sig", signature)
        }.toString()
        val encrypted = encrypt(blob)
        // apply() writes to disk asynchronously but updates the in-memory preferences at once, so
        // the refresh that follows already sees the new blob.
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .edit().putString(KEY_BLOB, encrypted).apply()
        refresh(context)
    }

    /** 清除凭证，立即刷新状态。 */
    fun clear(context: Context) {
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .edit().remove(KEY_BLOB).apply()
        refresh(context)
    }

    private fun readState(context: Context): MemberState {
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        // No stored entry means non-member.
        val encrypted = prefs.getString(KEY_BLOB, null) ?: return MemberState()
        val raw = decrypt(encrypted)
        val obj = JSONObject(raw)
        // The payload field is itself a JSON string; if it is missing, optString gives an empty
        // string and this constructor throws, which refresh catches.
        val body = JSONObject(obj.optString("payload"))
        val sig = obj.optString("sig")

        // A payload without "v" reads as 0, which never equals CREDENTIAL_VERSION.
        val version = body.optInt("v", 0)
        if (version != CREDENTIAL_VERSION) return MemberState() // 版本不匹配，按非会员处理
        // 对重新序列化后的 payload 验签
        if (!verifySignature(body.toString(), sig)) return MemberState() // 验签失败 → 非会员

        // issuedAt comes from the payload's "at" field, or 0 when that field is absent.
        return MemberState(
            isVip = true,
            credentialVersion = version,
            issuedAt = body.optLong("at", 0L),
        )
    }

    /**
     * 用内置公钥对 payload 验签。
     * 这是防篡改/防伪造的核心：公钥只能验签，攻破者无法伪造凭证。
     */
    private fun verifySignature(payload: String, signature: String): Boolean =
        LicenseVerifier.verify(LicenseVerifier.BUILTIN_RSA_PUBLIC_KEY, payload, signature)

    // ---------------- Keystore 加密/解密 ----------------

    private fun secretKey(): SecretKey {
        // load(null) must run before the AndroidKeyStore can be queried.
        val ks = KeyStore.getInstance(KEYSTORE_PROVIDER).apply { load(null) }
        (ks.getKey(KEY_ALIAS, null) as? SecretKey)?.let { return it }
        // The key is created on first use and reused afterwards, so every stored blob depends on
        // it; if the key is gone, decrypt fails and the state becomes non-member.
        val keyGen = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, KEYSTORE_PROVIDER)
        keyGen.init(
            KeyGenParameterSpec.Builder(
                KEY_ALIAS,
                KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT,
            )
                .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .setKeySize(256)
                .build(),
        )
        return keyGen.generateKey()
    }

    private fun encrypt(plain: String): String {
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(Cipher.ENCRYPT_MODE, secretKey())
        // The provider generates the IV. decrypt assumes it is GCM_IV_LENGTH bytes and that the
        // blob is laid out as IV, then ciphertext with the 128-bit tag appended.
        val iv = cipher.iv
        val cipherText = cipher.doFinal(plain.toByteArray(Charsets.UTF_8))
        return Base64.encodeToString(iv + cipherText, Base64.NO_WRAP)
    }

    private fun decrypt(blob: String): String {
        val bytes = Base64.decode(blob, Base64.NO_WRAP)
        // A blob shorter than 12 bytes makes copyOfRange throw, and altered data or IV makes
        // doFinal throw AEADBadTagException; both reach refresh and give non-member.
        val iv = bytes.copyOfRange(0, GCM_IV_LENGTH)
        val cipherText = bytes.copyOfRange(GCM_IV_LENGTH, bytes.size)
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(Cipher.DECRYPT_MODE, secretKey(), GCMParameterSpec(GCM_TAG_BITS, iv))
        return cipher.doFinal(cipherText).toString(Charsets.UTF_8)
    }
}
