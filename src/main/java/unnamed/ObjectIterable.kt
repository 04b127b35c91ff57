/*
 * Supplies an iterator. Without the operator modifier, for-loops can't use it.
 */
package unnamed

interface ObjectIterable<T> {

  fun iterator(): Iterator<T>
}
