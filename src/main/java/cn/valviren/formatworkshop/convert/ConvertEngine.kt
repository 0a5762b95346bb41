package cn.valviren.formatworkshop.convert

import android.content.Context

/** Sentinel progress value while an engine prepares. */
const val PROGRESS_PREPARING = -1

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
