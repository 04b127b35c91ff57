// Stand-in for an option/time wheel-picker library (no registry serves it): a dialog with one NumberPicker per level.
package unnamed

import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.os.Build
import android.view.Gravity
import android.view.View
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.view.Window
import android.widget.LinearLayout
import android.widget.NumberPicker
import android.widget.TextView
import java.util.Calendar
import java.util.Date

/** What the builders set: button texts, sizes (sp), colours, outside-cancel and centre-dialog mode. */
open class PickerStyle(val ctx: Context) {
    var submit = "确定"; var cancel = "取消"; var btnSize = 16; var textSize = 18
    var submitColor = Color.BLACK; var cancelColor = Color.GRAY; var bg = Color.WHITE; var titleBg = Color.WHITE
    var outsideCancel = true; var isDialog = false
}

/** The dialog: a title bar with cancel and submit over a row of wheels; submit hands the choice on. */
abstract class PickerView(private val style: PickerStyle) {
    protected val wheels = ArrayList<NumberPicker>()
    protected abstract fun submit(v: View)

    fun show() {
        val d = Dialog(style.ctx)
        d.requestWindowFeature(Window.FEATURE_NO_TITLE)
        fun button(t: String, c: Int, then: (View) -> Unit) = TextView(style.ctx).apply {
            text = t; setTextColor(c); textSize = style.btnSize.toFloat(); setPadding(40, 30, 40, 30)
            setOnClickListener { d.dismiss(); then(it) }
        }
        val bar = LinearLayout(style.ctx).apply { setBackgroundColor(style.titleBg) }
        bar.addView(button(style.cancel, style.cancelColor) {})
        bar.addView(View(style.ctx), LinearLayout.LayoutParams(0, 1, 1f))
        bar.addView(button(style.submit, style.submitColor, ::submit))
        val row = LinearLayout(style.ctx).apply { setBackgroundColor(style.bg) }
        for (w in wheels) {
            // NumberPicker has a text size setter only from API 29, so below that the content size
            // set on the builder is dropped, while the library's own wheels take it on every
            // version.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) w.textSize = style.textSize * style.ctx.resources.displayMetrics.scaledDensity
            row.addView(w, LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f))
        }
        d.setContentView(LinearLayout(style.ctx).apply {
            orientation = LinearLayout.VERTICAL; addView(bar, MATCH_PARENT, WRAP_CONTENT); addView(row, MATCH_PARENT, WRAP_CONTENT)
        })
        d.setCanceledOnTouchOutside(style.outsideCancel)
        d.window?.run { setLayout(MATCH_PARENT, WRAP_CONTENT); setGravity(if (style.isDialog) Gravity.CENTER else Gravity.BOTTOM) }
        d.show()
    }
}

/** Hands on the chosen index of each level (0 where a level is missing or empty). */
fun interface OnOptionsSelectListener { fun onOptionsSelect(options1: Int, options2: Int, options3: Int, v: View?) }

/** The options picker builder. */
class OptionsPickerBuilder(ctx: Context, val listener: OnOptionsSelectListener) : PickerStyle(ctx) {
    fun setSubmitText(text: String) = apply { submit = text }
    fun setCancelText(text: String) = apply { cancel = text }
    fun setSubCalSize(sp: Int) = apply { btnSize = sp }
    fun setContentTextSize(sp: Int) = apply { textSize = sp }
    fun setOutSideCancelable(cancelable: Boolean) = apply { outsideCancel = cancelable }
    fun setSubmitColor(color: Int) = apply { submitColor = color }
    fun setCancelColor(color: Int) = apply { cancelColor = color }
    fun setBgColor(color: Int) = apply { bg = color }
    fun setTitleBgColor(color: Int) = apply { titleBg = color }
    fun isDialog(dialog: Boolean) = apply { isDialog = dialog }
    fun <T> build() = OptionsPickerView<T>(this)
}

/** Linked levels: the second wheel lists l2[first], the third l3[first][second]; items show by toString(). */
class OptionsPickerView<T>(private val builder: OptionsPickerBuilder) : PickerView(builder) {
    private fun NumberPicker.items(l: List<Any?>) {
        displayedValues = null; minValue = 0; maxValue = maxOf(l.size - 1, 0); value = 0
        displayedValues = if (l.isEmpty()) arrayOf("") else Array(l.size) { l[it].toString() }
    }

    fun setPicker(l1: List<T>, l2: List<List<T>>?, l3: List<List<List<T>>>? = null) {
        wheels.clear()
        repeat(if (l3 != null) 3 else if (l2 != null) 2 else 1) { wheels.add(NumberPicker(builder.ctx)) }
        val level3 = { if (l3 != null) wheels[2].items(l3.getOrNull(wheels[0].value)?.getOrNull(wheels[1].value).orEmpty()) }
        val level2 = { if (l2 != null) wheels[1].items(l2.getOrNull(wheels[0].value).orEmpty()); level3() }
        wheels[0].items(l1)
        level2()
        wheels[0].setOnValueChangedListener { _, _, _ -> level2() }
        if (l2 != null) wheels[1].setOnValueChangedListener { _, _, _ -> level3() }
    }

    override fun submit(v: View) = builder.listener.onOptionsSelect(wheels[0].value, wheels.getOrNull(1)?.value ?: 0, wheels.getOrNull(2)?.value ?: 0, v)
}

interface OnTimeSelectListener { fun onTimeSelect(date: Date, v: View?) }

/** The time picker builder: [setType] picks which of year, month, day, hour, minute, second get a wheel. */
class TimePickerBuilder(ctx: Context, val listener: OnTimeSelectListener) : PickerStyle(ctx) {
    var type = BooleanArray(6) { it < 3 }; var labels = Array(6) { "" }
    fun setType(t: BooleanArray) = apply { type = t }
    fun setCancelText(text: String) = apply { cancel = text }
    fun setSubmitText(text: String) = apply { submit = text }
    fun setLabel(y: String, m: String, d: String, h: String, min: String, s: String) = apply { labels = arrayOf(y, m, d, h, min, s) }
    fun build() = TimePickerView(this)
}

/** Starts at now; submit gives the chosen date (the first of the month where no day wheel shows). */
class TimePickerView(private val builder: TimePickerBuilder) : PickerView(builder) {
    private val fields = intArrayOf(Calendar.YEAR, Calendar.MONTH, Calendar.DAY_OF_MONTH, Calendar.HOUR_OF_DAY, Calendar.MINUTE, Calendar.SECOND)
    private val shown = fields.indices.filter { builder.type[it] }

    init {
        val now = Calendar.getInstance()
        for (i in shown) wheels.add(NumberPicker(builder.ctx).apply {
            minValue = intArrayOf(1900, 1, 1, 0, 0, 0)[i]; maxValue = intArrayOf(2100, 12, 31, 23, 59, 59)[i]
            value = now.get(fields[i]) + if (i == 1) 1 else 0
            setFormatter { "$it${builder.labels[i]}" }
        })
    }

    override fun submit(v: View) {
        val c = Calendar.getInstance().apply { set(Calendar.DAY_OF_MONTH, 1) }
        shown.forEachIndexed { k, i ->
            val w = wheels[k].value
            // The day wheel always runs 1 to 31, and only here is it clamped to the chosen month's
            // length, so 31 in a 30-day month gives the 30th; the library's day wheel itself
            // shrinks to fit the month.
            c.set(fields[i], if (i == 1) w - 1 else if (i == 2) minOf(w, c.getActualMaximum(fields[i])) else w)
        }
        builder.listener.onTimeSelect(c.time, v)
    }
}
