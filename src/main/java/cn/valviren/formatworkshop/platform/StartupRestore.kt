/*
 * Starts a background purchase restore when the platform handler allows it, and applies each
 * delivered result through MemberRestoreApplier in a new coroutine; any exceptions are discarded.
 */
package cn.valviren.formatworkshop.platform

import android.content.Context
import cn.valviren.formatworkshop.member.MemberRestoreApplier
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

/**
 * 启动时在后台静默恢复购买，结果交给 [MemberRestoreApplier] 应用。
 * 仅当 [RestorePurchaseHandler.autoRestoreOnStartup] 为真时执行；不阻塞启动，失败静默忽略。
 */
object StartupRestore {

    /**
     * SupervisorJob stops one failed child from cancelling the shared scope.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    fun schedule(app: Context) {
        val handler = Platform.restoreHandler
        if (!handler.autoRestoreOnStartup) return
        // Only the application context is captured by the coroutines.
        val appContext = app.applicationContext
        scope.launch {
            runCatching {
                handler.restore { result ->
                    scope.launch { runCatching { MemberRestoreApplier.apply(appContext, result) } }
                }
            }
        }
    }
}
