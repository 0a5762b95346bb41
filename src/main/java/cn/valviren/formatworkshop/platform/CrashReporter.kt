/*
 * Keeps crash reports on disk and sends them later. sync installs or removes a default
 * uncaught-exception handler according to the preference. That handler writes a report file, then
 * passes the crash on to whichever handler was in place before. retryPending uploads the saved
 * files on a background thread.
 */
package cn.valviren.formatworkshop.platform

import android.content.Context
import android.os.Build
import android.util.Log
import cn.valviren.formatworkshop.official.ApiClient
import java.io.File

/**
 * 崩溃反馈：仅在用户开启（[CrashReportPrefs]）时安装未捕获异常处理器，
 * 把崩溃存为待发报告并交回原处理器；[retryPending] 在后台上传并删除已发出的报告。
 */
object CrashReporter {
    private const val DIR = "crash_reports"

    private var previous: Thread.UncaughtExceptionHandler? = null
    /**
     * Both fields are written only inside the synchronized sync; installed being non-null means
     * our handler was set.
     */
    private var installed: Thread.UncaughtExceptionHandler? = null

    /** 按开关安装或移除处理器。 */
    @Synchronized
    fun sync(context: Context) {
        val app = context.applicationContext
        if (CrashReportPrefs.isEnabled(app)) {
            // Calling sync twice while enabled returns here, so the handler never chains onto
            // itself.
            if (installed != null) return
            previous = Thread.getDefaultUncaughtExceptionHandler()
            val handler = Thread.UncaughtExceptionHandler { thread, error ->
                runCatching { keep(app, thread, error) }
                previous?.uncaughtException(thread, error)
            }
            installed = handler
            Thread.setDefaultUncaughtExceptionHandler(handler)
        } else {
            val handler = installed ?: return
            // Puts the previous handler back only if ours is still the default; a handler set by
            // other code in the meantime is left alone.
            if (Thread.getDefaultUncaughtExceptionHandler() === handler) {
                Thread.setDefaultUncaughtExceptionHandler(previous)
            }
            installed = null
            previous = null
        }
    }

    /** 后台发送待发报告，发送成功的逐个删除；未开启时什么也不做。 */
    fun retryPending(context: Context) {
        val app = context.applicationContext
        if (!CrashReportPrefs.isEnabled(app)) return
        val files = pendingDir(app).listFiles()?.filter { it.isFile } ?: return
        if (files.isEmpty()) return
        Thread {
            // Each file is deleted only after its upload succeeds, so failed reports stay for the
            // next call.
            files.forEach { f ->
                if (ApiClient.uploadCrash(f.readText())) f.delete()
            }
        }.start()
    }

    private fun keep(context: Context, thread: Thread, error: Throwable) {
        val report = buildString {
            appendLine("time=${System.currentTimeMillis()}")
            appendLine("version=1.0.2 (10002)")
            appendLine("device=${Build.MANUFACTURER} ${Build.MODEL} sdk=${Build.VERSION.SDK_INT}")
            appendLine("thread=${thread.name}")
            append(Log.getStackTraceString(error))
        }
        // File names use the millisecond clock, so a second report written in the same millisecond
        // overwrites the first.
        File(pendingDir(context), "crash_${System.currentTimeMillis()}.txt").writeText(report)
    }

    private fun pendingDir(context: Context) = File(context.filesDir, DIR).apply { mkdirs() }
}
