package unnamed

class UnknownLengthBody(
        private val source: ValueProvider2,
        fileName: String,
        isLowerMode: Boolean,
        contentType: String,
        autoClose: Boolean
) : ContentBody(contentType, autoClose) {
    /**
     * The source's provide() is still called before returning -1, which means the length is not
     * known in advance.
     */
    override fun contentLength(): Long {
        source.provide()
        return -1
    }

}
