// Stand-in for QBadgeView (q.rorbin.badgeview, which no registry serves): a text badge drawn over the target view, in its overlay.
package q.rorbin.badgeview

import android.content.Context
import android.content.res.Resources
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.ColorFilter
import android.graphics.Paint
import android.graphics.PixelFormat
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.drawable.Drawable
import android.view.Gravity
import android.view.View

class QBadgeView(context: Context?) : Drawable() {
    private val density = (context?.resources ?: Resources.getSystem()).displayMetrics.density
    private val textPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.WHITE; textSize = 10 * density; textAlign = Paint.Align.CENTER }
    private val backPaint = Paint(Paint.ANTI_ALIAS_FLAG)
    private var gravity = Gravity.TOP or Gravity.END
    private var text = ""
    private var target: View? = null

    fun setBadgeGravity(gravity: Int) { this.gravity = gravity }
    fun setBadgeBackgroundColor(color: Int) { backPaint.color = color }
    fun setBadgeText(text: String) { this.text = text }

    /**
     * The library's QBadgeView is itself a View, and its bindTarget moves the target into a
     * container beside the badge; here the target stays where it is and only gains this Drawable.
     */
    fun bindTarget(view: View) {
        target = view
        view.overlay.add(this)
        view.invalidate()
    }

    /** A rounded label, placed by the gravity inside the target's bounds. */
    override fun draw(canvas: Canvas) {
        val view = target ?: return
        val h = textPaint.textSize + 4 * density
        val w = maxOf(h, textPaint.measureText(text) + 8 * density)
        val r = Rect()
        Gravity.apply(gravity, w.toInt(), h.toInt(), Rect(0, 0, view.width, view.height), r)
        canvas.drawRoundRect(RectF(r), h / 2, h / 2, backPaint)
        canvas.drawText(text, r.exactCenterX(), r.exactCenterY() - (textPaint.ascent() + textPaint.descent()) / 2, textPaint)
    }

    override fun setAlpha(alpha: Int) {}
    override fun setColorFilter(colorFilter: ColorFilter?) {}
    override fun getOpacity() = PixelFormat.TRANSLUCENT
}
