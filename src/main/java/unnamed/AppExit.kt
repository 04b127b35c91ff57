package unnamed

import android.content.Context

/**
 * Closes the app: every open screen is finished (back pressed twice, or the account was signed
 * in on another device and the login here was cleared).
 */
object AppExit {
    fun getInstance() = this

    fun exit(context: Context) = ActivityRegistry.getInstance().finishAll()
}
