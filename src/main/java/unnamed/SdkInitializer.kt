package unnamed

/**
 * Start-up hook for outside SDKs that this build does not have (see AppInitializer).
 */
object SdkInitializer {
    fun getInstance() = this

    fun init() {}
}
