package unnamed

import android.app.Activity

/**
 * The open screens, so that they can all be finished at once.
 */
object ActivityRegistry {
    private val activities = ArrayList<Activity>()

    fun getInstance() = this

    fun register(activity: Activity) {
        activities.add(activity)
    }

    fun unregister(activity: Activity) {
        activities.remove(activity)
    }

    fun finishAll() = ArrayList(activities).forEach { it.finish() }
}
