/*
 * Copies the bytes behind the "src" content URI into the file at the "dest" path. It reads through
 * the app's content resolver and writes with a FileOutputStream.
 */
package app.files

import android.net.Uri
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import java.io.File
import java.io.FileOutputStream
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Copies a content URI to a file path.
 */
fun CoroutineScope.copyFile(
    call: MethodCall,
    plugin: FilePlugin,
    result: MethodChannel.Result,
) {
    try {
        val uri = Uri.parse(call.argument<String>("src")!!)
        val dest = call.argument<String>("dest")!!
        plugin.context.contentResolver.openInputStream(uri).use { input ->
            input ?: return@use

            // The output file is opened only once a non-null input stream exists, so a null stream
            // creates no file at dest. The use blocks close both streams.
            FileOutputStream(File(dest)).use { output ->
                val inputReader = input.buffered()
                inputReader.copyTo(output, bufferSize = DEFAULT_BUFFER_SIZE)
            }
        }
        // Success is reported directly from this scope, errors on the dispatcher below.
        result.success(null)
    } catch (e: Exception) {
        launch(Dispatchers.Main) { result.error("PluginError", e.message, null) }
    }
}
