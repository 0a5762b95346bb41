/*
 * Maps a conversion task to and from its table row. Enums are stored by name, except status, which
 * is stored as its ordinal so the DAO can filter on it in SQL.
 */
package cn.valviren.formatworkshop.convert

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * [ConvertTask] 的 Room 表行。status 存 ordinal（[TaskDao] 按 ordinal 查询），
 * 其余枚举存名称。
 */
@Entity(tableName = "tasks")
data class TaskEntity(
    @PrimaryKey val id: String,
    val sourceUri: String,
    val fileName: String,
    val category: String,
    val outputFormat: String,
    val status: Int,
    val progress: Int,
    val error: String?,
    val outputPath: String?,
    val createdAt: Long,
) {
    /**
     * valueOf and entries[status] throw if a stored name or ordinal matches no current constant;
     * for example, status 5 fails with only five statuses.
     */
    fun toDomain() = ConvertTask(
        id = id,
        sourceUri = sourceUri,
        fileName = fileName,
        category = MediaCategory.valueOf(category),
        outputFormat = OutputFormat.valueOf(outputFormat),
        status = TaskStatus.entries[status],
        progress = progress,
        error = error?.let { ConvertError.valueOf(it) },
        outputPath = outputPath,
        createdAt = createdAt,
    )

    companion object {
        // A null error is written as a null column and read back as null.
        fun from(task: ConvertTask) = TaskEntity(
            id = task.id,
            sourceUri = task.sourceUri,
            fileName = task.fileName,
            category = task.category.name,
            outputFormat = task.outputFormat.name,
            status = task.status.ordinal,
            progress = task.progress,
            error = task.error?.name,
            outputPath = task.outputPath,
            createdAt = task.createdAt,
        )
    }
}
