package unnamed

import android.content.res.Resources

object DimenUtil {
    fun dpToPx(dp: Float): Int {
        val metrics = Resources.getSystem().displayMetrics
        // Adding 0.5 rounds to nearest: 1.5dp at density 3 gives 5px.
        return (dp * metrics.density + 0.5f).toInt()
    }

    fun computeCenter(options: IndicatorOptions, size: Float, index: Int): Float =
        (options.indicatorGap() + options.indicatorWidth()) * index + size / 2

    fun getHalfSize(size: Float): Float = size / 2
}
