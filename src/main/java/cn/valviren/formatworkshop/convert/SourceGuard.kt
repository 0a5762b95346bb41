/*
 * Checks a task's source before conversion by reading at most its first 64 KiB through the content
 * resolver and handing those bytes to the sniffer. The first failing check decides the error; null
 * means the file may be converted.
 */
package cn.valviren.formatworkshop.convert

import android.content.Context
import android.net.Uri
import java.io.IOException

/**
 * 转换前的源文件安全校验：读首部字节交给 [MediaSniffer]。
 * 通过返回 null；否则返回应记到任务上的 [ConvertError]。
 */
object SourceGuard {

    /** 读取的首部长度：覆盖 moov 里常见的 pssh / encv / enca 标记位置。 */
    private const val HEADER_BYTES = 64 * 1024

    fun verify(context: Context, task: ConvertTask): ConvertError? {
        val head = try {
            context.contentResolver.openInputStream(Uri.parse(task.sourceUri))?.use { input ->
                val buf = ByteArray(HEADER_BYTES)
                var n = 0
                // A single read may return fewer bytes than asked, so the loop repeats until the
                // buffer is full or the stream ends; a 1,000-byte file ends up as a 1,000-byte
                // array.
                while (n < buf.size) {
                    val r = input.read(buf, n, buf.size - n)
                    if (r < 0) break
                    n += r
                }
                buf.copyOf(n)
            } ?: return ConvertError.FILE_CORRUPT
        } catch (e: SecurityException) {
            // 授权被收回（如 SAF 持久授权失效）
            return ConvertError.PERMISSION_LOST
        } catch (e: IOException) {
            // 文件不存在或读不动
            return ConvertError.FILE_CORRUPT
        }
        // The order matters: an unrecognized container counts as corrupt before any category
        // conflict or DRM marker is checked.
        val container = MediaSniffer.sniff(head) ?: return ConvertError.FILE_CORRUPT
        if (MediaSniffer.conflictsWithCategory(container, task.category)) return ConvertError.UNSUPPORTED_FORMAT
        if (MediaSniffer.hasDrmMarkers(head)) return ConvertError.DRM_PROTECTED
        return null
    }
}
