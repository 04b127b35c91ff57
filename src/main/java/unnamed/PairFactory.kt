package unnamed

object PairFactory {
    @JvmStatic
    fun <A, B> newPair(a: A, b: B) = a to b
}
