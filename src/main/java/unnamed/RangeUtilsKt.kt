package unnamed

/**
 * Returns a progression over the same bounds with the given positive step, keeping this progression's direction.
 */
public infix fun IndexRange.stepRange(stepBy: Int): IndexRange {
    // The step must be positive. The sign comes from this progression's direction, so (10 downTo
    // 1) stepRange 3 gets step -3.
    checkStepIsPositive(stepBy > 0, stepBy)
    return IndexRange.fromClosedRange(first, last, if (this.step > 0) +stepBy else -stepBy)
}

/**
 * Returns a decreasing progression from this value down to [to] with the step -1.
 */
public fun Int.downTo(to: Int): IndexRange = IndexRange.fromClosedRange(this, to, -1)

// until
/**
 * Returns a range from this value up to but excluding the specified [to] value.
 *
 * The returned range does not include the [to] value, so `it in i..j-1 == it in i until j`.
 *
 * If the [to] value is less than or equal to this value, then the returned range is empty.
 */
public infix fun Int.until(to: Int): IntRange {
    // to - 1 would overflow here: MIN_VALUE - 1 wraps to MAX_VALUE and would give a huge range
    // instead of an empty one.
    if (to <= Int.MIN_VALUE) return IntRange.EMPTY
    // When to <= this, first > last, so the range is empty.
    return IntRange(this, to - 1)
}



/**
 * Ensures that this value lies in the specified range [minimumValue]..[maximumValue].
 *
 * @return this value if it's in the range, or [minimumValue] if this value is less than [minimumValue], or [maximumValue] if this value is greater than [maximumValue].
 */
public fun Int.coerceIn(minimumValue: Int, maximumValue: Int): Int {
    // An inverted range is rejected instead of returning either bound.
    if (minimumValue > maximumValue) throw IllegalArgumentException("Cannot coerce value to an empty range: maximum $maximumValue is less than minimum $minimumValue.")
    if (this < minimumValue) return minimumValue
    if (this > maximumValue) return maximumValue
    return this
}



/**
 * Ensures that this value is not less than the specified [minimumValue].
 *
 * @return this value if it's greater than or equal to the [minimumValue] or the [minimumValue] otherwise.
 */
public fun Float.coerceAtLeast(minimumValue: Float): Float {
    // NaN < minimumValue is false, so NaN is returned unchanged.
    return if (this < minimumValue) minimumValue else this
}



/**
 * Ensures that this value is not less than the specified [minimumValue].
 *
 * @return this value if it's greater than or equal to the [minimumValue] or the [minimumValue] otherwise.
 */
public fun Int.coerceAtLeast(minimumValue: Int): Int {
    return if (this < minimumValue) minimumValue else this
}



/**
 * Ensures that this value is not greater than the specified [maximumValue].
 *
 * @return this value if it's less than or equal to the [maximumValue] or the [maximumValue] otherwise.
 */
public fun Long.coerceAtMost(maximumValue: Long): Long {
    return if (this > maximumValue) maximumValue else this
}


public fun Float.coerceAtMost(maximumValue: Float): Float {
    // Comparisons with NaN are false, so NaN passes through.
    return if (this > maximumValue) maximumValue else this
}


public fun Int.coerceAtMost(maximumValue: Int): Int {
    return if (this > maximumValue) maximumValue else this
}
