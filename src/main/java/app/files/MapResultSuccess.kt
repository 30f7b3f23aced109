/*
 * Answers a Flutter result successfully, with the given map as its value.
 */
package app.files

import io.flutter.plugin.common.MethodChannel

fun mapResultSuccess(
    result: MethodChannel.Result,
    map: HashMap<*, *>,
) = result.success(map)
