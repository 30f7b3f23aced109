/*
 * Opens a content URI for reading, stores it with a buffer size as a FileAccessor under the
 * session key, then replies to the call; every failure becomes a PluginError reply.
 */
package app.files

import android.net.Uri
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

internal class OpenStreamCoroutine(
    private val scope: CoroutineScope,
    private val call: MethodCall,
    private val plugin: FilePlugin,
    private val result: MethodChannel.Result
): Runnable {
    override fun run() {
        try {
            // A missing fileUri or session throws here and ends in the catch below.
            val fileUri = call.argument<String>("fileUri")!!
            val session = call.argument<String>("session")!!
            // Without bufferSize, the default is 1 shl 22 = 4194304 bytes.
            val bufferSize = call.argument<Int>("bufferSize") ?: (1 shl 22)
            val stream = plugin.context.contentResolver.openInputStream(Uri.parse(fileUri));

            // openInputStream may return null, and this routes that case to the error reply.
            if (stream == null)
                throw Exception("Stream creation failed");

            // Register the accessor and answer on the main dispatcher.
            scope.launch(Dispatchers.Main) {
                // A repeated session key overwrites the earlier entry.
                plugin.accessors[session] = FileAccessor(stream, bufferSize)
                result.success(null)
            }
        }
        catch (e: Exception) {
            scope.launch(Dispatchers.Main) {
                result.error("PluginError", e.message, null)
            }
        }
    }
}
