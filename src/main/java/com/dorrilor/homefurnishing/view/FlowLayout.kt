/*
 * Measures every child with its margins, then runs one row-walking pass, place, twice. onMeasure
 * runs it without placing anything to learn the total height of the rows. onLayout runs it again
 * to put the children at the same spots. The layout-params overrides give every child
 * MarginLayoutParams, and place relies on that when it casts.
 */
package com.dorrilor.homefurnishing.view

import android.content.Context
import android.util.AttributeSet
import android.view.ViewGroup

/**
 * Lays its children out left to right, wrapping to a new row when one no longer fits.
 */
class FlowLayout(context: Context, attrs: AttributeSet?) : ViewGroup(context, attrs) {

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        for (i in 0 until childCount) {
            // Measures each child before place reads its measured size; the zero used-space
            // arguments let each child measure against the full spec, less the padding and its own
            // margins.
            measureChildWithMargins(getChildAt(i), widthMeasureSpec, 0, heightMeasureSpec, 0)
        }
        val width = MeasureSpec.getSize(widthMeasureSpec)
        // Width is always the spec's size, whatever its mode. Height is the rows' height plus
        // vertical padding, which resolveSize keeps or clips against the height spec.
        setMeasuredDimension(width, resolveSize(place(width, false) + paddingTop + paddingBottom, heightMeasureSpec))
    }

    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        place(r - l, true)
    }

    /**
     * Walks the children in rows that fit the width, laying each out when asked; returns the height
     * of the rows.
     */
    private fun place(width: Int, layout: Boolean): Int {
        val maxWidth = width - paddingLeft - paddingRight
        var x = 0
        var y = 0
        var rowHeight = 0
        for (i in 0 until childCount) {
            val child = getChildAt(i)
            val lp = child.layoutParams as MarginLayoutParams
            val w = child.measuredWidth + lp.leftMargin + lp.rightMargin
            // A row wraps only once it already holds something: x > 0 puts a child wider than
            // maxWidth alone on its own row, not after an empty one. For example, with maxWidth
            // 300, x 250 and w 80, 330 > 300, so the child starts a new row at y plus rowHeight.
            if (x + w > maxWidth && x > 0) {
                x = 0
                y += rowHeight
                rowHeight = 0
            }
            if (layout) {
                val left = paddingLeft + x + lp.leftMargin
                val top = paddingTop + y + lp.topMargin
                child.layout(left, top, left + child.measuredWidth, top + child.measuredHeight)
            }
            x += w
            rowHeight = maxOf(rowHeight, child.measuredHeight + lp.topMargin + lp.bottomMargin)
        }
        // The last row is never closed by a wrap, so its height is added here; with no children
        // the result is 0.
        return y + rowHeight
    }

    override fun generateLayoutParams(attrs: AttributeSet?) = MarginLayoutParams(context, attrs)

    override fun generateLayoutParams(p: LayoutParams?) = MarginLayoutParams(p)

    override fun generateDefaultLayoutParams() = MarginLayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT)

    override fun checkLayoutParams(p: LayoutParams?) = p is MarginLayoutParams
}
