/*
 * Activates membership by order number on a new thread. It sends the order number and device
 * fingerprint to the server and stores any returned credential. It then reports success only if
 * the member store now confirms VIP status, and posts the result to the main thread.
 */
package cn.valviren.formatworkshop.official

import android.content.Context
import android.os.Handler
import android.os.Looper
import cn.valviren.formatworkshop.member.MemberRestoreApplier
import cn.valviren.formatworkshop.member.MemberStore
import cn.valviren.formatworkshop.payment.RestoreResult
import cn.valviren.formatworkshop.platform.LicenseActivator

/**
 * 官网渠道的订单号激活：把订单号与设备指纹发给官方服务端，
 * 返回的凭证经 [MemberRestoreApplier] 落盘（[MemberStore] 验签后才算会员）。
 */
object OfficialLicenseActivator : LicenseActivator {
    override val activationEnabled: Boolean = true

    /**
     * Posting through a main-looper Handler keeps the interface's promise that the callback runs
     * on the main thread.
     */
    private val main = Handler(Looper.getMainLooper())

    override fun activate(context: Context, orderNo: String, callback: (ok: Boolean, message: String) -> Unit) {
        val app = context.applicationContext
        Thread {
            val reply = ApiClient.activate(orderNo, DeviceFingerprint.obtain(app))
            val accepted = reply?.optBoolean("ok") == true
            val credential = reply?.optString("credential").orEmpty()
            if (accepted && credential.isNotEmpty()) {
                // 落盘失败也要回调，否则激活对话框一直停在进行中
                runCatching { MemberRestoreApplier.apply(app, RestoreResult.Success(credential)) }
            }
            // Success needs both the server's ok flag and the local VIP check, so an accepted
            // reply whose credential fails to apply still reports failure.
            val ok = accepted && MemberStore.isVip(app)
            val message = reply?.optString("message")?.takeIf { it.isNotBlank() }
                ?: if (ok) "激活成功" else "激活失败，请检查网络后重试"
            main.post { callback(ok, message) }
        }.start()
    }
}
