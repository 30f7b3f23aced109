// Stand-in for the outside entry class W.a_2: what a file:// or content:// URI stands for, read from
// the file itself or from one query of the document's provider.
package W

import android.content.ContentResolver
import android.content.Context
import android.net.Uri
import android.provider.DocumentsContract.Document
import java.io.File
import java.net.URLConnection

class a_2(
    private val path: String?,
    private val uri: Uri,
    private val name: String?,
    private val lastModified: Long,
    private val size: Long,
    private val isDir: Boolean,
    private val mimeType: String?,
    private val exists: Boolean,
) {
    fun e() = path
    fun g() = uri
    fun j() = name
    fun h() = lastModified
    fun b() = size
    fun d() = isDir
    fun i() = mimeType
    fun c() = exists

    companion object {
        /** The entry behind [uri], or null where none can be formed. */
        @JvmStatic
        fun f(context: Context, uri: Uri): a_2? = when (uri.scheme) {
            ContentResolver.SCHEME_FILE -> uri.path?.let { File(it) }?.let {
                val mimeType = if (it.isDirectory) null else URLConnection.guessContentTypeFromName(it.name)
                a_2(it.path, uri, it.name, it.lastModified(), it.length(), it.isDirectory, mimeType, it.exists())
            }
            ContentResolver.SCHEME_CONTENT -> context.contentResolver.query(
                uri,
                arrayOf(Document.COLUMN_DISPLAY_NAME, Document.COLUMN_SIZE, Document.COLUMN_LAST_MODIFIED, Document.COLUMN_MIME_TYPE),
                null, null, null,
            )?.use { cursor ->
                if (!cursor.moveToFirst()) return@use a_2(null, uri, null, 0, 0, false, null, false)
                val mimeType = cursor.getString(3)
                a_2(null, uri, cursor.getString(0), cursor.getLong(2), cursor.getLong(1), mimeType == Document.MIME_TYPE_DIR, mimeType, true)
            }
            else -> null
        }
    }
}
