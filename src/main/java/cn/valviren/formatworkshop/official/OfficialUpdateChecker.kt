/*
 * Checks a remote latest.json for a newer build, grades it as force, suggest or silent, downloads
 * the APK in the background with an MD5 check and hands it to the system installer. startupCheck
 * and onAction both run fetchLatest on a worker thread, which caches any valid offer in latest.
 * evaluate then publishes state, may show a prompt, and starts downloadApk. A successful download
 * records its code and name in SharedPreferences, so isReady and tryInstall can find the file.
 * onPromptAction acts only on the cached offer, and every state or prompt change is posted to the
 * main looper, so observers see them in posting order.
 */
package cn.valviren.formatworkshop.official

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import androidx.core.content.FileProvider
import cn.valviren.formatworkshop.R
import cn.valviren.formatworkshop.platform.UpdateAction
import cn.valviren.formatworkshop.platform.UpdateChecker
import cn.valviren.formatworkshop.platform.UpdateLevel
import cn.valviren.formatworkshop.platform.UpdatePrompt
import cn.valviren.formatworkshop.platform.UpdateState
import java.io.File
import java.io.FileOutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import org.json.JSONObject

/**
 * 官方版更新实现：拉取官方更新服务的 latest.json，MD5 校验，
 * 分级更新，APK 下载到 `getExternalFilesDir/update/`，安装走 FileProvider。
 *
 * 提示横幅里的"立即更新"不重新拉取 latest.json，直接按已拿到的结果下载。
 */
object OfficialUpdateChecker : UpdateChecker {
    /** 设置了 [ApiClient.SERVER_PROPERTY] 时改向该服务器取 latest.json。 */
    private val LATEST_URL: String
        get() = ApiClient.serverOverride()?.let { "$it/app/latest.json" } ?: "https://updates.example/app/latest.json"
    /**
     * Subdirectory of the app-specific external files directory; the final APK, its temp file and
     * the old-APK cleanup all use it.
     */
    private const val APK_DIR = "update"
    private const val MIME_APK = "application/vnd.android.package-archive"

    /**
     * All update bookkeeping persists in this one private preferences file, always opened through
     * prefs().
     */
    private const val PREFS = "fw_update"
    private const val KEY_LAST_KNOWN_VERSION = "last_known_version"
    /** 建议更新：用户点"跳过本次"记录的版本码，同一版本不再弹 */
    private const val KEY_IGNORED_CODE = "ignored_version_code"
    /** 建议更新：用户点"暂不更新"记录的当天日期（YYYYMMDD），当日不再弹 */
    private const val KEY_SUGGEST_REMIND_DATE = "suggest_remind_date"
    /**
     * Written only after a download passes the MD5 check and is renamed into place; isReady
     * matches the code against the offer, and tryInstall uses the name to locate the file.
     */
    private const val KEY_DOWNLOADED_CODE = "downloaded_version_code"
    private const val KEY_DOWNLOADED_NAME = "downloaded_version_name"

    /**
     * Milliseconds, shared by the latest.json request and the APK download.
     */
    private const val CONNECT_TIMEOUT = 10_000
    private const val READ_TIMEOUT = 30_000

    override val actionLabelRes: Int = R.string.btn_check_update

    /**
     * Both flows are assigned only inside main.post, so background threads never write them
     * directly.
     */
    private val _state = MutableStateFlow<UpdateState>(UpdateState.Idle)
    override val state: StateFlow<UpdateState> = _state
    private val _prompt = MutableStateFlow<UpdatePrompt?>(null)
    override val prompt: StateFlow<UpdatePrompt?> = _prompt

    /**
     * Set before the download worker starts and cleared in its finally block; while it is set,
     * further downloadApk calls return at once.
     */
    private val downloading = AtomicBoolean(false)
    private val main = Handler(Looper.getMainLooper())

    private data class LatestInfo(
        val code: Int,
        val name: String,
        val url: String,
        val md5: String,
        val level: UpdateLevel,
        val notes: String,
    )

    /** fetchLatest 最近一次拿到的有效更新（后台线程写、主线程读） */
    @Volatile private var latest: LatestInfo? = null

    override fun startupCheck(context: Context) {
        val ctx = context.applicationContext
        // 版本变更判定：装上新版本后清空旧提示状态，让新版本的更新重新可见
        val sp = prefs(ctx)
        // The stored marker is compared with the literal "1.0.2"; on first run or any mismatch the
        // skip and remind-date choices are dropped, any shown prompt is cleared, and the marker is
        // saved.
        if (sp.getString(KEY_LAST_KNOWN_VERSION, null) != "1.0.2") {
            sp.edit()
                .putString(KEY_LAST_KNOWN_VERSION, "1.0.2")
                .remove(KEY_IGNORED_CODE)
                .remove(KEY_SUGGEST_REMIND_DATE)
                .apply()
            postPrompt(null)
        }
        // A null result (network or parse failure) ends here with no state change; the no-update
        // sentinel reaches evaluate, which returns immediately.
        Thread {
            val info = fetchLatest(ctx) ?: return@Thread
            evaluate(ctx, info, interactive = false)
        }.start()
    }

    override fun onAction(context: Context, callback: (String) -> Unit) {
        val ctx = context.applicationContext
        Thread {
            // Null gives the check-failed text and the sentinel gives no-new-version; otherwise
            // evaluate runs first, then a cached APK triggers an install attempt, and a false
            // return while ready yields the permission text.
            val text = try {
                val info = fetchLatest(ctx)
                when {
                    info == null -> ctx.getString(R.string.update_check_failed)
                    info.code == -1 -> ctx.getString(R.string.update_no_new_version)
                    else -> {
                        evaluate(ctx, info, interactive = true)
                        when {
                            isReady(ctx, info) && tryInstall(ctx) ->
                                ctx.getString(R.string.update_install_ready)
                            // Not ready means evaluate has just started a background download, so
                            // the downloading text names the offered version.
                            isReady(ctx, info) ->
                                ctx.getString(R.string.update_need_install_permission)
                            else -> ctx.getString(R.string.update_downloading, info.name)
                        }
                    }
                }
            } catch (e: Throwable) {
                ctx.getString(R.string.update_check_failed)
            }
            // The callback always runs on the main thread, including after an exception.
            main.post { callback(text) }
        }.start()
    }

    override fun onPromptAction(context: Context, action: UpdateAction) {
        val ctx = context.applicationContext
        // Uses the last valid offer cached by fetchLatest; before any valid fetch every action is
        // ignored.
        val info = latest ?: return
        when (action) {
            // tryInstall reads the recorded downloaded name, not info, so it installs whichever
            // APK was last stored.
            UpdateAction.INSTALL -> tryInstall(ctx)
            UpdateAction.UPDATE -> {
                // 不重查 latest.json，直接按已拿到的信息下载
                postPrompt(null)
                Thread { downloadApk(ctx, info) }.start()
            }
            UpdateAction.LATER -> {
                // 暂不更新：当天不再弹，第二天再说
                prefs(ctx).edit().putString(KEY_SUGGEST_REMIND_DATE, today()).apply()
                postPrompt(null)
            }
            UpdateAction.SKIP -> {
                // 跳过本次：同一版本不再弹，新版本来了再说
                prefs(ctx).edit().putInt(KEY_IGNORED_CODE, info.code).apply()
                postPrompt(null)
            }
        }
    }

    /**
     * 拉取官方 latest.json。有效更新 → 返回完整 [LatestInfo]；
     * 无新版本（version_code 不大于当前或无 apk_url）→ 返回 code=-1 的哨兵（无 url）；
     * 网络失败/解析失败 → null。
     */
    private fun fetchLatest(context: Context): LatestInfo? {
        return try {
            // httpGet gives null for non-2xx replies or any exception, which becomes a null result
            // here.
            val body = httpGet(LATEST_URL) ?: return null
            val json = JSONObject(body)
            val code = json.optInt("version_code", 0)
            val name = json.optString("version_name")
            val url = json.optString("apk_url")
            // A missing version_code parses as 0 and lands here; e.g. code 10002 with a URL, or
            // 10003 with an empty apk_url, both reset state to Idle and return the sentinel, which
            // is never stored in latest.
            if (code <= 10002 || url.isEmpty()) {
                postState(UpdateState.Idle)
                return LatestInfo(-1, name, "", "", UpdateLevel.SILENT, "")
            }
            val info = LatestInfo(
                code = code,
                name = name,
                url = url,
                md5 = json.optString("md5"),
                level = levelOf(json),
                notes = json.optString("notes"),
            )
            // Only valid offers are cached, so onPromptAction and the download failure path see
            // the last real offer.
            latest = info
            info
        } catch (e: Throwable) {
            null
        }
    }

    /** 分级判定：显式 force 字段优先；否则按版本号与当前版本比较（major 跨越=强制，minor 跨越=建议） */
    private fun levelOf(json: JSONObject): UpdateLevel {
        if (json.optBoolean("force", false)) return UpdateLevel.FORCE
        // Non-numeric parts become 0 and part() reads missing ones as 0; e.g. remote "2.0" gives
        // 2>1 → FORCE, "1.1.0" gives 1>0 at index 1 → SUGGEST, and "1.0.9" gives SILENT because
        // index 2 is never compared.
        val cur = "1.0.2".split(".").map { it.toIntOrNull() ?: 0 }
        val rem = json.optString("version_name").split(".").map { it.toIntOrNull() ?: 0 }
        fun part(l: List<Int>, i: Int) = l.getOrElse(i) { 0 }
        return when {
            part(rem, 0) > part(cur, 0) -> UpdateLevel.FORCE
            part(rem, 1) > part(cur, 1) -> UpdateLevel.SUGGEST
            else -> UpdateLevel.SILENT
        }
    }

    /**
     * 用已拿到的 info 定级定策：有新版就更新状态；
     * 未缓存则后台下载；已缓存就绪 → Ready + 按策略弹提示。
     */
    private fun evaluate(context: Context, info: LatestInfo, interactive: Boolean) {
        // The sentinel never changes state or prompts here.
        if (info.code == -1) return
        postState(UpdateState.Available(info.level, info.code.toLong(), info.name, info.notes))
        // Ready is posted straight after Available, so observers settle on Ready when this code's
        // APK is already on disk.
        if (isReady(context, info)) {
            postState(UpdateState.Ready(info.level, info.name))
            maybePostPrompt(context, info, ready = true, interactive = interactive)
            return
        }
        // 未缓存：交互触发时按策略决定是否立即弹（静默只发 Available，不打扰）
        if (interactive && shouldPromptNow(context, info)) {
            postPrompt(promptOf(info, ready = false))
        }
        // 各档都在后台下载；落地后按档位决定是否弹
        Thread { downloadApk(context, info) }.start()
    }

    /** 当前档位下，是否应立即弹出更新提示 */
    private fun shouldPromptNow(context: Context, info: LatestInfo): Boolean = when (info.level) {
        UpdateLevel.FORCE -> true
        UpdateLevel.SUGGEST -> {
            val sp = prefs(context)
            // Suggest prompts stay hidden when the user skipped this exact code or chose later
            // today; the -1 default cannot equal a valid code, since those exceed 10002.
            info.code != sp.getInt(KEY_IGNORED_CODE, -1) &&
                sp.getString(KEY_SUGGEST_REMIND_DATE, null) != today()
        }
        UpdateLevel.SILENT -> false
    }

    private fun maybePostPrompt(
        context: Context, info: LatestInfo, ready: Boolean, interactive: Boolean = false,
    ) {
        // Force prompts in every case, suggest only when neither skipped nor deferred today, and
        // silent never.
        if (shouldPromptNow(context, info) || (interactive && info.level == UpdateLevel.FORCE)) {
            postPrompt(promptOf(info, ready))
        }
    }

    private fun promptOf(info: LatestInfo, ready: Boolean) = UpdatePrompt(
        level = info.level,
        versionCode = info.code.toLong(),
        versionName = info.name,
        notes = info.notes,
        readyToInstall = ready,
    )

    /** 后台下载 + MD5 校验，落地后记"已就绪"、激活状态栏提示，按档位决定是否直弹 */
    private fun downloadApk(context: Context, info: LatestInfo) {
        val ctx = context.applicationContext
        // A concurrent call returns here without touching state.
        if (!downloading.compareAndSet(false, true)) return
        // The temp name is the final name plus .tmp, e.g. version 1.1.0 gives fw-1.1.0.apk.tmp, so
        // a failed run deletes only its own partial file.
        val tmpName = apkFile(ctx, info.name).name + ".tmp"
        Thread {
            try {
                val dir = File(ctx.getExternalFilesDir(null), APK_DIR).apply { mkdirs() }
                val tmp = File(dir, tmpName)
                val dest = File(dir, tmpName.removeSuffix(".tmp"))

                val conn = URL(info.url).openConnection() as HttpURLConnection
                conn.connectTimeout = CONNECT_TIMEOUT
                conn.readTimeout = READ_TIMEOUT
                conn.instanceFollowRedirects = true
                // Non-2xx replies go to the catch block, which restores Available.
                if (conn.responseCode !in 200..299) {
                    throw IllegalStateException("http ${conn.responseCode}").also { conn.disconnect() }
                }

                val md5 = MessageDigest.getInstance("MD5")
                // contentLengthLong is -1 when no length is sent, and then no Downloading progress
                // is posted.
                val total = conn.contentLengthLong
                var done = 0L
                var lastPercent = -1
                conn.inputStream.use { input ->
                    FileOutputStream(tmp).use { out ->
                        val buf = ByteArray(8192)
                        while (true) {
                            val n = input.read(buf)
                            if (n == -1) break
                            out.write(buf, 0, n)
                            md5.update(buf, 0, n)
                            done += n
                            if (total > 0) {
                                // Posted only when the integer percent changes, e.g. 8192 of
                                // 1,000,000 bytes gives 0; with an accurate length that is at most
                                // 101 posts.
                                val percent = (done * 100 / total).toInt()
                                if (percent != lastPercent) {
                                    lastPercent = percent
                                    postState(UpdateState.Downloading(percent))
                                }
                            }
                        }
                    }
                }

                // MD5 一致或服务器未提供 → 通过；不一致 → 抛错，删除临时文件
                val digest = md5.digest().joinToString("") { "%02x".format(it) }
                // The digest is two-digit lowercase hex per byte, and the comparison ignores case.
                if (info.md5.isNotEmpty() && !digest.equals(info.md5, ignoreCase = true)) {
                    throw IllegalStateException("md5 mismatch")
                }
                if (dest.exists()) dest.delete()
                // Writing to tmp first keeps a partial or mismatched file from ever sitting under
                // the .apk name that isReady and tryInstall look for.
                if (!tmp.renameTo(dest)) throw IllegalStateException("rename failed")

                // 清理旧 APK，只留最新一份
                dir.listFiles()?.forEach { if (it != dest && it.name.endsWith(".apk")) it.delete() }

                // Recorded only after a successful rename; isReady still checks again that the
                // file exists.
                prefs(ctx).edit()
                    .putInt(KEY_DOWNLOADED_CODE, info.code)
                    .putString(KEY_DOWNLOADED_NAME, info.name)
                    .apply()
                postState(UpdateState.Ready(info.level, info.name))
                // Called without interactive, so shouldPromptNow alone decides whether to prompt.
                maybePostPrompt(ctx, info, ready = true)
            } catch (e: Exception) {
                // Removes this run's partial file; any error from the delete is swallowed.
                runCatching { File(File(ctx.getExternalFilesDir(null), APK_DIR), tmpName).delete() }
                // 下载失败：状态回退为可用，下次检查重试
                latest?.let { postState(UpdateState.Available(it.level, it.code.toLong(), it.name, it.notes)) }
                // Restored state and prompt come from the cached latest, not from info.
                latest?.let { maybePostPrompt(ctx, it, ready = false) }
            } finally {
                // Cleared on every outcome, so a later check can retry the download.
                downloading.set(false)
            }
        }.start()
    }

    /** 就绪则唤起系统安装器；权限缺失则跳系统设置页。返回是否已发起安装 */
    private fun tryInstall(context: Context): Boolean {
        // False when no download was recorded or the recorded file is gone.
        val name = prefs(context).getString(KEY_DOWNLOADED_NAME, null) ?: return false
        val file = apkFile(context, name)
        if (!file.exists()) return false
        // From API 26 the app needs the per-app unknown-sources permission; without it this
        // package's settings screen opens and false is returned, which onAction reports as needing
        // permission.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O &&
            !context.packageManager.canRequestPackageInstalls()
        ) {
            try {
                context.startActivity(
                    Intent(
                        Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                        Uri.parse("package:${context.packageName}"),
                    ).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                )
            } catch (e: Throwable) {
                // 无法打开设置页时忽略
            }
            return false
        }
        // This call sits outside the try below, so a failure propagates; in onAction the outer
        // catch turns it into the check-failed text.
        val uri = FileProvider.getUriForFile(
            context, "${context.packageName}.fileprovider", file,
        )
        return try {
            context.startActivity(
                Intent(Intent.ACTION_VIEW).apply {
                    setDataAndType(uri, MIME_APK)
                    // NEW_TASK is required because callers pass the application context, not an
                    // Activity; the read grant lets the installer open the content URI.
                    addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_ACTIVITY_NEW_TASK)
                }
            )
            true
        } catch (e: Throwable) {
            false
        }
    }

    private fun isReady(context: Context, info: LatestInfo): Boolean {
        val sp = prefs(context)
        // Both conditions must hold: the recorded code matches the offer and the file for its name
        // still exists.
        return sp.getInt(KEY_DOWNLOADED_CODE, -1) == info.code && apkFile(context, info.name).exists()
    }

    /**
     * The version name goes straight into the file name, e.g. 1.1.0 → update/fw-1.1.0.apk.
     */
    private fun apkFile(context: Context, versionName: String): File =
        File(File(context.getExternalFilesDir(null), APK_DIR), "fw-$versionName.apk")

    private fun prefs(context: Context): SharedPreferences =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    /**
     * Any exception, including timeouts, yields null; only a non-2xx reply explicitly disconnects.
     */
    private fun httpGet(url: String): String? = try {
        val conn = URL(url).openConnection() as HttpURLConnection
        conn.connectTimeout = CONNECT_TIMEOUT
        conn.readTimeout = READ_TIMEOUT
        conn.requestMethod = "GET"
        if (conn.responseCode in 200..299) {
            conn.inputStream.bufferedReader().use { it.readText() }
        } else {
            conn.disconnect()
            null
        }
    } catch (e: Throwable) {
        null
    }

    /**
     * Uses the device's default time zone, so a later choice expires at local midnight.
     */
    private fun today(): String =
        SimpleDateFormat("yyyyMMdd", Locale.US).format(Date())

    /** 后台线程发状态更新，统一投递到主线程 */
    private fun postState(state: UpdateState) {
        main.post { _state.value = state }
    }

    /**
     * Null clears the prompt.
     */
    private fun postPrompt(p: UpdatePrompt?) {
        main.post { _prompt.value = p }
    }
}
