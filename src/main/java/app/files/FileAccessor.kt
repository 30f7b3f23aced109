package app.files

import java.io.FileInputStream
import java.io.InputStream

/**
 * A stream opened for reading under a session, and the size of the reads asked for it.
 */
class FileAccessor(
    private val stream: InputStream,
    val bufferSize: Int,
) {
    /**
     * The handle asked for, and the size of the open file, read without consuming the stream.
     */
    fun sizeOf(handle: Int) = hashMapOf<String, Any>(
        "handle" to handle,
        "size" to (stream as FileInputStream).channel.size(),
    )

    /**
     * After this, sizeOf fails, because a FileInputStream's channel closes with the stream.
     */
    fun close() = stream.close()
}
