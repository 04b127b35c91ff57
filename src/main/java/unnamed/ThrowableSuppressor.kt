package unnamed

/**
 * Platform implementation that records suppressed exceptions through [Throwable.addSuppressed].
 */
internal open class ThrowableSuppressor : PlatformImplementations() {

    /** @suppress */
    override fun addSuppressed(cause: Throwable, exception: Throwable) {
        // Attaches the exception to cause, so it is reported along with cause.
        cause.addSuppressed(exception)
    }
}
