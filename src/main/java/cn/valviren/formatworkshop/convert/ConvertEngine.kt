package cn.valviren.formatworkshop.convert

import android.content.Context

/**
 * Cross-format conversion engine contract.
 */
interface ConvertEngine {
    /**
     * Run a conversion job, reporting progress through [onProgress]
     * ([PROGRESS_PREPARING] while preparing).
     */
    suspend fun convert(
        context: Context,
        task: ConvertTask,
        onProgress: (Int) -> Unit,
    ): EngineResult
}
