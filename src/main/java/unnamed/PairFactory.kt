package unnamed

object PairFactory {
    @JvmStatic
    fun <A, B> pairOf(a: A, b: B) = Pair(a, b)
}
