package unnamed

object RangeChecks {
    /**
     * Throws [IndexOutOfBoundsException] if `toIndex` is greater than `size`.
     */
    @JvmStatic
    fun checkToIndex(toIndex: Int, size: Int) {
        if (toIndex > size) {
            throw IndexOutOfBoundsException("toIndex ($toIndex) is greater than size ($size).")
        }
    }
}
