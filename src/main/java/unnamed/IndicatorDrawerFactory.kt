package unnamed

object IndicatorDrawerFactory {
    fun createIndicator(options: IndicatorOptions): ItemDecorationDrawer {
        // Type 2 selects the rect drawer and 4 the slide drawer. Any other value falls back to the
        // default drawer.
        return when (options.type) {
            2 -> RectIndicatorDrawer(options)
            4 -> SlideIndicatorDrawer(options)
            else -> DefaultIndicatorDrawer(options)
        }
    }
}
