// Stand-in for Anko's internals (org.jetbrains.anko, which no registry serves); the app's ActivityNavigator does the work.
package org.jetbrains.anko.internals

import android.app.Activity
import android.content.Context
import unnamed.ActivityNavigator

object AnkoInternals {
    fun createIntent(context: Context, cls: Class<*>, params: Array<out kotlin.Pair<String, Any?>>) = ActivityNavigator.createIntent(context, cls, *params)

    fun internalStartActivity(context: Context, cls: Class<*>, params: Array<out kotlin.Pair<String, Any?>>) = ActivityNavigator.startActivity(context, cls, *params)

    fun internalStartActivityForResult(activity: Activity, cls: Class<*>, requestCode: Int, params: Array<out kotlin.Pair<String, Any?>>) =
        ActivityNavigator.startActivityForResult(activity, cls, requestCode, *params)
}
