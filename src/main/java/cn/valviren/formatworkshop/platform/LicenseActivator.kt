package cn.valviren.formatworkshop.platform

import android.content.Context

/** 订单号激活会员（各渠道提供）。 */
interface LicenseActivator {
    /** 是否在会员页显示「订单号激活」入口。 */
    val activationEnabled: Boolean

    /** 用订单号激活；[callback] 在主线程回调是否成功及提示文案。 */
    fun activate(context: Context, orderNo: String, callback: (ok: Boolean, message: String) -> Unit)
}
