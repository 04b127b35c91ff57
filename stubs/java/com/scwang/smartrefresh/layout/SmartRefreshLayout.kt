// Stand-in for SmartRefreshLayout 1.x (com.scwang.smartrefresh.layout), which no registry serves here.
package com.scwang.smartrefresh.layout

import android.animation.ValueAnimator
import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.FrameLayout
import android.widget.TextView
import com.scwang.smartrefresh.layout.api.RefreshLayout
import com.scwang.smartrefresh.layout.listener.OnLoadMoreListener
import com.scwang.smartrefresh.layout.listener.OnRefreshListener

/**
 * Wraps one content view. Dragging down past the header's height refreshes; scrolling the content to its end,
 * or dragging up when it can't scroll further, loads more. One text view shows the state above or below the content.
 */
class SmartRefreshLayout @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    FrameLayout(context, attrs), RefreshLayout {
    private val threshold = 60 * resources.displayMetrics.density
    private val slop = ViewConfiguration.get(context).scaledTouchSlop
    private val header = TextView(context).apply { gravity = Gravity.CENTER; translationY = -threshold }
    private var refreshListener: OnRefreshListener? = null
    private var loadMoreListener: OnLoadMoreListener? = null
    private var enableLoadMore = true
    private var state = IDLE
    private var startY = 0f
    private var offset = 0f
    private var anim: ValueAnimator? = null
    private val content get() = (0 until childCount).map(::getChildAt).firstOrNull { it !== header }
    private val atEnd = ViewTreeObserver.OnScrollChangedListener {
        val c = content
        if (state == IDLE && offset == 0f && canLoad() && c != null && canScroll(c, -1) && !canScroll(c, 1)) begin(LOADING)
    }

    init {
        addView(header, LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, threshold.toInt()))
    }

    fun setOnRefreshListener(listener: OnRefreshListener) { refreshListener = listener }

    fun setOnLoadMoreListener(listener: OnLoadMoreListener) { loadMoreListener = listener }

    override fun setEnableLoadMore(enabled: Boolean) { enableLoadMore = enabled }

    /**
     * success is ignored here, so a failed refresh ends like a successful one, whereas
     * SmartRefreshLayout passes it on to its header.
     */
    override fun finishRefresh(success: Boolean) = end(REFRESHING)

    override fun finishRefresh(delayed: Int) { postDelayed({ end(REFRESHING) }, delayed.toLong()) }

    override fun finishLoadMore(success: Boolean) = end(LOADING)

    override fun finishLoadMore(delayed: Int) { postDelayed({ end(LOADING) }, delayed.toLong()) }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        viewTreeObserver.addOnScrollChangedListener(atEnd)
    }

    override fun onDetachedFromWindow() {
        viewTreeObserver.removeOnScrollChangedListener(atEnd)
        super.onDetachedFromWindow()
    }

    override fun onInterceptTouchEvent(e: MotionEvent): Boolean {
        if (e.actionMasked == MotionEvent.ACTION_DOWN) startY = e.y
        val c = content
        if (e.actionMasked != MotionEvent.ACTION_MOVE || state != IDLE || c == null) return false
        val dy = e.y - startY
        return dy > slop && refreshListener != null && !canScroll(c, -1) || dy < -slop && canLoad() && !canScroll(c, 1)
    }

    override fun onTouchEvent(e: MotionEvent): Boolean {
        when (e.actionMasked) {
            MotionEvent.ACTION_MOVE -> if (state == IDLE) {
                val y = (e.y - startY) / 2
                move(if (y > 0 && refreshListener != null || y < 0 && canLoad()) y else 0f)
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> when {
                state != IDLE -> Unit
                offset >= threshold -> begin(REFRESHING)
                -offset >= threshold -> begin(LOADING)
                else -> settle(0f)
            }
        }
        return true
    }

    private fun canLoad() = enableLoadMore && loadMoreListener != null

    private fun canScroll(v: View, direction: Int): Boolean = v.visibility == VISIBLE && (v.canScrollVertically(direction) ||
        v is ViewGroup && (0 until v.childCount).any { canScroll(v.getChildAt(it), direction) })

    private fun begin(s: Int) {
        state = s
        settle(if (s == REFRESHING) threshold else -threshold)
        if (s == REFRESHING) refreshListener?.onRefresh(this) else loadMoreListener?.onLoadMore(this)
    }

    private fun end(s: Int) {
        if (state == s) { state = IDLE; settle(0f) }
    }

    private fun settle(to: Float) {
        anim?.cancel()
        anim = ValueAnimator.ofFloat(offset, to).setDuration(200).apply {
            addUpdateListener { move(it.animatedValue as Float) }
            start()
        }
    }

    private fun move(y: Float) {
        offset = y
        content?.translationY = y
        header.translationY = if (y >= 0) y - threshold else height + y
        header.text = when {
            state == REFRESHING -> "正在刷新…"
            state == LOADING -> "正在加载…"
            y >= 0 -> if (y >= threshold) "释放立即刷新" else "下拉刷新"
            else -> if (-y >= threshold) "释放立即加载" else "上拉加载更多"
        }
    }

    private companion object { const val IDLE = 0; const val REFRESHING = 1; const val LOADING = 2 }
}
