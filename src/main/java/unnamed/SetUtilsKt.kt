package unnamed

public fun <T> emptySet(): Set<T> = EmptySet

/**
 * A set of size 0 or 1 is swapped for the shared empty set or a singleton. Larger sets are
 * returned unchanged.
 */
public fun <T> Set<T>.optimizeReadOnlySet(): Set<T> = when (size) {
    0 -> emptySet()
    1 -> singleton(iterator().next())
    else -> this
}
