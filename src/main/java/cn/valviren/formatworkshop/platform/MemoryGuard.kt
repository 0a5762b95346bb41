/*
 * Decides whether a new conversion may start under memory pressure. A flag set from the app's
 * memory callbacks is combined with the system's current low-memory report, and either one yields
 * the out-of-memory error. The flag only changes after register has been called.
 */
package cn.valviren.formatworkshop.platform

import android.app.ActivityManager
import android.app.Application
import android.content.ComponentCallbacks2
import android.content.Context
import android.content.res.Configuration
import cn.valviren.formatworkshop.convert.ConvertError

/**
 * 内存预检：跟随系统的内存回调记录「内存吃紧」，吃紧时拒绝起跑新任务。
 */
object MemoryGuard {

    /**
     * Volatile so that a write from the callback thread is visible to readers on other threads.
     */
    @Volatile
    private var low = false

    fun register(app: Application) {
        app.registerComponentCallbacks(object : ComponentCallbacks2 {
            override fun onTrimMemory(level: Int) {
                // 仅运行中的吃紧级别算低内存；后台各级只说明本进程在 LRU 里，回到前台后不会再有回调
                low = level == ComponentCallbacks2.TRIM_MEMORY_RUNNING_LOW ||
                    level == ComponentCallbacks2.TRIM_MEMORY_RUNNING_CRITICAL
            }

            override fun onLowMemory() {
                // Stays true until a later onTrimMemory call reports a level other than the two
                // running-low ones.
                low = true
            }

            override fun onConfigurationChanged(newConfig: Configuration) = Unit
        })
    }

    /** 内存吃紧（系统回调或 ActivityManager 报告 lowMemory）时返回 OUT_OF_MEMORY，否则 null。 */
    fun refusalError(context: Context): ConvertError? {
        val am = context.getSystemService(ActivityManager::class.java)
        val info = ActivityManager.MemoryInfo().also { am?.getMemoryInfo(it) }
        return if (low || info.lowMemory) ConvertError.OUT_OF_MEMORY else null
    }
}
