/*
 * Aligns integers to the grid of values that share a residue modulo a step.
 */
package unnamed

object StepMath {
    @JvmStatic
    fun floorMod(x: Int, step: Int): Int {
        val r = x % step
        return if (r < 0) r + step else r
    }

    @JvmStatic
    fun alignToStep(a: Int, x: Int, step: Int): Int = when {
        // Gives the largest value not above x that is congruent to a. For example, a=1, x=10,
        // step=4 gives 9.
        step > 0 -> if (a < x) x - modDistance(x, a, step) else x
        step < 0 -> if (a > x) x + modDistance(a, x, -step) else x
        else -> throw IllegalArgumentException("Step is zero.")
    }

    @JvmStatic
    fun modDistance(e: Int, x: Int, step: Int): Int {
        return floorMod(floorMod(e, step) - floorMod(x, step), step)
    }
}
