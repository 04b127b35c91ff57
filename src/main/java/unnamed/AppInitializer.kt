package unnamed

import android.app.Application

/**
 * Start-up hook for outside SDKs that this build does not have; the set-up the screens need runs
 * in MyApplication itself, so nothing is left to do here.
 */
object AppInitializer {
    fun init(app: Application) {}
}
