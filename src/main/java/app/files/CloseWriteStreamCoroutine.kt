/*
 * Closes a session's output stream and reports the outcome through the plugin on the main
 * dispatcher: onStreamClosed if close succeeds, onStreamCloseError with the exception if it
 * throws.
 */
package app.files

import io.flutter.plugin.common.MethodChannel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import java.io.OutputStream

internal class CloseWriteStreamCoroutine(
    private val scope: CoroutineScope,
    private val stream: OutputStream,
    private val plugin: FilePlugin,
    private val session: String,
    private val result: MethodChannel.Result,
): Runnable {
    override fun run() {
        try {
            stream.close()
            // Report back on the main dispatcher as a child of the calling scope.
            scope.launch(Dispatchers.Main) {
                plugin.onStreamClosed(session, result)
            }
        } catch (e: Exception) {
            scope.launch(Dispatchers.Main) {
                plugin.onStreamCloseError(session, result, e)
            }
        }
    }
}
