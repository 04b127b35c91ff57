/*
 * Shows a list of flash-sale time slots, each with a status label (ended, selling or upcoming) and
 * matching colours and background. Slot strings in HH:mm come from model.time. model.next decides
 * whether status is judged against the current clock or against a given slot. Status is worked out
 * again each time a row is bound, and a click passes the row position and its status text to the
 * listener.
 */
package unnamed

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.dorrilor.homefurnishing.R
import com.dorrilor.homefurnishing.bean.SecKillTimeBean

class SecKillTimeAdapter(private val context: Context, private val model: SecKillTimeBean.SecKillTimeModel) : RecyclerView.Adapter<SecKillTimeAdapter.TimeViewHolder>() {
    /**
     * Holds the slot text view (tv1) and the status view (tv2) of item_seckilltime.
     */
    class TimeViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val timeView: TextView = itemView.findViewById(R.id.tv1)
        val statusView: TextView = itemView.findViewById(R.id.tv2)
    }

    /**
     * Must be set before rows are bound, since rows bound earlier get no click handler.
     */
    private var itemClickListener: OnItemClickListener? = null



    /**
     * Requires model.time to be non-null; a null list throws NullPointerException.
     */
    override fun getItemCount(): Int {
        return model.time!!.size
    }

    fun setOnItemClickListener(itemClickListener: OnItemClickListener) {
        this.itemClickListener = itemClickListener
    }

    override fun onBindViewHolder(holder: TimeViewHolder, position: Int) {
        holder.timeView.text = model.time!![position]
        // A next of "0" means status is judged by the current clock; any other value is read as an
        // HH:mm slot.
        if (model.next == "0") {
            val now = DateUtil.formatMillis(System.currentTimeMillis(), "HH:mm")
            // Times compare as HHmm integers, so 14:30 becomes 1430. With now 14:30, slot 12:00
            // gives 230, which is 200 or over, so it shows ended. A non-numeric time throws
            // NumberFormatException.
            if ((now.replace(":", "").toInt()) - (model.time!![position].replace(":", "").toInt()) >= 200) {
                holder.timeView.setTextColor(context.resources.getColor(R.color.black33))
                holder.statusView.text = "已结束"
                holder.statusView.setTextColor(context.resources.getColor(R.color.black99))
                holder.statusView.background = context.resources.getDrawable(R.color.transparent)
            } else if ((now.replace(":", "").toInt()) - (model.time!![position].replace(":", "").toInt()) < 200 && (now.replace(":", "").toInt()) - (model.time!![position].replace(":", "").toInt()) >= 0) {
                holder.timeView.setTextColor(context.resources.getColor(R.color.red))
                holder.statusView.text = "抢购中"
                holder.statusView.setTextColor(context.resources.getColor(com.just.agentweb.R.color.white))
                holder.statusView.background = context.resources.getDrawable(R.drawable.shape_red_bac10)
            } else if ((now.replace(":", "").toInt()) < (model.time!![position].replace(":", "").toInt())) {
                holder.timeView.setTextColor(context.resources.getColor(R.color.black33))
                holder.statusView.text = "即将开始"
                holder.statusView.setTextColor(context.resources.getColor(R.color.black99))
                holder.statusView.background = context.resources.getDrawable(R.color.transparent)
            }
        } else {
            // The selling slot is taken to be next minus 200. With next 16:00 that is 1400, so
            // 12:00 shows ended, 14:00 shows selling and 18:00 shows upcoming.
            if ((model.time!![position].replace(":", "").toInt()) < (model.next!!.replace(":", "").toInt()) - 200) {
                holder.timeView.setTextColor(context.resources.getColor(R.color.black33))
                holder.statusView.text = "已结束"
                holder.statusView.setTextColor(context.resources.getColor(R.color.black99))
                holder.statusView.background = context.resources.getDrawable(R.color.transparent)
            } else if ((model.time!![position].replace(":", "").toInt()) == (model.next!!.replace(":", "").toInt()) - 200) {
                holder.timeView.setTextColor(context.resources.getColor(R.color.red))
                holder.statusView.text = "抢购中"
                holder.statusView.setTextColor(context.resources.getColor(com.just.agentweb.R.color.white))
                holder.statusView.background = context.resources.getDrawable(R.drawable.shape_red_bac10)
            } else {
                holder.timeView.setTextColor(context.resources.getColor(R.color.black33))
                holder.statusView.text = "即将开始"
                holder.statusView.setTextColor(context.resources.getColor(R.color.black99))
                holder.statusView.background = context.resources.getDrawable(R.color.transparent)
            }
        }

        if (itemClickListener != null) {
            holder.itemView.setOnClickListener {
                // Position is captured at bind time, and the tag is whichever of the three labels
                // the row currently shows.
                this.itemClickListener!!.onItemClick(position, holder.statusView.text.toString())
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): TimeViewHolder {
        val inflater = LayoutInflater.from(context)
        return TimeViewHolder(inflater.inflate(R.layout.item_seckilltime, parent, false))
    }

    interface OnItemClickListener{
        fun onItemClick(postion:Int,tag:String)
    }
}
