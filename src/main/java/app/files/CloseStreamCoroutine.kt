package app.files

import io.flutter.plugin.common.MethodChannel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Closes the stream for reading a content file.
 */
fun CoroutineScope.closeStream(
    accessor: FileAccessor,
    plugin: FilePlugin,
    path: String,
    result: MethodChannel.Result,
) {
    try {
        accessor.close()
        // The entry is removed from accessors on both paths, so a failed close still leaves no
        // stale stream under this path.
        launch(Dispatchers.Main) {
            plugin.accessors.remove(path)
            result.success(null)
        }
    } catch (e: Exception) {
        launch(Dispatchers.Main) {
            plugin.accessors.remove(path)
            // Errors here use the code "CloseReadStreamError", not "PluginError".
            result.error("CloseReadStreamError", e.message, null)
        }
    }
}
