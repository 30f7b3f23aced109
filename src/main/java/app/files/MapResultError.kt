/*
 * Answers a Flutter result with a "PluginError" carrying the exception's message.
 */
package app.files

import io.flutter.plugin.common.MethodChannel

fun mapResultError(
    result: MethodChannel.Result,
    e: Exception,
) = result.error("PluginError", e.message, null)
