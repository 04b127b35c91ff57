package com.dorrilor.homefurnishing.view

import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import android.view.Gravity
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import unnamed.LotteryWheelView

/**
 * The lottery board: eight prizes round a centre button on a 3 x 3 grid. A tap on the button asks the
 * listener for a draw; setWin runs the light round the board and stops it on the prize won.
 */
class LotteryRecyclerView(context: Context, attrs: AttributeSet?) : RecyclerView(context, attrs) {
    private val ring = intArrayOf(0, 1, 2, 5, 8, 7, 6, 3)
    private var prizes: List<String> = listOf()
    private var listener: LotteryWheelView.LotteryListener? = null
    private var lit = -1
    private var running = false

    init {
        layoutManager = GridLayoutManager(context, 3)
        adapter = object : Adapter<ViewHolder>() {
            override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
                val cell = TextView(parent.context)
                cell.gravity = Gravity.CENTER
                cell.layoutParams = ViewGroup.MarginLayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 180).apply { setMargins(6, 6, 6, 6) }
                return object : ViewHolder(cell) {}
            }

            override fun onBindViewHolder(holder: ViewHolder, position: Int) {
                val cell = holder.itemView as TextView
                cell.text = if (position == 4) "抽奖" else prizes[position]
                cell.setTextColor(if (position == 4) Color.WHITE else Color.parseColor("#333333"))
                cell.setBackgroundColor(Color.parseColor(when {
                    position == 4 -> "#FD8238"
                    position == lit -> "#FFD54F"
                    else -> "#FFF3E0"
                }))
                cell.setOnClickListener { if (position == 4 && !running) listener?.onDrawItem() }
            }

            override fun getItemCount() = prizes.size
        }
    }

    fun setPrizeList(list: List<String>) {
        prizes = list
        adapter!!.notifyDataSetChanged()
    }

    fun setOnBtnClickListener(listener: LotteryWheelView.LotteryListener) {
        this.listener = listener
    }

    /**
     * Runs the light twice round the board, then on to the cell that holds the winning prize.
     */
    fun setWin(win: String) {
        val target = ring.indexOfFirst { prizes[it] == win }.coerceAtLeast(0)
        val steps = ring.size * 2 + target
        running = true
        for (step in 0..steps) {
            postDelayed({
                lit = ring[step % ring.size]
                adapter!!.notifyDataSetChanged()
                if (step == steps) {
                    running = false
                    listener?.onWinPrizeItem(win)
                }
            }, step * 80L)
        }
    }
}
