// Stand-in for Anko's internals (org.jetbrains.anko, which no registry serves), under the name the app calls them by; the app's ActivityNavigator does the work.
package unnamed

import android.app.Activity
import android.content.Context

object xy0 {
    fun a(context: Context, cls: Class<*>, params: Array<out kotlin.Pair<String, Any?>>) = ActivityNavigator.createIntent(context, cls, *params)

    fun b(context: Context, cls: Class<*>, params: Array<out kotlin.Pair<String, Any?>>) = ActivityNavigator.startActivity(context, cls, *params)

    fun a(activity: Activity, cls: Class<*>, requestCode: Int, params: Array<out kotlin.Pair<String, Any?>>) =
        ActivityNavigator.startActivityForResult(activity, cls, requestCode, *params)
}
