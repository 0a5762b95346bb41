/*
 * Supplies the official channel's implementation for each platform hook the base application
 * declares. Two hooks return shared objects as-is; the other three build a new instance on each
 * call.
 */
package cn.valviren.formatworkshop.official

import cn.valviren.formatworkshop.FwApplication
import cn.valviren.formatworkshop.payment.IPaymentManager
import cn.valviren.formatworkshop.platform.H5PayLauncher
import cn.valviren.formatworkshop.platform.LicenseActivator
import cn.valviren.formatworkshop.platform.RestorePurchaseHandler
import cn.valviren.formatworkshop.platform.UpdateChecker

/** 官网渠道的 Application：提供该渠道的支付、更新、恢复购买、H5 充值与激活实现。 */
class OfficialApplication : FwApplication() {
    override fun createPaymentManager(): IPaymentManager = WebH5PaymentManager()

    override fun createUpdateChecker(): UpdateChecker = OfficialUpdateChecker

    override fun createRestoreHandler(): RestorePurchaseHandler = OfficialRestoreHandler()

    /**
     * An empty anonymous instance is enough, because the launcher interface declares no members.
     */
    override fun createH5PayLauncher(): H5PayLauncher = object : H5PayLauncher {}

    override fun createLicenseActivator(): LicenseActivator = OfficialLicenseActivator
}
