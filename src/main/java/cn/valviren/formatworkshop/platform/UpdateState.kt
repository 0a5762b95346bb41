/*
 * Coarse update states exposed by UpdateChecker.state; Idle is its default.
 */
package cn.valviren.formatworkshop.platform

/** 更新流程的粗粒度状态。 */
sealed interface UpdateState {
    data object Idle : UpdateState
    data class Available(
        val level: UpdateLevel,
        val versionCode: Long,
        val versionName: String,
        val notes: String,
    ) : UpdateState
    data class Downloading(val progress: Int) : UpdateState
    /**
     * Keeps only the level and version name, unlike Available.
     */
    data class Ready(val level: UpdateLevel, val versionName: String) : UpdateState
}
