package cn.valviren.formatworkshop.platform

/** H5 充值启动器：渠道钩子，目前没有调用方，故无成员。 */
interface H5PayLauncher
