/*
 * Implements IPaymentManager for the web channel: the product list is fetched from ApiClient on a
 * new thread, a purchase opens PayWebViewActivity, and restore always reports an error. Querying
 * and buying first read the lazily obtained device fingerprint, so it exists before either one
 * continues.
 */
package cn.valviren.formatworkshop.official

import android.content.Context
import android.content.Intent
import android.util.Log

import cn.valviren.formatworkshop.FwApplication
import cn.valviren.formatworkshop.payment.IPaymentManager
import cn.valviren.formatworkshop.payment.ProductResult
import cn.valviren.formatworkshop.payment.PurchaseResult
import cn.valviren.formatworkshop.payment.RestoreResult

/**
 * 官网渠道支付实现。
 *
 * queryProducts  → 在后台线程从服务端拉取商品列表
 * buyProduct     → 拉起 PayWebViewActivity
 * restorePurchase → 禁用（官网渠道会员绑定设备）
 */
class WebH5PaymentManager : IPaymentManager {

    /** 设备指纹，首次使用时获取 */
    private val deviceFingerprint: String by lazy {
        // Computed once, on whichever thread first reads it, then cached and logged.
        DeviceFingerprint.obtain(FwApplication.instance).also {
            Log.i("WebH5Pay", "deviceFingerprint=$it")
        }
    }

    override fun queryProducts(callback: (ProductResult) -> Unit) {
        deviceFingerprint
        // The callback runs on this new thread, not the caller's, so callers that touch UI must
        // switch threads themselves.
        Thread {
            val products = ApiClient.getProducts()
            // Only a null result becomes an Error; an empty list still counts as Success.
            if (products == null) {
                callback(ProductResult.Error("商品加载失败"))
            } else {
                callback(ProductResult.Success(products))
            }
        }.start()
    }

    override fun buyProduct(productId: String, callback: (PurchaseResult) -> Unit) {
        deviceFingerprint
        // Any Throwable thrown while starting the activity is caught and becomes false instead of
        // propagating.
        val ok = tryCatchNothing {
            val ctx: Context = FwApplication.instance
            // The Context is the application, not an Activity, so startActivity needs
            // FLAG_ACTIVITY_NEW_TASK.
            ctx.startActivity(
                Intent(ctx, PayWebViewActivity::class.java)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            )
        }
        // Success means only that the payment page was launched; this callback never reports how
        // the payment ended.
        if (ok) callback(PurchaseResult.Success)
        else    callback(PurchaseResult.Error("无法打开支付页面"))
    }

    override fun restorePurchase(callback: (RestoreResult) -> Unit) {
        callback(RestoreResult.Error("官网渠道会员绑定设备，不支持自动恢复"))
    }

    /** 捕获启动支付页面时的异常 */
    private inline fun tryCatchNothing(block: () -> Unit): Boolean =
        try { block(); true } catch (_: Throwable) { false }
}
