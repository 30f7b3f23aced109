package app.files

import android.content.Intent
import android.net.Uri
import org.json.JSONArray
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The README's example: delivers the calls in -Dcalls, a JSON list of [method, arguments], to
 * FilePlugin through its channel and prints each answer. -Dgrant holds a read grant for a URI first.
 */
@RunWith(RobolectricTestRunner::class)
class Example {
    @Test
    fun run() {
        val host = Host()
        System.getProperty("grant")?.let {
            // The grant is read-only, so a call checking write on that URI still answers false.
            host.context.contentResolver.takePersistableUriPermission(Uri.parse(it), Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
        val calls = JSONArray(System.getProperty("calls") ?: "[]")
        for (i in 0 until calls.length()) {
            val method = calls.getJSONArray(i).getString(0)
            // optJSONObject gives null where arguments are left out, and that becomes an empty
            // map.
            val arguments = calls.getJSONArray(i).optJSONObject(1)
            val (answer, value) = host.call(method, arguments?.keys()?.asSequence()?.associateWith { arguments.get(it) } ?: emptyMap())
            // Byte answers, such as readBytes', are printed as text.
            println("$method: $answer ${if (value is ByteArray) String(value) else value}")
        }
    }
}
