package unnamed

import androidx.viewpager.widget.ViewPager

/**
 * An indicator gets the pager's page-change events directly, as a listener.
 */
interface ViewPagerIndicator : ViewPager.OnPageChangeListener {
    fun setIndicatorOptions(options: IndicatorOptions)
    /**
     * This binds the indicator using the options that were set before.
     */
    fun attachIndicator()
}
