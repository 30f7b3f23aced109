package app.files

import U1.X_2
import io.flutter.plugin.common.MethodChannel
import kotlinx.coroutines.CoroutineScope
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
    // X_2.c() context either way.
    try {
        val size = accessor.sizeOf(handle)
        launch(X_2.c()) { sizeQuerySuccess(result, size) }
    } catch (e: Exception) {
        launch(X_2.c()) { sizeQueryError(result, e) }
    }
}
