// Stand-in for a guide-curtain library (no registry serves it): a dimmed overlay over a fragment's screen, with holes around highlighted views and a layout on top.
package unnamed

import android.app.Dialog
import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.graphics.RectF
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import androidx.fragment.app.Fragment

/** A round shape: the hole's corner radius in px. */
class ri0(val radius: Float)

/** One curtain over [fragment]'s screen: the views it highlights and the layout it shows. */
class hi0(val fragment: Fragment) {
    class Hole { var radius = 0f; var padding = 0 }

    val holes = LinkedHashMap<View, Hole>()
    var layout = 0

    /** Highlights [v] with a plain rectangle. */
    fun b(v: View) = apply { holes.getOrPut(v) { Hole() } }
    fun a(v: View, shape: ri0) = apply { holes.getOrPut(v) { Hole() }.radius = shape.radius }
    /** Widens [v]'s hole by [padding] px on each side. */
    fun a(v: View, padding: Int) = apply { holes.getOrPut(v) { Hole() }.padding = padding }
    fun a(layoutId: Int) = apply { layout = layoutId }
}

/** What a shown curtain offers its callback: a view of its layout, and closing the flow. */
interface qi0 {
    fun a(id: Int): View?
    fun finish()
}

/** A flow of curtains; this one shows the first step. */
class ii0 private constructor(private val steps: List<kotlin.Pair<Int, hi0>>) : qi0 {
    class b {
        private val steps = ArrayList<kotlin.Pair<Int, hi0>>()
        fun a(id: Int, curtain: hi0) = apply { steps.add(id to curtain) }
        fun a() = ii0(steps)
    }

    interface c {
        fun a(i: Int, dialog: qi0?)
        fun onFinish()
    }

    private var dialog: Dialog? = null

    /** Shows the first curtain, then tells [callback] its id; [callback] hears onFinish when the flow closes. */
    fun a(callback: c) {
        val (id, curtain) = steps.firstOrNull() ?: return
        val act = curtain.fragment.requireActivity()
        val mask = Mask(act, curtain)
        if (curtain.layout != 0) LayoutInflater.from(act).inflate(curtain.layout, mask, true)
        dialog = Dialog(act, android.R.style.Theme_Translucent_NoTitleBar).apply {
            setContentView(mask)
            setOnDismissListener { callback.onFinish() }
            show()
        }
        callback.a(id, this)
    }

    override fun a(id: Int): View? = dialog?.findViewById(id)

    override fun finish() {
        dialog?.dismiss()
        dialog = null
    }

    /** Darkens the screen and clears the highlighted views' areas. */
    private class Mask(ctx: Context, private val curtain: hi0) : FrameLayout(ctx) {
        private val clear = Paint(Paint.ANTI_ALIAS_FLAG).apply { xfermode = PorterDuffXfermode(PorterDuff.Mode.CLEAR) }

        init {
            setWillNotDraw(false)
            setLayerType(LAYER_TYPE_SOFTWARE, null)
        }

        override fun onDraw(canvas: Canvas) {
            canvas.drawColor(0xAA000000.toInt())
            val me = IntArray(2).also { getLocationOnScreen(it) }
            val at = IntArray(2)
            for ((v, hole) in curtain.holes) {
                v.getLocationOnScreen(at)
                val x = (at[0] - me[0] - hole.padding).toFloat()
                val y = (at[1] - me[1] - hole.padding).toFloat()
                val r = RectF(x, y, x + v.width + 2 * hole.padding, y + v.height + 2 * hole.padding)
                canvas.drawRoundRect(r, hole.radius, hole.radius, clear)
            }
        }
    }
}
