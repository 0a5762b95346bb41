/*
 * Marks restoring purchases as disabled for this channel, both on demand and at startup, and
 * forwards any restore call to the current payment manager's restorePurchase.
 */
package cn.valviren.formatworkshop.official

import cn.valviren.formatworkshop.payment.RestoreResult
import cn.valviren.formatworkshop.platform.Platform
import cn.valviren.formatworkshop.platform.RestorePurchaseHandler

/**
 * 官网渠道的恢复购买：会员绑定设备，不能恢复，因此不启用、启动时也不执行；
 * 万一被调用，交给支付管理器（[WebH5PaymentManager] 会说明原因）。
 */
class OfficialRestoreHandler : RestorePurchaseHandler {
    override val restoreEnabled: Boolean = false
    override val autoRestoreOnStartup: Boolean = false

    override fun restore(callback: (RestoreResult) -> Unit) = Platform.payment.restorePurchase(callback)
}
