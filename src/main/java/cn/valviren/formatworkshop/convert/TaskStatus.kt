/*
 * Lifecycle states of a conversion task, persisted by their ordinal position.
 */
package cn.valviren.formatworkshop.convert

/** 任务状态。数据库按 ordinal 存储，新增值只能追加在末尾。 */
enum class TaskStatus {
    QUEUED,
    RUNNING,
    SUCCESS,
    FAILED,
    CANCELED,
}
