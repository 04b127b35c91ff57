package unnamed

import android.util.Log

/**
 * Logs this text as an error under the given tag.
 */
fun String.logE(tag: String) {
    Log.e(tag, this)
}
