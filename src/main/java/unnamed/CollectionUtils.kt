package unnamed

import java.util.Arrays
import java.util.Collections

/**
 * Returns a new read-only list of given elements.
 */
public fun <T> singletonList(element: T): List<T> = Collections.singletonList(element)

/**
 * Returns this array typed as an array of `Any?`, copying it unless it is a varargs array
 * that already has that exact runtime type.
 */
public fun <T> Array<out T>.copyToAnyArray(isVarargs: Boolean): Array<out Any?> =
        if (isVarargs && this.javaClass == Array<Any?>::class.java) { this } else { Arrays.copyOf(this, this.size, Array<Any?>::class.java) }
