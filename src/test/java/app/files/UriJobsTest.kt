package app.files

import android.content.Intent
import android.net.Uri
import io.flutter.embedding.engine.plugins.FlutterPlugin
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The start, and the jobs on a URI as a whole: copyFile, readBytes, checkUriAccess. */
@RunWith(RobolectricTestRunner::class)
class UriJobsTest {
    @get:Rule val folder = TemporaryFolder()
    private val host = Host()

    @Test
    fun attachingRegistersTheChannelAndDetachingClearsIt() {
        // A method name the plugin does not know is expected to answer notImplemented rather than
        // an error.
        assertEquals("notImplemented" to null, host.call("unknown", emptyMap()))
        // A new binding on the same messenger is enough here, because the stub's MethodChannel
        // removes the handler by channel name when it is set to null.
        host.plugin.onDetachedFromEngine(FlutterPlugin.FlutterPluginBinding(host.context, host.messenger))
        assertFalse(host.messenger.handlers.containsKey("app.files"))
    }

    @Test
    fun copyFileCopiesFileAndContentSources() {
        val src = folder.newFile("src.bin").apply { writeBytes(byteArrayOf(1, 2, 3)) }
        for (uri in listOf(src.toURI().toString(), contentUri(src.path))) {
            val dest = folder.root.resolve("dest.bin").apply { delete() }
            assertEquals("success" to null, host.call("copyFile", mapOf("src" to uri, "dest" to dest.path)))
            assertArrayEquals(byteArrayOf(1, 2, 3), dest.readBytes())
        }
        // Without "dest" the call is expected to give PluginError.
        assertEquals("PluginError", host.call("copyFile", mapOf("src" to src.toURI().toString())).first)
    }

    @Test
    fun readBytesReadsARangeOrAll() {
        val uri = folder.newFile("a.txt").apply { writeText("abcdef") }.toURI().toString()
        // From "abcdef", start 2 and count 3 take indices 2 to 4, which gives "cde".
        val part = host.call("readBytes", mapOf("fileUri" to uri, "start" to 2, "count" to 3)).second
        assertEquals("cde", String(part as ByteArray))
        // Without start and count the whole file is read. A missing file is an error here, unlike
        // loadExistingEntry's null.
        assertEquals("abcdef", String(host.call("readBytes", mapOf("fileUri" to uri)).second as ByteArray))
        assertEquals("PluginError", host.call("readBytes", mapOf("fileUri" to "$uri.missing")).first)
    }

    @Test
    fun checkUriAccessNeedsAReadableFileOrAGrantForTheExactUri() {
        val file = folder.newFile("a.txt")
        val uri = contentUri(file.path)
        assertEquals("success" to true, host.call("checkUriAccess", mapOf("uri" to file.toURI().toString())))
        assertEquals("success" to false, host.call("checkUriAccess", mapOf("uri" to uri)))
        host.context.contentResolver.takePersistableUriPermission(Uri.parse(uri), Intent.FLAG_GRANT_READ_URI_PERMISSION)
        assertEquals("success" to true, host.call("checkUriAccess", mapOf("uri" to uri)))
        // The grant taken covers reading only, so asking with checkWrite gives false.
        assertEquals("success" to false, host.call("checkUriAccess", mapOf("uri" to uri, "checkWrite" to true)))
        assertEquals("PluginError", host.call("checkUriAccess", emptyMap()).first)
    }
}
