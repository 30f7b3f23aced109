package app.files

import android.content.Context
import android.os.Looper
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubs.LocalDocumentProvider

/**
 * Does the host's part under Robolectric: attaches FilePlugin as the engine would, serves this
 * machine's files through the stand-in document provider and delivers calls through the channel.
 */
class Host {
    val context: Context = RuntimeEnvironment.getApplication()
    val messenger = BinaryMessenger()
    val plugin = FilePlugin()

    init {
        Robolectric.setupContentProvider(LocalDocumentProvider::class.java, LocalDocumentProvider.AUTHORITY)
        plugin.onAttachedToEngine(FlutterPlugin.FlutterPluginBinding(context, messenger))
    }

    /** The answer to one call: ("success", value), (error code, message) or ("notImplemented", null). */
    fun call(method: String, arguments: Map<String, Any?>): Pair<String, Any?> {
        // Replies may come from an IO thread or the main looper, so they go through a thread-safe
        // queue.
        val answers = LinkedBlockingQueue<Pair<String, Any?>>()
        messenger.handlers.getValue("app.files").onMethodCall(MethodCall(method, arguments), object : MethodChannel.Result {
            override fun success(result: Any?) { answers.add("success" to result) }
            override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) { answers.add(errorCode to errorMessage) }
            override fun notImplemented() { answers.add("notImplemented" to null) }
        })
        // Waits ten seconds at most, polling for 10 ms between idles.
        val deadline = System.currentTimeMillis() + 10_000
        while (System.currentTimeMillis() < deadline) {
            // Idling runs the Dispatchers.Main replies queued on the main looper. Without it, jobs
            // that reply there would never answer.
            shadowOf(Looper.getMainLooper()).idle()
            answers.poll(10, TimeUnit.MILLISECONDS)?.let { return it }
        }
        throw AssertionError("$method gave no answer")
    }
}

/** The content:// URI under which the stand-in provider serves [path]. */
fun contentUri(path: String) = "content://${LocalDocumentProvider.AUTHORITY}$path"
