/*
 * Functional interface that returns a value of type T each time getValue is called.
 */
package unnamed

fun interface ValueProvider<out T> {
    fun getValue(): T
}
