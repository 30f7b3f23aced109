/*
 * Bridges the Flutter method channel "app.files" to Android file and content-URI operations.
 * onMethodCall dispatches each call by name. Most handlers run in a fresh IO-dispatcher coroutine
 * and post their reply on the main dispatcher, while access checks and session lookups run
 * synchronously on the calling thread. Read accessors and write streams are kept in two maps keyed
 * by a session string; openWriteStream adds to writeStreams on the main dispatcher, and
 * onStreamClosed and onStreamCloseError remove the entry. Resolved entries are turned into plain
 * maps for the Dart side.
 */
package app.files

import W.FileEntry
import android.content.ContentResolver
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Point
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.os.Build
import android.provider.DocumentsContract
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import java.io.File
import java.io.OutputStream
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class FilePlugin : FlutterPlugin, MethodChannel.MethodCallHandler {
    /**
     * Set in onAttachedToEngine; any handler or helper reading it before attachment throws
     * UninitializedPropertyAccessException.
     */
    lateinit var context: Context
    private lateinit var channel: MethodChannel

    /** Read streams by session, written only on the main dispatcher. */
    val accessors = HashMap<String, FileAccessor>()

    /** Write streams by session, written only on the main dispatcher. */
    val writeStreams = HashMap<String, OutputStream>()

    /**
     * Must run before any call arrives, since every handler reads context and replies through this
     * channel.
     */
    override fun onAttachedToEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        context = binding.applicationContext
        channel = MethodChannel(binding.binaryMessenger, "app.files")
        channel.setMethodCallHandler(this)
    }

    /**
     * Only clears the handler so no further calls arrive; the session maps are not touched here.
     */
    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        channel.setMethodCallHandler(null)
    }

    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        // A new scope is created for each call and nothing here cancels it, so launched work runs
        // to completion on its own.
        val scope = CoroutineScope(Dispatchers.IO)
        when (call.method) {
            "checkUriAccess" -> CheckUriAccess(this, call, result).execute()
            "generateThumbnail" -> scope.launch { with(GenerateThumbnail(this@FilePlugin, call, result)) { execute() } }
            "loadEntry" -> scope.launch { with(LoadEntry(this@FilePlugin, call, result)) { execute() } }
            "loadExistingEntry" -> scope.launch { with(LoadExistingEntry(this@FilePlugin, call, result)) { execute() } }
            "copyFile" -> scope.launch { copyFile(call, this@FilePlugin, result) }
            "readBytes" -> scope.launch { readBytes(call, this@FilePlugin, result) }
            "openStream" -> scope.launch { OpenStreamCoroutine(this, call, this@FilePlugin, result).run() }
            "openWriteStream" -> scope.launch {
                try {
                    // A missing session or fileUri throws here and is reported through the catch
                    // below.
                    val session = call.argument<String>("session")!!
                    // The stream is opened on the IO thread; a null stream from the resolver is
                    // turned into an exception so it takes the error path.
                    val stream = context.contentResolver.openOutputStream(Uri.parse(call.argument<String>("fileUri")!!))
                        ?: throw Exception("Stream creation failed")
                    // The map is changed only on the main dispatcher, as the field requires, and
                    // the reply follows registration so a later call for this session finds the
                    // stream.
                    launch(Dispatchers.Main) {
                        writeStreams[session] = stream
                        result.success(null)
                    }
                } catch (e: Exception) {
                    // Failures are also reported from the main dispatcher.
                    launch(Dispatchers.Main) { mapResultError(result, e) }
                }
            }
            "closeStream", "sizeQuery" -> {
                // Looked up synchronously; a missing session argument finds no accessor and
                // produces the error reply with "session null".
                val session = call.argument<String>("session")
                val accessor = accessors[session]
                    ?: return result.error("PluginError", "No stream is open for session $session", null)
                // Reaching here means an accessor was found under this key, so session is non-null
                // and the !! below cannot fail.
                if (call.method == "closeStream") {
                    scope.launch { closeStream(accessor, this@FilePlugin, session!!, result) }
                } else {
                    // The handle argument is required only for sizeQuery and is read before the
                    // coroutine starts, so a missing handle throws on this thread.
                    val handle = call.argument<Int>("handle")!!
                    scope.launch { sizeQuery(accessor, handle, result) }
                }
            }
            "closeWriteStream" -> {
                val session = call.argument<String>("session")
                // Same lookup rule as for read sessions, but against writeStreams.
                val stream = writeStreams[session]
                    ?: return result.error("PluginError", "No stream is open for session $session", null)
                scope.launch { CloseWriteStreamCoroutine(this, stream, this@FilePlugin, session!!, result).run() }
            }
            else -> result.notImplemented()
        }
    }

    /**
     * Drops the session before replying, so a later closeWriteStream for it gets the "No stream is
     * open" error.
     */
    fun onStreamClosed(session: String, result: MethodChannel.Result) {
        writeStreams.remove(session)
        result.success(null)
    }

    /**
     * The entry is removed even when closing failed, so a failed close does not leave the session
     * registered.
     */
    fun onStreamCloseError(session: String, result: MethodChannel.Result, e: Exception) {
        writeStreams.remove(session)
        result.error("CloseWriteStreamError", e.message, null)
    }

    /**
     * For file URIs it checks the filesystem: a path that does not exist reports true whatever the
     * flags, e.g. a new target file. Other schemes need a persisted grant for the same URI
     * carrying each requested permission; with both flags false any grant for the URI passes.
     */
    fun hasUriAccess(
        context: Context,
        uri: Uri,
        read: Boolean = false,
        write: Boolean = false,
    ): Boolean {
         return if (uri.scheme == ContentResolver.SCHEME_FILE) {
             // A file URI without a path is treated as inaccessible.
             val path = uri.path ?: return false
             val file = File(path)
             if (!file.exists()) return true

             (if (read) file.canRead() else true) &&
             (if (write) file.canWrite() else true)
         } else {
             try {
                 // Content URIs are accessible only through a persisted permission grant
                 context.contentResolver.persistedUriPermissions.any {
                     it.uri == uri &&
                         (!read || it.isReadPermission) &&
                         (!write || it.isWritePermission)
                 }
             } catch (e: Exception) {
                 // Any failure while reading the grants counts as no access rather than an error.
                 return false
             }
        }
    }

    /**
     * isDir is not used; the entry comes from FileEntry.fromUri alone and may be null.
     */
    fun findFile(uri: String, isDir: Boolean?) = FileEntry.fromUri(context, Uri.parse(uri))

    /**
     * An empty mimeType becomes null, so the Dart side sees one form for an unknown type; viewUri
     * is null unless passed.
     */
    fun toMap(child: FileEntry, viewUri: Uri? = null): HashMap<String, Any?> {
        return hashMapOf<String, Any?>(
            "path" to child.path,
            "uri" to child.uri.toString(),
            "fileName" to child.name,
            "lastModified" to child.lastModified,
            "size" to child.size,
            "isDir" to child.isDir,
            "mimeType" to child.mimeType?.takeUnless { it == "" },
            "viewUri" to viewUri?.toString()
        )
    }

    fun saveThumbnail(
        file: File,
        bitmap: Bitmap,
        format: Bitmap.CompressFormat,
        quality: Int
    ) {
        // use closes the file stream even if compress throws.
        file.outputStream().use { bitmap.compress(format, quality, it) }
    }

    /**
     * Unlike the other handlers, this one runs synchronously on the thread that delivered the
     * call.
     */
    inner class CheckUriAccess(
        private val plugin: FilePlugin,
        private val call: MethodCall,
        private val result: MethodChannel.Result,
    ) {
        fun execute() {
            try {
                // A missing uri fails the cast and becomes a PluginError reply.
                val uri = call.argument<String>("uri") as String
                // Read access is checked by default and write access only when asked for.
                val read = call.argument<Boolean>("checkRead") ?: true
                val write = call.argument<Boolean>("checkWrite") ?: false

                val hasAccess = plugin.hasUriAccess(plugin.context, Uri.parse(uri), read, write)
                result.success(hasAccess)
            } catch (e: Exception) {
                result.error("PluginError", e.message, null)
            }
        }
    }

    inner class GenerateThumbnail(
        private val plugin: FilePlugin,
        private val call: MethodCall,
        private val result: MethodChannel.Result,
    ) {
        fun CoroutineScope.execute() {
            try {
                val uri = Uri.parse(call.argument<String>("uri") as String)
                val destPath = call.argument<String>("destPath")!!
                val format = call.argument<String?>("format")
                // Any format other than "png", including none, yields JPEG.
                val isPng = (format ?: "jpeg") == "png"
                // Default quality follows the format: 100 for PNG, 80 for JPEG; a given value is
                // used as is.
                val quality = call.argument<Int?>("quality") ?: if (isPng) 100 else 80
                // Read as Number because the channel may deliver the Dart int as Integer or Long.
                val width = call.argument<Number>("width")!!.toInt()
                val height = call.argument<Number>("height")!!.toInt()

                val file = FileEntry.fromUri(plugin.context, uri)
                val mimeType = file?.mimeType
                // An unresolved entry or unknown type replies false rather than an error.
                if (mimeType == null) {
                    launch(Dispatchers.Main) { result.success(false) }
                    return
                }

                val bitmap = if (mimeType.startsWith("video/")) {
                    val retriever = MediaMetadataRetriever()
                    try {
                        retriever.setDataSource(plugin.context, uri)

                        // From O_MR1 the frame is scaled to the requested size; older versions get
                        // an unscaled frame.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
                            // A negative time lets the retriever pick a representative frame
                            retriever.getScaledFrameAtTime(
                                -1,
                                MediaMetadataRetriever.OPTION_CLOSEST_SYNC,
                                width,
                                height,
                            )
                        } else {
                            retriever.getFrameAtTime()
                        }
                    } finally {
                        // Released in finally so the retriever is freed even when decoding throws.
                        retriever.release()
                    }
                } else {
                    // Other types ask the document provider for a thumbnail of the requested size,
                    // which may return null.
                    DocumentsContract.getDocumentThumbnail(plugin.context.contentResolver, uri, Point(width, height), null)
                }

                // No bitmap means no file is written and the reply is false.
                if (bitmap != null) {
                    plugin.saveThumbnail(
                        File(destPath),
                        bitmap,
                        if (isPng) Bitmap.CompressFormat.PNG else Bitmap.CompressFormat.JPEG,
                        quality
                    )

                    launch(Dispatchers.Main) { result.success(true) }
                } else {
                    launch(Dispatchers.Main) { result.success(false) }
                }
            } catch (e: Exception) {
                launch(Dispatchers.Main) { result.error("PluginError", e.message, null) }
            }
        }
    }

    inner class LoadEntry(
        private val plugin: FilePlugin,
        private val call: MethodCall,
        private val result: MethodChannel.Result,
    ) {
        /**
         * Replies null when the URI resolves to no entry, otherwise the entry's map.
         */
        fun CoroutineScope.execute() {
            try {
                val uri = call.argument<String>("uri") as String
                val isDir = call.argument<Boolean?>("isDir")
                val file = plugin.findFile(uri, isDir)
                if (file == null)
                    launch(Dispatchers.Main) { result.success(null) }
                else
                    launch(Dispatchers.Main) { result.success(plugin.toMap(file)) }
            } catch (e: Exception) {
                launch(Dispatchers.Main) { result.error("PluginError", e.message, null) }
            }
        }
    }

    inner class LoadExistingEntry(
        private val plugin: FilePlugin,
        private val call: MethodCall,
        private val result: MethodChannel.Result,
    ) {
        fun CoroutineScope.execute() {
            try {
                val uri = call.argument<String>("uri") as String
                val isDir = call.argument<Boolean?>("isDir")
                val file = plugin.findFile(uri, isDir)
                // Unlike loadEntry, an entry that resolves but does not exist also replies null.
                if (file == null || !file.exists)
                    launch(Dispatchers.Main) { result.success(null) }
                else
                    launch(Dispatchers.Main) { result.success(plugin.toMap(file)) }
            } catch (e: Exception) {
                launch(Dispatchers.Main) { result.error("PluginError", e.message, null) }
            }
        }
    }
}
