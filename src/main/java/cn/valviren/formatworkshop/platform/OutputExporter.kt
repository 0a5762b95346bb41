/*
 * Copies a finished output file into a Storage Access Framework folder and turns tree URIs into
 * readable folder names. exportToTree creates a new document under the tree's root, streams the
 * source file into it, and then asks the provider which name it actually stored. displayNameOf
 * asks the provider for the folder's display name and falls back to dirNameOf, which parses the
 * tree's document ID instead. The configured folder is read from AppPrefs.
 */
package cn.valviren.formatworkshop.platform

import android.content.ContentResolver
import android.content.Context
import android.net.Uri
import android.provider.DocumentsContract
import android.util.Log
import java.io.File
import java.io.FileInputStream
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * 输出导出 —— 仅 Android。把处理完成的输出文件写到「转换输出导出到」的 SAF 目录，
 * 并返回实际落盘在该目录里的最终文件名。
 *
 * 导出失败只打日志并返回 null。
 */
object OutputExporter {
    private const val TAG = "fw-export"

    /** 当前配置的导出目录 SAF treeUri。 */
    fun targetTreeUri(): String? = AppPrefs.exportTreeUri.value

    /**
     * 把 [srcPath]（单文件输出）另存为 [baseName]_时间戳.[ext] 到 [treeUri].
     * 返回最终写入目录的文件名（含扩展名）；源文件不存在或为空、或失败时返回 null。
     */
    fun exportToTree(
        context: Context,
        srcPath: String,
        treeUri: String,
        baseName: String,
        ext: String,
        mime: String,
    ): String? = runCatching {
        val src = File(srcPath)
        // runCatching is inline, so these early returns leave exportToTree itself and give null
        // without logging.
        if (!src.exists() || src.length() <= 0L) return null
        val tree = Uri.parse(treeUri)
        // createDocument needs the document URI of the tree's root as its parent, not the tree
        // URI.
        val parent = DocumentsContract.buildDocumentUriUsingTree(tree, DocumentsContract.getTreeDocumentId(tree))
        val resolver = context.contentResolver
        // Locale.US keeps the timestamp digits ASCII on every device locale. The timestamp has
        // one-second resolution, so two exports in the same second request the same name.
        val name = baseName + "_" + SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(Date()) + "." + ext
        val target = DocumentsContract.createDocument(resolver, parent, mime, name) ?: return null
        val out = resolver.openOutputStream(target) ?: return null
        out.use { os ->
            FileInputStream(src).use { input -> input.copyTo(os) }
        }
        // The provider may rename the document to avoid a clash, so the name is read back from it.
        documentName(resolver, target) ?: name
    }.onFailure {
        // Only the exception's class name is logged.
        Log.w(TAG, "export to tree failed: " + it.javaClass.simpleName)
    }.getOrNull()

    /** 把 treeUri 解码成目录的可读名（最后一段），失败返回原 URI。 */
    fun dirNameOf(uri: String): String = runCatching {
        val docId = DocumentsContract.getTreeDocumentId(Uri.parse(uri))!!
        // For the ID primary:Movies/ the text after the last colon is decoded and trimmed to
        // Movies. For primary: the result is blank, so the full ID is returned. A null ID throws
        // on !!, and the caller falls back to the raw URI.
        val tail = Uri.decode(docId.substringAfterLast(':')).trimEnd('/', ' ')
        tail.ifBlank { docId }
    }.getOrDefault(uri)

    /**
     * 返回 treeUri 对应文件夹的用户可见名称。优先用 SAF 文档的显示名，
     * 拿不到或为空时退到 [dirNameOf]。
     */
    fun displayNameOf(context: Context, uri: String): String = runCatching {
        // Any exception falls back to dirNameOf(uri), which is evaluated up front as the
        // getOrDefault argument.
        val tree = Uri.parse(uri)
        val doc = DocumentsContract.buildDocumentUriUsingTree(tree, DocumentsContract.getTreeDocumentId(tree))
        val name = documentName(context.contentResolver, doc)
        name?.takeIf { it.isNotBlank() } ?: dirNameOf(uri)
    }.getOrDefault(dirNameOf(uri))

    /** 读取 SAF 文档的显示名；查不到时为 null。 */
    private fun documentName(resolver: ContentResolver, doc: Uri): String? =
        resolver.query(doc, arrayOf(DocumentsContract.Document.COLUMN_DISPLAY_NAME), null, null, null)
            ?.use { cursor -> if (cursor.moveToFirst()) cursor.getString(0) else null }
}
