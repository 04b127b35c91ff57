/*
 * Cycles through texts on the view's message queue. setResources shows the first text at once and
 * schedules next. Each run of next advances the index with wrap-around (with 3 texts, index 2 goes
 * to 0), shows that text and reschedules itself after stillTime ms. An empty list ends the loop at
 * its first run, and detaching removes the pending run.
 */
package com.dorrilor.homefurnishing.view

import android.content.Context
import android.util.AttributeSet
import android.widget.TextSwitcher
import android.widget.TextView

/**
 * The home page's news line: shows its texts one after another, each for the still time.
 */
class TextSwitchView(context: Context, attrs: AttributeSet?) : TextSwitcher(context, attrs) {
    private var texts: Array<String?> = arrayOf()
    private var index = 0
    private var stillTime = 3000L
    private val next = object : Runnable {
        override fun run() {
            if (texts.isEmpty()) return
            index = (index + 1) % texts.size
            setText(texts[index])
            postDelayed(this, stillTime)
        }
    }

    init {
        setFactory { TextView(context).apply { setSingleLine(); textSize = 13f } }
    }

    fun setResources(res: Array<String?>) {
        texts = res
        index = 0
        if (res.isNotEmpty()) setCurrentText(res[0])
        // Drops any pending run first, so that a second call does not start a second chain beside
        // the first.
        removeCallbacks(next)
        postDelayed(next, stillTime)
    }

    fun setTextStillTime(time: Long) {
        stillTime = time
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        removeCallbacks(next)
    }
}
