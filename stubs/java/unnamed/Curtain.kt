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
class RoundShape(val radius: Float)

/** One curtain over [fragment]'s screen: the views it highlights and the layout it shows. */
class Curtain(val fragment: Fragment) {
    class Hole { var radius = 0f; var padding = 0 }

    val holes = LinkedHashMap<View, Hole>()
    var layout = 0

    /** Highlights [v] with a plain rectangle. */
    fun with(v: View) = apply { holes.getOrPut(v) { Hole() } }
    fun withShape(v: View, shape: RoundShape) = apply { holes.getOrPut(v) { Hole() }.radius = shape.radius }
    /** Widens [v]'s hole by [padding] px on each side. */
    fun withPadding(v: View, padding: Int) = apply { holes.getOrPut(v) { Hole() }.padding = padding }
    fun setTopView(layoutId: Int) = apply { layout = layoutId }
}

/** What a shown curtain offers its callback: a view of its layout, and closing the flow. */
interface CurtainFlowInterface {
    fun findViewInCurrentCurtain(id: Int): View?
    fun finish()
}

/** A flow of curtains; this one shows the first step. */
class CurtainFlow private constructor(private val steps: List<kotlin.Pair<Int, Curtain>>) : CurtainFlowInterface {
    class Builder {
        private val steps = ArrayList<kotlin.Pair<Int, Curtain>>()
        fun with(id: Int, curtain: Curtain) = apply { steps.add(id to curtain) }
        fun create() = CurtainFlow(steps)
    }

    interface CallBack {
        fun onProcess(currentId: Int, curtainFlow: CurtainFlowInterface?)
        fun onFinish()
    }

    private var dialog: Dialog? = null

    /** Shows the first curtain, then tells [callback] its id; [callback] hears onFinish when the flow closes. */
    fun start(callback: CallBack) {
        val (id, curtain) = steps.firstOrNull() ?: return
        val act = curtain.fragment.requireActivity()
        val mask = Mask(act, curtain)
        if (curtain.layout != 0) LayoutInflater.from(act).inflate(curtain.layout, mask, true)
        dialog = Dialog(act, android.R.style.Theme_Translucent_NoTitleBar).apply {
            setContentView(mask)
            setOnDismissListener { callback.onFinish() }
            show()
        }
        callback.onProcess(id, this)
    }

    override fun findViewInCurrentCurtain(id: Int): View? = dialog?.findViewById(id)

    override fun finish() {
        dialog?.dismiss()
        dialog = null
    }

    /** Darkens the screen and clears the highlighted views' areas. */
    private class Mask(ctx: Context, private val curtain: Curtain) : FrameLayout(ctx) {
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
