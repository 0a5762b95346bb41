/*
 * Checks an RSA signature over a UTF-8 payload against a Base64 X.509 public key, and turns every
 * failure into a plain false, so callers only ever see pass or fail.
 */
package cn.valviren.formatworkshop.member

import java.security.KeyFactory
import java.security.Signature
import java.security.spec.X509EncodedKeySpec
import java.util.Base64

/**
 * 离线验签：App 内置公钥，公钥无法签名，攻破成本高。
 * 凭证 = 服务端用自己的私钥对 payload(JSON) 做 RSA-SHA256 后的 sig。
 * 此处只做校验：用内置公钥验签通过 = 真会员。
 */
object LicenseVerifier {

    /**
     * 内置公钥（X.509 SubjectPublicKeyInfo 的 Base64，单行无换行）。
     */
    const val BUILTIN_RSA_PUBLIC_KEY: String =
        "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAycrUeI/jZJmpdvWfIWNZxF2oNzzIlWL+rBfb1eybgdp84Na0I9MewyH4Y/WRvcu4tbmQndgkxboR/NH/XPpY2ceFhtoAVbawlwwkFNu1sIkCNCzdx1hl3JfMT7WYmVzvRRPs0zdt9+2KxIzSk46cYB44ktSFzvN7uoh36oFhlp13D0oCm1vle5FXvVOQduh6zAp/5zfnwr4FMBKm+XEn3CHclqoZpdfhQw3hu4QnK7cCwKHY/caYN47bfobQhsqtylDEInXgeZ6eoy71eeY8c6XHk1KznHzmDPKrcvMIGs8Wf7kb5tBkQdw2KKZ+pIRogG62mZuV5xCSdJ+FQYfFDwIDAQAB"

    /** 返回 true 表示凭证 payload 是服务端用对应私钥签发的真凭证。 */
    fun verify(publicKeyBase64: String, payload: String, signatureBase64: String): Boolean = try {
        // Both the key and the signature use the standard Base64 alphabet; malformed input throws
        // IllegalArgumentException, which the catch below turns into false.
        val keyBytes = Base64.getDecoder().decode(publicKeyBase64)
        val publicKey = KeyFactory.getInstance("RSA")
            .generatePublic(X509EncodedKeySpec(keyBytes))
        // SHA256withRSA hashes with SHA-256 and checks a PKCS#1 v1.5 signature, so the payload
        // bytes must match the signed bytes exactly, which is why the encoding is fixed to UTF-8.
        val signer = Signature.getInstance("SHA256withRSA")
        signer.initVerify(publicKey)
        signer.update(payload.toByteArray(Charsets.UTF_8))
        signer.verify(Base64.getDecoder().decode(signatureBase64))
    } catch (_: Throwable) {
        // A bad key, an unknown algorithm or a wrong-length signature all read as not verified
        // rather than throwing to the caller.
        false
    }
}
