/*
 * Room access to the tasks table, with statuses passed as TaskStatus ordinals. The two helpers at
 * the bottom wrap that conversion for the queued and running states. observeAll feeds a live list
 * to the UI, while the suspend methods do one-shot reads and writes.
 */
package cn.valviren.formatworkshop.convert

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update
import kotlinx.coroutines.flow.Flow

/** 转换任务表的读写。状态以 [TaskStatus] 的 ordinal 作为参数传入 SQL。 */
@Dao
abstract class TaskDao {

    /** 全部任务，新建的在前；表一变化就重新发射。 */
    @Query("SELECT * FROM tasks ORDER BY createdAt DESC")
    abstract fun observeAll(): Flow<List<TaskEntity>>

    /**
     * REPLACE means inserting a task whose id already exists overwrites the stored row instead of
     * failing.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    abstract suspend fun insertAll(tasks: List<TaskEntity>)

    @Query("SELECT * FROM tasks WHERE id = :id")
    abstract suspend fun getById(id: String): TaskEntity?

    @Query("DELETE FROM tasks WHERE id = :id")
    abstract suspend fun delete(id: String)

    @Update
    abstract suspend fun update(task: TaskEntity)

    @Query("SELECT COUNT(*) FROM tasks WHERE status = :status")
    abstract suspend fun countByStatus(status: Int): Int

    @Query("UPDATE tasks SET progress = :progress WHERE id = :id")
    abstract suspend fun updateProgress(id: String, progress: Int)

    /**
     * Moves every row in one status to another in a single statement; for example, a reset turns
     * all RUNNING rows into QUEUED.
     */
    @Query("UPDATE tasks SET status = :to WHERE status = :from")
    abstract suspend fun moveStatus(from: Int, to: Int)

    /** 最早加入的排队任务。 */
    @Query("SELECT * FROM tasks WHERE status = :status ORDER BY createdAt ASC LIMIT 1")
    abstract suspend fun firstWithStatus(status: Int): TaskEntity?

    /** 运行中的任务放回排队（进程被杀或配额暂停后）。 */
    suspend fun resetRunningToQueued() = moveStatus(TaskStatus.RUNNING.ordinal, TaskStatus.QUEUED.ordinal)

    suspend fun firstQueued(): TaskEntity? = firstWithStatus(TaskStatus.QUEUED.ordinal)
}
