package app.files

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import java.io.File
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The entry jobs: loadEntry, loadExistingEntry and generateThumbnail. */
@RunWith(RobolectricTestRunner::class)
class EntryJobsTest {
    /**
     * JUnit makes this folder before each test and deletes it after, so files from newFile never
     * carry over from one test to the next.
     */
    @get:Rule val folder = TemporaryFolder()
    /**
     * JUnit 4 makes a new instance for each test method, so each test gets a fresh Host with a
     * freshly attached plugin.
     */
    private val host = Host()

    /**
     * Size and lastModified are read when the expectation is built, so the file must be written
     * before this is called. The path is passed in because content URIs are expected to give null
     * there.
     */
    private fun entry(path: String?, uri: String, file: File, isDir: Boolean, mimeType: String?) = mapOf(
        "path" to path, "uri" to uri, "fileName" to file.name, "lastModified" to file.lastModified(),
        "size" to file.length(), "isDir" to isDir, "mimeType" to mimeType, "viewUri" to null,
    )

    @Test
    fun loadEntryMapsAFileAFolderAndAContentFile() {
        val file = folder.newFile("a.txt").apply { writeText("abc") }
        val fileUri = file.toURI().toString()
        val folderUri = folder.root.toURI().toString()
        // The ".txt" name yields "text/plain". The folder is expected to give isDir true and a
        // null MIME type.
        assertEquals("success" to entry(file.path, fileUri, file, false, "text/plain"), host.call("loadEntry", mapOf("uri" to fileUri)))
        assertEquals("success" to entry(folder.root.path, folderUri, folder.root, true, null), host.call("loadEntry", mapOf("uri" to folderUri)))
        val uri = contentUri(file.path)
        assertEquals("success" to entry(null, uri, file, false, "text/plain"), host.call("loadEntry", mapOf("uri" to uri)))
        // With no "uri" argument the call is expected to fail with the error code PluginError, not
        // to answer success.
        assertEquals("PluginError", host.call("loadEntry", emptyMap()).first)
    }

    @Test
    fun loadExistingEntryAnswersNullWhereNothingIs() {
        val file = folder.newFile("a.txt")
        val uri = file.toURI().toString()
        assertEquals("success" to entry(file.path, uri, file, false, "text/plain"), host.call("loadExistingEntry", mapOf("uri" to uri)))
        assertEquals("success" to null, host.call("loadExistingEntry", mapOf("uri" to "$uri.missing")))
        assertEquals("success" to null, host.call("loadExistingEntry", mapOf("uri" to contentUri("${file.path}.missing"))))
    }

    @Test
    fun generateThumbnailWritesTheImageScaledToFit() {
        val image = folder.newFile("a.png")
        // A 40x20 image filled with pure red and saved as PNG, so the thumbnail's size and colour
        // can be checked exactly.
        Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.RED) }
            .let { bitmap -> image.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) } }
        // With a null format the file is named "thumb.null" and must start with JPEG's FF D8. With
        // "png" it must start with 89 50, which are -1, -40 and -119, 80 as signed bytes.
        for ((format, magic) in listOf(null to byteArrayOf(-1, -40), "png" to byteArrayOf(-119, 80))) {
            val dest = File(folder.root, "thumb.$format")
            val arguments = mapOf("uri" to contentUri(image.path), "destPath" to dest.path, "width" to 10, "height" to 10, "format" to format)
            assertEquals("success" to true, host.call("generateThumbnail", arguments))
            assertArrayEquals(magic, dest.readBytes().copyOf(2))
            val thumbnail = BitmapFactory.decodeFile(dest.path)
            // Fitting 40x20 into a 10x10 box keeps the aspect ratio: the scale is 10/40 = 0.25,
            // which gives 10x5.
            assertEquals(10 to 5, thumbnail.width to thumbnail.height)
            // Pixel (5, 2) lies inside the 10x5 thumbnail. The loose bounds on red and green allow
            // for JPEG loss.
            val pixel = thumbnail.getPixel(5, 2)
            assertTrue(Color.red(pixel) > 240 && Color.green(pixel) < 16)
        }
    }

    @Test
    fun generateThumbnailAnswersFalseWithoutAMimeTypeAndErrsWithoutDestPath() {
        val dest = File(folder.root, "thumb.jpg").path
        // The stub provider guesses the type from the name, and ".unknown" yields no type. Both
        // this file and a missing one are expected to answer false rather than an error.
        val unknown = folder.newFile("a.unknown").path
        for (path in listOf(unknown, "$unknown.missing")) {
            val arguments = mapOf("uri" to contentUri(path), "destPath" to dest, "width" to 10, "height" to 10)
            assertEquals("success" to false, host.call("generateThumbnail", arguments))
        }
        // Leaving out destPath is expected to give PluginError even though the source itself is
        // valid.
        val arguments = mapOf("uri" to contentUri(unknown), "width" to 10, "height" to 10)
        assertEquals("PluginError", host.call("generateThumbnail", arguments).first)
    }
}
