package cn.valviren.formatworkshop.platform

/** 更新流程中等待用户决定的提示。 */
data class UpdatePrompt(
    val level: UpdateLevel,
    val versionCode: Long,
    val versionName: String,
    val notes: String,
    /** true：安装包已下载完毕，等待用户确认安装。 */
    val readyToInstall: Boolean,
)
