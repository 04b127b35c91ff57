package unnamed

import android.graphics.Canvas

internal class RectIndicatorDrawer(indicatorOptions: IndicatorOptions) : BaseIndicatorDrawer(indicatorOptions) {
    override fun drawIndicator(canvas: Canvas) {
        canvas.drawRect(rectF, paint)
    }
}
