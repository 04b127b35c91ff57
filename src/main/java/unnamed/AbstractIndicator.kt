package unnamed

import android.graphics.Paint
import android.graphics.RectF

abstract class AbstractIndicator(mIndicatorOptions: IndicatorOptions) : IndicatorDrawer {
    var indicatorOptions: IndicatorOptions = mIndicatorOptions
    var paint: Paint = Paint()
    val size: Size = Size()
    var rect: RectF = RectF()
    var indicatorWidth = 0f
        private set
    var indicatorSpace = 0f
        private set

    init {
        paint.isAntiAlias = true
    }

    override fun measure(widthMeasureSpec: Int, heightMeasureSpec: Int): Size {
        indicatorWidth = indicatorOptions.normalSliderWidth.coerceAtLeast(indicatorOptions.checkedSliderWidth)
        indicatorSpace = indicatorOptions.normalSliderWidth.coerceAtMost(indicatorOptions.checkedSliderWidth)
        size.setSize(totalWidth, slideHeight)
        return size
    }

    open val slideHeight: Int
        /**
         * 这里，子类可以重写实现复杂形状的Indicator
         */
        get() = indicatorOptions.sliderHeight.toInt()

    val totalWidth: Int
        get() {
            val count = indicatorOptions.pageSize
            return (indicatorOptions.sliderGap * (count - 1) + indicatorWidth + indicatorSpace * (count - 1)).toInt()
        }
    val isCheckedItem: Boolean
        get() = indicatorOptions.normalSliderWidth == indicatorOptions.checkedSliderWidth

    inner  class Size {
        var width: Int = 0
        var height: Int = 0
        fun setSize(width: Int, height: Int) {
            this.width = width
            this.height = height
        }
    }
}
