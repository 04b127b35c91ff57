package unnamed

/**
 * Nulls sort first: (null, 3) gives -1, (3, null) gives 1, and two nulls give 0.
 */
public fun <T : Comparable<*>> compareNullable(a: T?, b: T?): Int {
    if (a === b) return 0
    if (a == null) return -1
    if (b == null) return 1

    @Suppress("UNCHECKED_CAST")
    return (a as Comparable<Any>).compareTo(b)
}

/**
 * Returns one shared comparator, cast to T.
 */
public fun <T : Comparable<T>> naturalOrder(): Comparator<T> =
        @Suppress("UNCHECKED_CAST")
        (NaturalOrderComparator as Comparator<T>)
