package unnamed

/**
 * An [ObjectIterable] that can return a further [ObjectIterable]
 * for a given index.
 *
 * @param T the type of the iterated values.
 */
public interface IndexedIterable<T>: ObjectIterable<T> {

  /**
   * Returns an [ObjectIterable] for the provided [index].
   *
   * @param index the index.
   * @return an iterable object instance.
   */
  public fun getIterableAt(index: Int): ObjectIterable<T>?
}
