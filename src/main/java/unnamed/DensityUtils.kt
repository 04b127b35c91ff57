/*
 * Converts density-independent pixels to whole screen pixels.
 */
package unnamed

import android.content.Context

object DensityUtils {
    fun dpToPx(context: Context, dp: Int): Int {
        // Truncates: 54dp at density 2.75 is 148.5, giving 148.
        return (dp * context.resources.displayMetrics.density).toInt()
    }
}
