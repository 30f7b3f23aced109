/*
 * Reads bytes from the "fileUri" content URI, first skipping "start" bytes and then reading up to
 * "count" bytes. The result is answered with the bytes or an error on the main dispatcher.
 */
package app.files

import android.net.Uri
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Reads bytes from a content URI.
 */
fun CoroutineScope.readBytes(
    call: MethodCall,
    plugin: FilePlugin,
    result: MethodChannel.Result,
) {
    try {
        val uri = Uri.parse(call.argument<String>("fileUri")!!)
        val start = call.argument<Number>("start")?.toLong() ?: 0L
        val count = call.argument<Int?>("count")

        val bytes = plugin.context.contentResolver.openInputStream(uri).use { input ->
            input ?: return@use null

            if (start > 0L) input.skip(start)

            if (count != null) {
                val buffer = ByteArray(count)
                val bytesRead = input.read(buffer, 0, count)
                // A single read can return fewer than count bytes, so the buffer is trimmed to
                // what arrived. For example, count 100 with 40 read gives 40 bytes, and end of
                // stream gives an empty array.
                if (bytesRead <= 0) ByteArray(0) else buffer.copyOf(bytesRead)
            } else {
                input.buffered().readBytes()
            }
        }

        launch(Dispatchers.Main) { result.success(bytes) }
    } catch (e: Exception) {
        launch(Dispatchers.Main) { result.error("PluginError", e.message, null) }
    }
}
