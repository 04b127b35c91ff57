package unnamed

import java.util.NoSuchElementException

/**
 * Returns the last character.
 *
 * @throws NoSuchElementException if the char sequence is empty.
 */
public fun CharSequence.lastChar(): Char {
    // Checked first so empty input gets this message, not an index error.
    if (length == 0)
        throw NoSuchElementException("Char sequence is empty.")
    return this[lastIndex]
}
