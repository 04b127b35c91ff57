package unnamed

import android.graphics.Canvas

/**
 * Forwards measure and draw to a drawer that IndicatorDrawerFactory picks from the options' type.
 */
class IndicatorController(options: IndicatorOptions) : ItemDecorationDrawer {
    private var delegate: ItemDecorationDrawer? = null

    init {
        createDelegate(options)
    }

    private fun createDelegate(options: IndicatorOptions) {
        delegate = IndicatorDrawerFactory.createIndicator(options)
    }

    /**
     * Builds a new drawer from the given options. Nothing is carried over from the previous
     * drawer.
     */
    fun updateOptions(options: IndicatorOptions) {
        createDelegate(options)
    }

    override fun measure(widthSpec: Int, heightSpec: Int): BaseIndicatorDrawer.Size =
            delegate!!.measure(widthSpec, heightSpec)

    override fun draw(canvas: Canvas) = delegate!!.draw(canvas)

    /**
     * Layout changes are ignored.
     */
    fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) = Unit
}
