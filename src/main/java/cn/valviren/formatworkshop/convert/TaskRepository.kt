/*
 * Keeps conversion tasks in a database through a DAO, mirrors every change into a StateFlow, and
 * runs tasks as coroutines on one shared scope. Each public entry point first changes task rows,
 * then calls fillSlots, which holds a mutex while it launches queued tasks until the RUNNING count
 * reaches the limit (3 for VIP, 1 otherwise). A launched job checks the source, runs the engine,
 * writes the outcome, drops its jobs entry and calls fillSlots again, so a finished task hands its
 * slot to the next one. Call init first, because dao is lateinit.
 */
package cn.valviren.formatworkshop.convert

import android.content.Context
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.util.Log
import cn.valviren.formatworkshop.member.MemberStore
import cn.valviren.formatworkshop.platform.MemoryGuard
import cn.valviren.formatworkshop.platform.OutputExporter
import java.io.File
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * 转换队列单例。会员 vs 普通用户的并发策略完全在这里落实：
 * - 普通用户：同一时刻只跑 1 个任务（第二个必须等第一个结束）。
 * - 会员：最多并发 3 个。
 * 调度函数由各入口及任务结束时触发：每完成一个任务就立刻补位下一个，不空闲。
 */
object TaskRepository {

    /**
     * Any use before init throws UninitializedPropertyAccessException.
     */
    private lateinit var dao: TaskDao
    /**
     * Under a SupervisorJob, a failing task coroutine does not cancel its siblings or the scope.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    private val _tasks = MutableStateFlow<List<ConvertTask>>(emptyList())
    val tasks: StateFlow<List<ConvertTask>> = _tasks.asStateFlow()

    private val engine: ConvertEngine = FfmpegConvertEngine()
    /**
     * Maps a task id to its live coroutine. Cancel, remove and pause use it to stop work, and
     * launchTask uses it to refuse a second launch.
     */
    private val jobs = ConcurrentHashMap<String, Job>()

    /** 调度锁：保证调度决策是原子的（查名额+取任务+占用名额不被打断）。 */
    private val scheduleMutex = Mutex()

    fun init(context: Context) {
        dao = AppDatabase.get(context.applicationContext).taskDao()
        scope.launch {
            // 上次被系统杀掉时正在跑的任务，重置为排队（不自动恢复执行，由用户决定）
            dao.resetRunningToQueued()
            // This collection lasts as long as the scope, and each database change republishes the
            // whole list.
            dao.observeAll().collect { entities ->
                _tasks.value = entities.map { it.toDomain() }
            }
        }
    }

    /** 添加并尝试起跑。参数提供 context 用于判定会员与读写。 */
    fun addTasksAndStart(context: Context, items: List<ConvertTask>) {
        val app = context.applicationContext
        scope.launch {
            if (items.isNotEmpty()) dao.insertAll(items.map { TaskEntity.from(it) })
            fillSlots(app)
        }
    }

    fun removeTask(context: Context, id: String) {
        val app = context.applicationContext
        // The job is cancelled before the row is deleted, so a running conversion stops instead of
        // writing back to a deleted row.
        jobs.remove(id)?.cancel()
        scope.launch {
            // 连同已生成的大文件一起清理，别占着沙盒空间
            dao.getById(id)?.toDomain()?.outputPath?.let { runCatching { File(it).delete() } }
            dao.delete(id)
            // 被删除的运行中任务同样不会走到补位，由这里交出槽位
            fillSlots(app)
        }
    }

    fun cancelTask(context: Context, id: String) {
        val app = context.applicationContext
        jobs.remove(id)?.cancel()
        scope.launch {
            val t = dao.getById(id)?.toDomain() ?: return@launch
            // Only QUEUED and RUNNING tasks become CANCELED. SUCCESS and FAILED rows keep their
            // status.
            if (t.status == TaskStatus.QUEUED || t.status == TaskStatus.RUNNING) {
                dao.update(TaskEntity.from(t.copy(status = TaskStatus.CANCELED)))
            }
            // 被取消的协程不会走到结尾的补位，由这里把空出的槽位交给下一个排队任务
            fillSlots(app)
        }
    }

    fun retryTask(context: Context, id: String) {
        val app = context.applicationContext
        scope.launch {
            val t = dao.getById(id)?.toDomain() ?: return@launch
            if (t.status == TaskStatus.FAILED || t.status == TaskStatus.CANCELED) {
                // Clears progress, error and outputPath so the retried task starts like a new one.
                dao.update(TaskEntity.from(t.copy(status = TaskStatus.QUEUED, progress = 0, error = null, outputPath = null)))
            }
            fillSlots(app)
        }
    }

    /** 触发调度。 */
    fun startAll(context: Context) {
        val app = context.applicationContext
        scope.launch { fillSlots(app) }
    }

    /** 暂停全队列：停掉正在跑的，并把运行中的任务重置回排队。 */
    fun pauseForQuota() {
        // Nothing calls fillSlots here, so the queue stays idle until some other entry point
        // schedules again.
        jobs.values.forEach { it.cancel() }
        jobs.clear()
        scope.launch { dao.resetRunningToQueued() }
    }

    /** 依据会员状态维护运行槽位。供“开始 / 补位 / 重试 / 新任务”调用。 */
    private suspend fun fillSlots(context: Context) = scheduleMutex.withLock {
        // VIP status is read once for each scheduling pass.
        val maxSlots = if (MemberStore.isVip(context)) 3 else 1
        while (true) {
            // The count is re-read on each loop because launchTask writes RUNNING before it
            // returns. Example: a VIP with 1 running and 4 queued launches two tasks, then sees 3
            // and stops. A task that launchTask marks FAILED does not raise the count, so the loop
            // goes on to the next queued task.
            val running = dao.countByStatus(TaskStatus.RUNNING.ordinal)
            Log.i("fwconvert", "schedule: running=$running max=$maxSlots")
            if (running >= maxSlots) break
            val next = dao.firstQueued()?.toDomain() ?: break
            Log.i("fwconvert", "schedule: launch ${next.fileName} (${next.id.takeLast(6)})")
            if (!launchTask(context, next)) break   // 已有协程在跑（理论不该发生），避免死循环
        }
    }

    private suspend fun launchTask(context: Context, task: ConvertTask): Boolean {
        if (jobs.containsKey(task.id)) return false   // 双写防护：同一任务绝不起两遍协程

        // 普通用户时长限制：超 90 秒直接拒绝入队执行
        if (!durationAllowed(context, task)) {
            dao.update(TaskEntity.from(task.copy(status = TaskStatus.FAILED, error = ConvertError.FREE_DURATION_LIMIT)))
            return true  // 已终结，不占运行槽，返回 true 让调度继续补下一个
        }

        // 内存预检：不满足条件则直接标记失败
        MemoryGuard.refusalError(context)?.let { err ->
            dao.update(TaskEntity.from(task.copy(status = TaskStatus.FAILED, error = err)))
            return true   // 已终结，不占运行槽
        }

        val running = task.copy(status = TaskStatus.RUNNING, progress = 0, error = null)
        // RUNNING is stored before the job starts, so fillSlots' count includes this task right
        // away.
        dao.update(TaskEntity.from(running))

        // Started only after it is stored, so a job that ends at once still removes its own entry.
        val job = scope.launch(start = CoroutineStart.LAZY) {
            // 安全校验：先校验源文件，不通过则不进入转换
            var effective = running
            val verifyError = withContext(Dispatchers.IO) { SourceGuard.verify(context, effective) }
            if (verifyError != null) {
                dao.update(TaskEntity.from(effective.copy(status = TaskStatus.FAILED, progress = 0, error = verifyError)))
            } else {
            val result = engine.convert(context, effective) { progress ->
                // 仅在运行状态下记录并回写进度
                if (effective.status == TaskStatus.RUNNING) {
                    effective = effective.copy(progress = progress)
                    scope.launch {   // 进度为高频写，用独立协程回写，不阻塞引擎线程
                        dao.updateProgress(task.id, progress)
                    }
                }
            }
            effective = when (result) {
                is EngineResult.Success -> {
                    // Export runs before SUCCESS is written. A failed export is only logged, and
                    // the task still succeeds.
                    autoExport(context, effective, result.outputPath)
                    effective.copy(status = TaskStatus.SUCCESS, progress = 100, outputPath = result.outputPath)
                }
                is EngineResult.Failure -> effective.copy(status = TaskStatus.FAILED, error = result.error)
            }
            dao.update(TaskEntity.from(effective))
            }
            jobs.remove(task.id)
            // fillSlots is not re-entered here: this runs in the job's own coroutine, so it waits
            // on the mutex until the launching pass releases it.
            fillSlots(context)   // 成功/失败都在原子锁下补位下一个
        }
        jobs[task.id] = job
        job.start()
        return true
    }

    /** 成功后：若设置了保存目录，自动导出一份过去；没有则留 app 目录等手动导出。 */
    private suspend fun autoExport(context: Context, task: ConvertTask, outputPath: String) {
        // With no target tree set, the output stays in the app directory.
        val tree = OutputExporter.targetTreeUri() ?: return
        val saved = withContext(Dispatchers.IO) {
            OutputExporter.exportToTree(
                context, outputPath, tree,
                task.fileName.substringBeforeLast('.'),
                task.outputFormat.ext, task.outputFormat.mime
            )
        }
        Log.i("fwconvert", "auto export -> ${saved ?: "failed (keep in app dir)"}")
    }

    private fun durationAllowed(context: Context, task: ConvertTask): Boolean {
        if (MemberStore.isVip(context)) return true
        if (task.category != MediaCategory.VIDEO) return true   // 仅视频有时长概念
        val mmr = MediaMetadataRetriever()
        return try {
            mmr.setDataSource(context, Uri.parse(task.sourceUri))
            // A missing or non-numeric duration becomes 0.
            val durMs = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)?.toLongOrNull() ?: 0L
            // Example: a 95000 ms video for a non-VIP returns false and fails with
            // FREE_DURATION_LIMIT. Exactly 90000 ms passes.
            durMs == 0L || durMs <= FREE_VIDEO_DURATION_MS   // 取不到就放行
        } catch (e: Exception) {
            // If the source cannot be read, the task is allowed to run.
            true
        } finally {
            runCatching { mmr.release() }
        }
    }

    /**
     * The 90-second limit for non-VIP video, in milliseconds.
     */
    private const val FREE_VIDEO_DURATION_MS = 90_000L
}
