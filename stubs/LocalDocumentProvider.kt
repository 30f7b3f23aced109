// Stand-in for the device's document provider: serves this machine's files as
// content://AUTHORITY/ABSOLUTE_PATH, and an image as its own thumbnail.
package stubs

import android.content.ContentProvider
import android.content.ContentValues
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.provider.DocumentsContract.Document
import java.io.File
import java.net.URLConnection

class LocalDocumentProvider : ContentProvider() {
    override fun onCreate() = true

    override fun query(
        uri: Uri,
        projection: Array<String>?,
        selection: String?,
        selectionArgs: Array<String>?,
        sortOrder: String?,
    ): Cursor {
        val file = File(uri.path!!)
        val columns = projection
            ?: arrayOf(Document.COLUMN_DISPLAY_NAME, Document.COLUMN_SIZE, Document.COLUMN_LAST_MODIFIED, Document.COLUMN_MIME_TYPE)
        val cursor = MatrixCursor(columns)
        if (file.exists()) cursor.addRow(columns.map {
            when (it) {
                Document.COLUMN_DISPLAY_NAME -> file.name
                Document.COLUMN_SIZE -> file.length()
                Document.COLUMN_LAST_MODIFIED -> file.lastModified()
                Document.COLUMN_MIME_TYPE -> getType(uri)
                else -> null
            }
        })
        return cursor
    }

    /** The MIME type from the file's name, so that a thumbnail asked of an image gets the image itself. */
    override fun getType(uri: Uri): String? = File(uri.path!!).let {
        if (it.isDirectory) Document.MIME_TYPE_DIR else URLConnection.guessContentTypeFromName(it.name)
    }

    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor =
        ParcelFileDescriptor.open(File(uri.path!!), ParcelFileDescriptor.parseMode(mode))

    /**
     * In this stub, insert answers null and delete and update answer 0. Android's
     * DocumentsProvider instead throws UnsupportedOperationException for insert, delete and
     * update.
     */
    override fun insert(uri: Uri, values: ContentValues?): Uri? = null

    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<String>?) = 0

    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<String>?) = 0

    companion object {
        const val AUTHORITY = "stubs.documents"
    }
}
