/*
 * Builds explicit intents by putting each key-value pair into the extras according to its runtime
 * type. The two start methods only wrap createIntent.
 */
package unnamed

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Parcelable
import java.io.Serializable

/**
 * Starts the app's screens with their extras.
 */
object ActivityNavigator {
    fun createIntent(context: Context, cls: Class<*>, vararg params: kotlin.Pair<String, Any?>): Intent {
        val intent = Intent(context, cls)
        // The order of checks matters: String, Int and Boolean use their typed putExtra. Any other
        // value that is not an ArrayList must be Serializable or null, or the cast fails.
        for ((key, value) in params) when (value) {
            is String -> intent.putExtra(key, value)
            is Int -> intent.putExtra(key, value)
            is Boolean -> intent.putExtra(key, value)
            // Lists are of Parcelable beans, read with getParcelableArrayListExtra.
            is ArrayList<*> -> intent.putParcelableArrayListExtra(key, ArrayList(value.map { it as Parcelable }))
            else -> intent.putExtra(key, value as Serializable?)
        }
        return intent
    }

    fun startActivity(context: Context, cls: Class<*>, vararg params: kotlin.Pair<String, Any?>) =
        context.startActivity(createIntent(context, cls, *params))

    fun startActivityForResult(activity: Activity, cls: Class<*>, requestCode: Int, vararg params: kotlin.Pair<String, Any?>) =
        activity.startActivityForResult(createIntent(activity, cls, *params), requestCode)
}
