package app.files

import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The stream jobs: openStream, sizeQuery, closeStream, openWriteStream and closeWriteStream. */
@RunWith(RobolectricTestRunner::class)
class StreamJobsTest {
    @get:Rule val folder = TemporaryFolder()
    private val host = Host()

    @Test
    fun aReadStreamOpensSizesAndCloses() {
        // 1000 zero bytes give a known size. FileAccessor.sizeOf reads it from the
        // FileInputStream's channel as a Long, hence the 1000L below.
        val file = folder.newFile("a.bin").apply { writeBytes(ByteArray(1000)) }
        for (uri in listOf(file.toURI().toString(), contentUri(file.path))) {
            assertEquals("success" to null, host.call("openStream", mapOf("fileUri" to uri, "session" to "s")))
            assertTrue(host.plugin.accessors.containsKey("s"))
            // Handle 7 is echoed back unchanged next to the size, as FileAccessor.sizeOf places it
            // in the answer map.
            val size = host.call("sizeQuery", mapOf("session" to "s", "handle" to 7))
            assertEquals("success" to hashMapOf<String, Any>("handle" to 7, "size" to 1000L), size)
            assertEquals("success" to null, host.call("closeStream", mapOf("session" to "s")))
            assertFalse(host.plugin.accessors.containsKey("s"))
        }
    }

    @Test
    fun aSessionThatIsNotOpenIsAnError() {
        // This file is never created, so openStream fails and "s" stays unopened. The size, close
        // and write-close calls that follow are all expected to give PluginError.
        val missing = File(folder.root, "missing").toURI().toString()
        assertEquals("PluginError", host.call("openStream", mapOf("fileUri" to missing, "session" to "s")).first)
        assertEquals("PluginError", host.call("sizeQuery", mapOf("session" to "s", "handle" to 0)).first)
        assertEquals("PluginError", host.call("closeStream", mapOf("session" to "s")).first)
        assertEquals("PluginError", host.call("closeWriteStream", mapOf("session" to "s")).first)
    }

    @Test
    fun aWriteStreamOpensAndCloses() {
        // The file does not exist before the call, so its existence after closeWriteStream shows
        // that opening the write stream creates it.
        val file = File(folder.root, "out.bin")
        val opened = host.call("openWriteStream", mapOf("fileUri" to file.toURI().toString(), "session" to "w"))
        assertEquals("success" to null, opened)
        assertEquals("success" to null, host.call("closeWriteStream", mapOf("session" to "w")))
        assertTrue(file.exists())
        assertFalse(host.plugin.writeStreams.containsKey("w"))
    }
}
