package cn.valviren.formatworkshop.platform

import cn.valviren.formatworkshop.payment.RestoreResult

/**
 * 恢复购买协调器。
 */
interface RestorePurchaseHandler {
    /** 是否启用「恢复购买」能力。 */
    val restoreEnabled: Boolean

    /** 启动后是否自动触发一次恢复。 */
    val autoRestoreOnStartup: Boolean

    /**
     * 触发一次恢复购买。
     * @param callback 携带结果的回调。
     */
    fun restore(callback: (RestoreResult) -> Unit)
}
