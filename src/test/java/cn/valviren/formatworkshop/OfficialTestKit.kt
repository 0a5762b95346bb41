package cn.valviren.formatworkshop

import android.os.Looper
import android.security.keystore.KeyGenParameterSpec
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onAllNodesWithText
import cn.valviren.formatworkshop.official.ApiClient
import cn.valviren.formatworkshop.stub.OfficialServerStub
import java.io.InputStream
import java.io.OutputStream
import java.security.Key
import java.security.KeyStoreSpi
import java.security.Provider
import java.security.SecureRandom
import java.security.Security
import java.security.cert.Certificate
import java.security.spec.AlgorithmParameterSpec
import java.util.Collections
import java.util.concurrent.ConcurrentHashMap
import javax.crypto.KeyGeneratorSpi
import javax.crypto.spec.SecretKeySpec
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** Starts the official server stand-in and points the app at it; undo with [stopServer]. */
fun startServer(code: Int = 10002, name: String = "1.0.2", md5: String? = null): OfficialServerStub =
    OfficialServerStub(ApiClient.SIGN_SECRET, code, name, md5Override = md5).start()
        .also { System.setProperty(ApiClient.SERVER_PROPERTY, it.baseUrl) }

/** Stops the stand-in and puts back surefire's closed port (the server is down). */
fun stopServer(server: OfficialServerStub?) {
    server?.stop()
    System.setProperty(ApiClient.SERVER_PROPERTY, "http://127.0.0.1:9")
}

fun ComposeTestRule.waitText(text: String, timeoutMs: Long = 10_000) =
    waitUntil(timeoutMs) { onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

/** Waits for a Toast; its callback is posted to the main looper, which this keeps running. */
fun ComposeTestRule.waitToast(text: String) = waitUntil(10_000) {
    shadowOf(Looper.getMainLooper()).idle()
    ShadowToast.getTextOfLatestToast() == text
}

/** A private static field of this class (a Kotlin object's property), test-only. */
@Suppress("UNCHECKED_CAST")
fun <T> Class<*>.privateStatic(field: String): T = getDeclaredField(field).apply { isAccessible = true }.get(null) as T

/**
 * The device keystore is the host's part and Robolectric 4.18 has no "AndroidKeyStore" JCA
 * provider: this in-memory one (a KeyStore of secret keys, an AES KeyGenerator taking a
 * KeyGenParameterSpec) stands in for it in tests.
 */
object TestAndroidKeyStore : Provider("AndroidKeyStore", "1", "in-memory AndroidKeyStore for tests") {
    private val secretKeys = ConcurrentHashMap<String, Key>()

    private class Svc(p: Provider, type: String, alg: String, val make: () -> Any) :
        Service(p, type, alg, alg, null, null) {
        override fun newInstance(param: Any?) = make()
    }

    init {
        putService(Svc(this, "KeyStore", "AndroidKeyStore") { Store() })
        putService(Svc(this, "KeyGenerator", "AES") { AesGenerator() })
    }

    fun install() {
        if (Security.getProvider(name) == null) Security.addProvider(this)
    }

    private class Store : KeyStoreSpi() {
        override fun engineGetKey(a: String, p: CharArray?): Key? = secretKeys[a]
        override fun engineGetCertificateChain(a: String?): Array<Certificate>? = null
        override fun engineGetCertificate(a: String?): Certificate? = null
        override fun engineGetCreationDate(a: String?) = null
        override fun engineSetKeyEntry(a: String, k: Key, p: CharArray?, c: Array<out Certificate>?) { secretKeys[a] = k }
        override fun engineSetKeyEntry(a: String?, k: ByteArray?, c: Array<out Certificate>?) = Unit
        override fun engineSetCertificateEntry(a: String?, c: Certificate?) = Unit
        override fun engineDeleteEntry(a: String) { secretKeys.remove(a) }
        override fun engineAliases() = Collections.enumeration(secretKeys.keys)
        override fun engineContainsAlias(a: String) = secretKeys.containsKey(a)
        override fun engineSize() = secretKeys.size
        override fun engineIsKeyEntry(a: String) = secretKeys.containsKey(a)
        override fun engineIsCertificateEntry(a: String?) = false
        override fun engineGetCertificateAlias(c: Certificate?) = null
        override fun engineStore(s: OutputStream?, p: CharArray?) = Unit
        override fun engineLoad(s: InputStream?, p: CharArray?) = Unit
    }

    private class AesGenerator : KeyGeneratorSpi() {
        private lateinit var spec: KeyGenParameterSpec
        override fun engineInit(r: SecureRandom?) = Unit
        override fun engineInit(size: Int, r: SecureRandom?) = Unit
        override fun engineInit(params: AlgorithmParameterSpec?, r: SecureRandom?) { spec = params as KeyGenParameterSpec }
        override fun engineGenerateKey() = SecretKeySpec(ByteArray(spec.keySize / 8).also { SecureRandom().nextBytes(it) }, "AES")
            .also { secretKeys[spec.keystoreAlias] = it }
    }
}
