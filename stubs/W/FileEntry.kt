// Stand-in for the outside entry class W.FileEntry: what a file:// or content:// URI stands for, read
// from the file itself or from one query of the document's provider.
package W

import android.content.ContentResolver
import android.content.Context
import android.net.Uri
import android.provider.DocumentsContract.Document
import java.io.File
import java.net.URLConnection

class FileEntry(
    val path: String?,
    val uri: Uri,
    val name: String?,
    val lastModified: Long,
    val size: Long,
    val isDir: Boolean,
    val mimeType: String?,
    val exists: Boolean,
) {
    companion object {
        /** The entry behind [uri], or null where none can be formed. */
        @JvmStatic
        fun fromUri(context: Context, uri: Uri): FileEntry? = when (uri.scheme) {
            ContentResolver.SCHEME_FILE -> uri.path?.let { File(it) }?.let {
                val mimeType = if (it.isDirectory) null else URLConnection.guessContentTypeFromName(it.name)
                FileEntry(it.path, uri, it.name, it.lastModified(), it.length(), it.isDirectory, mimeType, it.exists())
            }
            ContentResolver.SCHEME_CONTENT -> context.contentResolver.query(
                uri,
                arrayOf(Document.COLUMN_DISPLAY_NAME, Document.COLUMN_SIZE, Document.COLUMN_LAST_MODIFIED, Document.COLUMN_MIME_TYPE),
                null, null, null,
            )?.use { cursor ->
                if (!cursor.moveToFirst()) return@use FileEntry(null, uri, null, 0, 0, false, null, false)
                val mimeType = cursor.getString(3)
                FileEntry(null, uri, cursor.getString(0), cursor.getLong(2), cursor.getLong(1), mimeType == Document.MIME_TYPE_DIR, mimeType, true)
            }
            else -> null
        }
    }
}
