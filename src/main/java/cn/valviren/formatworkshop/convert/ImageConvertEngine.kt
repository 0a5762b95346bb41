/*
 * Converts one image task to JPG, PNG or WebP on the IO dispatcher. It reads the source twice,
 * first for bounds only and then for a downsampled decode. It then compresses the bitmap into an
 * outputs folder in app storage and returns the file path or a ConvertError. Non-members have the
 * size capped through calculateInSampleSize, while members decode at full size. Progress is
 * reported at 10, 50 and 100.
 */
package cn.valviren.formatworkshop.convert

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import cn.valviren.formatworkshop.member.MemberStore
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext

/** 图片相互转换：Bitmap 解码 → 按 Free 上限缩放（会员全释放） → 压缩到目标格式。 */
object ImageConvertEngine {

    suspend fun convert(
        context: Context,
        task: ConvertTask,
        onProgress: (Int) -> Unit,
    ): EngineResult = withContext(Dispatchers.IO) {
        // Any non-image format, such as MP4, fails with UNSUPPORTED_FORMAT before any stream is
        // opened.
        val format = when (task.outputFormat) {
            OutputFormat.JPG -> Bitmap.CompressFormat.JPEG
            OutputFormat.PNG -> Bitmap.CompressFormat.PNG
            // API R and later use the lossy WebP constant; older versions fall back to the
            // deprecated WEBP value.
            OutputFormat.WEBP ->
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.R)
                    Bitmap.CompressFormat.WEBP_LOSSY
                else @Suppress("DEPRECATION") Bitmap.CompressFormat.WEBP
            else -> return@withContext EngineResult.Failure(ConvertError.UNSUPPORTED_FORMAT)
        }
        try {
            onProgress(10)
            val uri = Uri.parse(task.sourceUri)
            // Int.MAX_VALUE is the no-limit marker that calculateInSampleSize checks first.
            val maxDim = if (MemberStore.isVip(context)) Int.MAX_VALUE else QualityPolicy.FREE_MAX_IMAGE_DIMENSION

            // 两阶段解码，按尺寸上限降采样。
            val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
            val boundsStream = context.contentResolver.openInputStream(uri)
                ?: return@withContext EngineResult.Failure(ConvertError.FILE_CORRUPT)
            boundsStream.use {
                BitmapFactory.decodeStream(it, null, bounds)
            }
            // Non-positive bounds mean the first pass could not read the data as an image.
            if (bounds.outWidth <= 0 || bounds.outHeight <= 0) {
                return@withContext EngineResult.Failure(ConvertError.FILE_CORRUPT)
            }
            val opts = BitmapFactory.Options().apply {
                inSampleSize = calculateInSampleSize(bounds.outWidth, bounds.outHeight, maxDim)
            }
            val bitmap = context.contentResolver.openInputStream(uri)?.use {
                BitmapFactory.decodeStream(it, null, opts)
            } ?: return@withContext EngineResult.Failure(ConvertError.FILE_CORRUPT)

            // Checks for cancellation after the expensive decode and before any output file is
            // created.
            coroutineContext.ensureActive()
            onProgress(50)

            val outDir = File(context.getExternalFilesDir(null) ?: context.filesDir, "outputs")
                .apply { mkdirs() }
            // Example: "photo.png" converted to WEBP with an id ending "abc123" becomes
            // "photo_WEBP_abc123.webp".
            val name = task.fileName.substringBeforeLast('.') +
                "_${task.outputFormat.name}_${task.id.takeLast(6)}.${task.outputFormat.ext}"
            val out = File(outDir, name)
            val ok = out.outputStream().use {
                bitmap.compress(format, QualityPolicy.IMAGE_QUALITY, it)
            }
            // The bitmap is freed before the result check, so both the success path and the
            // failure path release it.
            bitmap.recycle()
            if (!ok) {
                out.delete()
                return@withContext EngineResult.Failure(ConvertError.GENERIC_ERROR)
            }
            onProgress(100)
            EngineResult.Success(out.absolutePath)
        } catch (e: OutOfMemoryError) {
            EngineResult.Failure(ConvertError.OUT_OF_MEMORY)
        } catch (e: Exception) {
            EngineResult.Failure(ConvertError.GENERIC_ERROR)
        }
    }

    /** 计算 inSampleSize：使 max(w,h) 尽量不超过 maxDimension。maxDimension==MAX 时不降采样。 */
    internal fun calculateInSampleSize(width: Int, height: Int, maxDimension: Int): Int {
        if (maxDimension == Int.MAX_VALUE) return 1
        var sample = 1
        var w = width
        var h = height
        // Halves until the next halving would fall below the cap. Example: 4000x3000 with a cap of
        // 1920 halves once to 2000x1500 and returns 2.
        while (w / 2 >= maxDimension || h / 2 >= maxDimension) {
            w /= 2
            h /= 2
            sample *= 2
        }
        return sample
    }
}
