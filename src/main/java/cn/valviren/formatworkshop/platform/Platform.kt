package cn.valviren.formatworkshop.platform

import cn.valviren.formatworkshop.payment.IPaymentManager

/**
 * 平台能力注册中心。各属性为 lateinit，使用前需先 set。
 *
 * 任何调用方如果在 set 之前就访问属性会抛 UninitializedPropertyAccessException。
 */
object Platform {
    /** 当前平台的支付管理器。 */
    lateinit var payment: IPaymentManager

    /** 当前平台的应用更新检查器。 */
    lateinit var updateChecker: UpdateChecker

    /** H5 充值启动器。 */
    lateinit var h5PayLauncher: H5PayLauncher

    /** 许可证激活器。 */
    lateinit var licenseActivator: LicenseActivator

    /** 「恢复购买」处理器。 */
    lateinit var restoreHandler: RestorePurchaseHandler
}
