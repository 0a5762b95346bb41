/*
 * Maps a restore result onto the stored credential: a success with non-empty payload and sig is
 * saved, NotPurchased wipes it, and anything else leaves storage as it is. Signature checks happen
 * later, when MemberStore reads the credential back.
 */
package cn.valviren.formatworkshop.member

import android.content.Context
import cn.valviren.formatworkshop.payment.RestoreResult
import org.json.JSONObject

/**
 * 将 [RestoreResult] 应用到本机会员状态。
 *
 * 拿到凭证(payload+sig) 就落盘，[MemberStore] 读取时用 [LicenseVerifier] 内置公钥验签。
 * 凭证缺失/损坏一律 SKIPPED（保留现状）；REVOKED 仅由 [RestoreResult.NotPurchased] 触发。
 */
object MemberRestoreApplier {

    enum class Outcome { APPLIED, REVOKED, SKIPPED }

    fun apply(context: Context, result: RestoreResult): Outcome = when (result) {
        is RestoreResult.Success -> applyCredential(context, result.credential)
        RestoreResult.NotPurchased -> {
            MemberStore.clear(context)
            Outcome.REVOKED
        }
        is RestoreResult.Error -> Outcome.SKIPPED
    }

    private fun applyCredential(context: Context, credential: String): Outcome {
        // If the credential is not a JSON object, the constructor throws; this gives SKIPPED and
        // does not clear the existing credential.
        val obj = runCatching { JSONObject(credential) }.getOrNull() ?: return Outcome.SKIPPED
        val payload = obj.optString("payload")
        val sig = obj.optString("sig")
        // optString yields an empty string for missing keys, so an absent field also ends as
        // SKIPPED.
        return if (payload.isNotEmpty() && sig.isNotEmpty()) {
            MemberStore.saveCredential(context, payload, sig)
            Outcome.APPLIED
        } else {
            Outcome.SKIPPED
        }
    }
}
