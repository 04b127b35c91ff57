/*
 * Writes a message and any throwable's stack trace to logcat under the tag OkHttp. Each line
 * becomes its own entry, and lines over 4000 characters are split.
 */
package unnamed

import android.util.Log
import kotlin.math.min

object LogChunker {
    @JvmStatic
    fun logChunked(level: Int, message: String, throwable: Throwable?) {
        // Level 5 logs at WARN; every other level logs at DEBUG.
        val priority = if (level == 5) Log.WARN else Log.DEBUG
        val tag = "OkHttp"
        val full = buildString {
            append(message)
            throwable?.let { append("\n").append(Log.getStackTraceString(it)) }
        }
        val chunkSize = 4000
        var start = 0
        val len = full.length
        while (start < len) {
            var end = full.indexOf('\n', start)
            if (end == -1) end = len
            var i = start
            var partEnd = end
            // Each line is logged at least once, even when empty, split into chunks of at most chunkSize
            do {
                val j = min(partEnd, i + chunkSize)
                Log.println(priority, tag, full.substring(i, j))
                i = j
            } while (i < partEnd)
            // Stepping past the newline means a trailing newline adds no empty entry. A
            // 9000-character line logs as 4000, 4000 and 1000.
            start = end + 1
        }
    }
}
