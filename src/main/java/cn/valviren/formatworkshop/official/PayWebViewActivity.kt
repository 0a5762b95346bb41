/*
 * Shows the server's pay page in a full-screen WebView, loading the URL built from the permanent
 * VIP product id and this device's fingerprint.
 */
package cn.valviren.formatworkshop.official

import android.app.Activity
import android.os.Bundle
import android.webkit.WebView
import android.webkit.WebViewClient
import cn.valviren.formatworkshop.payment.ProductIds

/** 官网 H5 支付页：WebView 打开服务端支付页，带上商品与设备指纹。 */
class PayWebViewActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val web = WebView(this).apply {
            // 无标题栏且 targetSdk 35 强制全面屏：页面避开系统栏
            fitsSystemWindows = true
            // JavaScript is enabled for the pay page, and a plain WebViewClient keeps link
            // navigation inside this WebView rather than handing it to a browser.
            settings.javaScriptEnabled = true
            webViewClient = WebViewClient()
        }
        setContentView(web)
        web.loadUrl(ApiClient.payPageUrl(ProductIds.LOCAL_PERMANENT_VIP, DeviceFingerprint.obtain(this)))
    }
}
