// Stand-in for BannerViewPager 2.x (com.zhpan.bannerview), which no registry serves here.
package com.zhpan.bannerview

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.util.AttributeSet
import android.view.Gravity
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.viewpager.widget.PagerAdapter
import androidx.viewpager.widget.ViewPager
import com.zhpan.bannerview.holder.HolderCreator
import com.zhpan.bannerview.holder.ViewHolder

/**
 * Pages of holder-made views over a ViewPager, looping and playing by itself, with a row of dots
 * (the checked one wider) over the bottom.
 */
class BannerViewPager<T, VH : ViewHolder<T>> @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    FrameLayout(context, attrs) {
    fun interface OnPageClickListener { fun onPageClick(position: Int) }

    var list: List<T> = emptyList()
        private set
    private val pager = ViewPager(context)
    private val dp = resources.displayMetrics.density
    private var creator: HolderCreator<VH>? = null
    private var clickListener: OnPageClickListener? = null
    private var pageListener: ViewPager.OnPageChangeListener? = null
    private var autoPlay = false
    private var canLoop = false
    private var interval = 3000L
    private var duration = 500L
    private var gap = 6 * dp
    private var radius = 3 * dp
    private var normalWidth = 6 * dp
    private var checkedWidth = 6 * dp
    private var normalColor = 0x88FFFFFF.toInt()
    private var checkedColor = 0xFFFFFFFF.toInt()
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val indicator = object : View(context) {
        override fun onDraw(canvas: Canvas) {
            val n = list.size
            var x = when ((layoutParams as LayoutParams).gravity and Gravity.HORIZONTAL_GRAVITY_MASK) {
                Gravity.END -> width - normalWidth * (n - 1) - checkedWidth - gap * (n - 1)
                Gravity.CENTER_HORIZONTAL -> (width - normalWidth * (n - 1) - checkedWidth - gap * (n - 1)) / 2
                else -> 0f
            }
            for (i in 0 until n) {
                val on = i == realPosition(pager.currentItem)
                val w = if (on) checkedWidth else normalWidth
                paint.color = if (on) checkedColor else normalColor
                canvas.drawRoundRect(RectF(x, 0f, x + w, 2 * radius), radius, radius, paint)
                x += w + gap
            }
        }
    }
    private val next = Runnable { flip() }

    init {
        addView(pager, LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
        addView(indicator, LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (2 * radius).toInt(), Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL).apply { bottomMargin = (10 * dp).toInt() })
        pager.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageScrolled(p: Int, offset: Float, px: Int) { pageListener?.onPageScrolled(realPosition(p), offset, px) }
            override fun onPageSelected(p: Int) { indicator.invalidate(); pageListener?.onPageSelected(realPosition(p)) }
            override fun onPageScrollStateChanged(s: Int) { pageListener?.onPageScrollStateChanged(s) }
        })
    }

    fun setAutoPlay(play: Boolean) = apply { autoPlay = play }
    fun setCanLoop(loop: Boolean) = apply { canLoop = loop }
    fun setInterval(ms: Int) = apply { interval = ms.toLong() }
    /**
     * Only the auto-play slide in flip uses this duration here; in the library it sets the pager's
     * scroller, so other animated page changes take it too.
     */
    fun setScrollDuration(ms: Int) = apply { duration = ms.toLong() }
    fun setIndicatorGap(px: Int) = apply { gap = px.toFloat() }
    /** 4 puts the dots at the end, anything else in the middle. */
    fun setIndicatorGravity(g: Int) = apply { indicatorParams { gravity = Gravity.BOTTOM or if (g == 4) Gravity.END else Gravity.CENTER_HORIZONTAL } }
    fun setIndicatorMargin(left: Int, top: Int, right: Int, bottom: Int) = apply { indicatorParams { setMargins(left, top, right, bottom) } }
    fun setIndicatorSliderColor(normal: Int, checked: Int) = apply { normalColor = normal; checkedColor = checked }
    fun setIndicatorRadius(px: Int) = apply { radius = px.toFloat(); indicatorParams { height = 2 * px } }
    fun setIndicatorSliderWidth(normal: Int, checked: Int) = apply { normalWidth = normal.toFloat(); checkedWidth = checked.toFloat() }
    fun setIndicatorSliderRadius(normal: Int, checked: Int) = setIndicatorSliderWidth(2 * normal, 2 * checked).setIndicatorRadius(maxOf(normal, checked))
    /** Page, indicator, orientation and slide styles: this stand-in has one look. */
    fun setPageStyle(style: Int) = this
    fun setIndicatorStyle(style: Int) = this
    fun setIndicatorOrientation(orientation: Int) = this
    fun setIndicatorSlideMode(mode: Int) = this
    fun setOnPageClickListener(listener: OnPageClickListener) = apply { clickListener = listener }
    fun setOnPageChangeListener(listener: ViewPager.OnPageChangeListener) = apply { pageListener = listener }
    fun setHolderCreator(holderCreator: HolderCreator<VH>) = apply { creator = holderCreator }

    fun create(data: List<T>?) {
        list = data ?: emptyList()
        pager.adapter = Adapter()
        val n = list.size
        pager.setCurrentItem(if (looping()) LOOP_PAGES / 2 / n * n else 0, false)
        indicator.visibility = if (n > 1) VISIBLE else GONE
        indicator.invalidate()
        startLoop()
    }

    fun startLoop() {
        stopLoop()
        if (autoPlay && list.size > 1) postDelayed(next, interval)
    }

    fun stopLoop() = removeCallbacks(next)

    override fun dispatchTouchEvent(e: MotionEvent): Boolean {
        when (e.actionMasked) {
            MotionEvent.ACTION_DOWN -> stopLoop()
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> startLoop()
        }
        return super.dispatchTouchEvent(e)
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        startLoop()
    }

    override fun onDetachedFromWindow() {
        stopLoop()
        super.onDetachedFromWindow()
    }

    private fun looping() = canLoop && list.size > 1

    private fun realPosition(p: Int) = if (list.isEmpty()) 0 else p % list.size

    private fun indicatorParams(change: LayoutParams.() -> Unit) {
        indicator.layoutParams = (indicator.layoutParams as LayoutParams).apply(change)
    }

    // Slides one page on over the scroll duration, back to the first page at the end when not looping
    private fun flip() {
        if (!looping() && pager.currentItem == list.size - 1) pager.currentItem = 0
        else if (pager.width > 0 && pager.beginFakeDrag()) {
            var done = 0f
            ValueAnimator.ofFloat(0f, pager.width - 1f).setDuration(duration).apply {
                addUpdateListener { val x = it.animatedValue as Float; pager.fakeDragBy(done - x); done = x }
                addListener(object : AnimatorListenerAdapter() {
                    override fun onAnimationEnd(animation: Animator) { if (pager.isFakeDragging) pager.endFakeDrag() }
                })
                start()
            }
        } else pager.currentItem = pager.currentItem + 1
        startLoop()
    }

    private inner class Adapter : PagerAdapter() {
        override fun getCount() = if (looping()) LOOP_PAGES else list.size
        override fun isViewFromObject(view: View, item: Any) = view === item
        override fun instantiateItem(container: ViewGroup, position: Int): Any {
            val p = realPosition(position)
            val holder = creator!!.createViewHolder()
            val view = LayoutInflater.from(context).inflate(holder.getLayoutId(), container, false)
            holder.onBind(view, list[p], p, list.size)
            view.setOnClickListener { clickListener?.onPageClick(p) }
            container.addView(view)
            return view
        }
        override fun destroyItem(container: ViewGroup, position: Int, item: Any) = container.removeView(item as View)
    }

    private companion object { const val LOOP_PAGES = 30000 }
}
