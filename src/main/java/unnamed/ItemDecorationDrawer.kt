package unnamed

import android.graphics.Canvas

interface ItemDecorationDrawer {
    fun measure(width: Int, height: Int): Size

    fun draw(canvas: Canvas)
}
