package cn.valviren.formatworkshop

import android.content.ContentProvider
import android.content.ContentValues
import android.database.MatrixCursor
import android.net.Uri
import android.os.Bundle
import android.provider.DocumentsContract
import android.provider.DocumentsContract.Document
import java.io.File
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/**
 * The system's documents provider is the host's part: this tiny one receives exports into [dir]. It answers
 * DocumentsContract.createDocument (ContentResolver.call "android:createDocument" with the parent in
 * EXTRA_URI, the MIME type and display name) and hands out the created document's stream for writing.
 * The stream is registered with Robolectric's resolver instead of an openFile answer, because closing a
 * ParcelFileDescriptor here needs --add-opens java.base/java.io, which surefire's argLine lacks.
 */
class TestDocsProvider : ContentProvider() {
    companion object {
        const val AUTHORITY = "cn.valviren.formatworkshop.test.documents"
        const val FOLDER_NAME = "导出文件夹"
        val TREE: Uri = DocumentsContract.buildTreeDocumentUri(AUTHORITY, "root")
        lateinit var dir: File

        /** (mime, display name) of every document created. */
        val created = mutableListOf<Pair<String, String>>()

        fun install(folder: File): File {
            dir = folder
            created.clear()
            Robolectric.setupContentProvider(TestDocsProvider::class.java, AUTHORITY)
            return folder
        }
    }

    override fun onCreate() = true

    override fun call(method: String, arg: String?, extras: Bundle?): Bundle? {
        if (method != "android:createDocument" || extras == null) return null
        val parent = extras.getParcelable(DocumentsContract.EXTRA_URI, Uri::class.java)!!
        val name = extras.getString(Document.COLUMN_DISPLAY_NAME)!!
        created += extras.getString(Document.COLUMN_MIME_TYPE)!! to name
        val doc = DocumentsContract.buildDocumentUriUsingTree(parent, name)
        shadowOf(context!!.contentResolver).registerOutputStreamSupplier(doc) { File(dir, name).outputStream() }
        return Bundle().apply { putParcelable(DocumentsContract.EXTRA_URI, doc) }
    }

    override fun query(uri: Uri, p: Array<String>?, s: String?, a: Array<String>?, o: String?) =
        MatrixCursor(arrayOf(Document.COLUMN_DISPLAY_NAME)).apply {
            addRow(arrayOf(DocumentsContract.getDocumentId(uri).takeIf { it != "root" } ?: FOLDER_NAME))
        }

    override fun getType(uri: Uri): String? = null
    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    override fun delete(uri: Uri, s: String?, a: Array<String>?) = 0
    override fun update(uri: Uri, v: ContentValues?, s: String?, a: Array<String>?) = 0
}
