package cn.valviren.formatworkshop.payment

/**
 * 商品 ID 常量表
 */
object ProductIds {
    const val LOCAL_PERMANENT_VIP = "fgw_local_permanent_vip"
}
