package app.files

import io.flutter.plugin.common.MethodChannel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Gets the size of an open file.
 */
fun CoroutineScope.sizeQuery(
    accessor: FileAccessor,
    handle: Int,
    result: MethodChannel.Result,
) {
    // A failure in sizeOf is reported as an error result, and the result is answered on the
    // Dispatchers.Main context either way.
    try {
        val size = accessor.sizeOf(handle)
        launch(Dispatchers.Main) { mapResultSuccess(result, size) }
    } catch (e: Exception) {
        launch(Dispatchers.Main) { mapResultError(result, e) }
    }
}
