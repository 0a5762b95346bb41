/*
 * Sends raw HTTP POSTs to the local server's /api/activate and expects 401 for a request with no
 * signature, one signed with another secret, and one whose signature covers a different body. Only
 * ApiSigner headers made from ApiClient.SIGN_SECRET over the exact method, path and body get 200.
 * ApiClient's own calls are then answered too.
 */
package cn.valviren.formatworkshop

import cn.valviren.formatworkshop.official.ApiClient
import cn.valviren.formatworkshop.platform.ApiSigner
import cn.valviren.formatworkshop.stub.OfficialServerStub
import java.net.HttpURLConnection
import java.net.URL
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test

/** ApiSigner's headers on the official server's requests, as a library call with no app start. */
class RequestSigningTest {
    private var server: OfficialServerStub? = null

    @After
    fun tearDown() = stopServer(server)

    @Test
    fun requestsWithABadSignatureAreRefusedWhileApiClientsSignedOnesPass() {
        val srv = startServer().also { server = it }
        val body = """{"orderNo":"A1","device":"d"}""".toByteArray()
        // Returns only the status code.
        fun post(headers: Map<String, String>): Int =
            (URL(srv.baseUrl + "/api/activate").openConnection() as HttpURLConnection).run {
                requestMethod = "POST"
                headers.forEach { (k, v) -> setRequestProperty(k, v) }
                doOutput = true
                outputStream.use { it.write(body) }
                responseCode
            }
        assertEquals(401, post(emptyMap()))
        assertEquals(401, post(ApiSigner.signHeaders("not-the-secret", "POST", "/api/activate", body)))
        // Signed over "{}" but sent with the real body, so the signature does not match.
        assertEquals(401, post(ApiSigner.signHeaders(ApiClient.SIGN_SECRET, "POST", "/api/activate", "{}".toByteArray())))
        assertEquals(200, post(ApiSigner.signHeaders(ApiClient.SIGN_SECRET, "POST", "/api/activate", body)))
        assertEquals("¥18.00", ApiClient.getProducts()!!.single().price)
        // The server refuses this order, with "ok" false, yet it answers, so the request passed
        // the signature check.
        assertEquals(false, ApiClient.activate("A2", "d")!!.getBoolean("ok")) // signed, so answered
    }
}
