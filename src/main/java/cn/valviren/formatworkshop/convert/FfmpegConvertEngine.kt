/*
 * Converts audio and video through the native core and hands image tasks to ImageConvertEngine.
 * convert chooses the path, and convertNative does the native conversion. convertNative copies the
 * content URI into a cache file, builds an output name, sets quality caps from membership, and
 * runs the blocking native call on a worker thread bridged to the coroutine. Native return codes
 * become ConvertError values. The cache copy is deleted once the call returns, and the output file
 * is also deleted on failure.
 */
package cn.valviren.formatworkshop.convert

import android.content.Context
import android.net.Uri
import cn.valviren.formatworkshop.member.MemberStore
import java.io.File
import java.io.FileOutputStream
import kotlinx.coroutines.suspendCancellableCoroutine

/**
 * 音视频转换引擎。
 *
 * 通过 JNI 原生转换核心（[NativeConvert]）完成转换。非会员限制为 720p、视频
 * 2000 kbps、音频 128 kbps。原生库不可用时返回 ENGINE_NOT_READY。
 */
class FfmpegConvertEngine : ConvertEngine {

    override suspend fun convert(
        context: Context,
        task: ConvertTask,
        onProgress: (Int) -> Unit
    ): EngineResult {
        // 图片只走 ImageConvertEngine，本引擎处理音视频。
        if (task.category == MediaCategory.IMAGE) {
            return ImageConvertEngine.convert(context, task, onProgress)
        }
        // 原生转换库不可用时直接返回引擎未就绪。
        if (!NativeConvert.isAvailable) {
            // 模拟阶段进度。
            for (p in 10..90 step 10) onProgress(p)
            // The simulated progress reaches 90 synchronously, then the task still fails.
            return EngineResult.Failure(ConvertError.ENGINE_NOT_READY)
        }
        return convertNative(context, task, onProgress)
    }

    private suspend fun convertNative(
        context: Context,
        task: ConvertTask,
        onProgress: (Int) -> Unit
    ): EngineResult {
        // 原生转换需要真实文件路径，先把 content:// 源复制到应用缓存目录。
        val tmpIn = File(context.cacheDir, "src_${task.id}")
        // This is true only when the stream opened and the copied file is non-empty. A null
        // stream, any exception, or a zero-length copy all give false.
        val copied = runCatching {
            context.contentResolver.openInputStream(Uri.parse(task.sourceUri))?.use { input ->
                FileOutputStream(tmpIn).use { output -> input.copyTo(output) }
            } != null && tmpIn.length() > 0
        }.getOrDefault(false)
        if (!copied) {
            tmpIn.delete()
            return EngineResult.Failure(ConvertError.FILE_CORRUPT)
        }

        val outDir = File(context.getExternalFilesDir(null) ?: context.filesDir, "outputs").apply { mkdirs() }
        // For example, clip.mp4 with format MP3 and an id ending a1b2c3 gives clip_MP3_a1b2c3 plus
        // the format's ext. A name with no dot is kept whole.
        val outFile = File(
            outDir,
            "${task.fileName.substringBeforeLast('.')}_${task.outputFormat.name}_${task.id.takeLast(6)}.${task.outputFormat.ext}"
        )

        // 传 PROGRESS_PREPARING 表示不确定进度。
        onProgress(PROGRESS_PREPARING)
        // 非会员限制 720p 与码率上限；会员传 0 表示不限制。
        val isVip = MemberStore.isVip(context)
        val maxDim = if (isVip) 0 else QualityPolicy.FREE_MAX_HEIGHT_P
        val vKbps = if (isVip) 0 else QualityPolicy.FREE_MAX_VIDEO_BITRATE_KBPS
        val aKbps = if (isVip) 0 else QualityPolicy.FREE_MAX_AUDIO_BITRATE_KBPS
        // The blocking native call runs on its own thread. Cancelling the coroutine calls
        // nativeCancel; once the native call returns, a cancelled continuation drops the result
        // and removes the copied source and any partial output.
        val code = suspendCancellableCoroutine<Int> { cont ->
            val worker = Thread {
                val rc = NativeConvert.nativeConvert(
                    tmpIn.absolutePath, outFile.absolutePath,
                    maxDim, vKbps, aKbps,
                    object : NativeConvert.ProgressCallback {
                        // This runs on the worker thread, not the coroutine's thread, so the
                        // caller's onProgress must accept off-thread calls.
                        override fun onProgress(progress: Int) { onProgress(progress) }
                    }
                )
                cont.resume(rc) { tmpIn.delete(); outFile.delete() }
            }
            // The handler is registered before the thread starts, so a cancellation at any time
            // during the native call reaches nativeCancel.
            cont.invokeOnCancellation { NativeConvert.nativeCancel() }
            worker.start()
        }

        // This runs only when the coroutine resumed normally, because a cancelled one never gets
        // here. The source copy is no longer needed on either outcome.
        tmpIn.delete()
        // 原生返回码：0 成功，2 不支持的格式，3 输入损坏，4 被中断，5 存储不足。
        return when (code) {
            NativeConvert.RESULT_OK -> EngineResult.Success(outFile.absolutePath)
            else -> {
                // Partial output is removed, so only successful runs leave a file in outputs.
                outFile.delete()
                EngineResult.Failure(
                    when (code) {
                        NativeConvert.RESULT_ERROR_UNSUPPORTED -> ConvertError.UNSUPPORTED_FORMAT
                        NativeConvert.RESULT_ERROR_CORRUPT -> ConvertError.FILE_CORRUPT
                        NativeConvert.RESULT_ERROR_CANCELED -> ConvertError.SYSTEM_INTERRUPTED
                        // Any code not listed, including unknown ones, falls back to
                        // GENERIC_ERROR.
                        NativeConvert.RESULT_ERROR_OUTPUT -> ConvertError.INSUFFICIENT_STORAGE
                        else -> ConvertError.GENERIC_ERROR
                    }
                )
            }
        }
    }
}
