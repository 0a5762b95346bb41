/*
 * Immutable record of one conversion job, defaulting to a random UUID id, QUEUED status, zero
 * progress, no error or output path, and creation time in milliseconds.
 */
package cn.valviren.formatworkshop.convert

import java.util.UUID

data class ConvertTask(
    val id: String = UUID.randomUUID().toString(),
    val sourceUri: String,
    val fileName: String,
    val category: MediaCategory,
    val outputFormat: OutputFormat,
    val status: TaskStatus = TaskStatus.QUEUED,
    val progress: Int = 0,
    val error: ConvertError? = null,
    val outputPath: String? = null,
    val createdAt: Long = System.currentTimeMillis()
)
