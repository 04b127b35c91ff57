/*
 * Shows withdrawal records in a RecyclerView, one item_withdraw row per record, filling four text
 * views. Callers load or extend the records through updateItems and may set a listener that gets
 * the row position and record when a row is tapped. updateItems does not notify the RecyclerView,
 * so callers must call a notify method afterwards.
 */
package unnamed

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.dorrilor.homefurnishing.R
import com.dorrilor.homefurnishing.bean.WithdrawListBean

class WithdrawAdapter(val context: Context):RecyclerView.Adapter<WithdrawAdapter.WithdrawViewHolder>(){
    interface OnItemClickListener{
        fun onItemClick(position: Int, model: WithdrawListBean.WithdrawListModel)
    }
    private var itemClickListener:OnItemClickListener?=null
    /**
     * After a replace, this is the caller's own list object, so later changes the caller makes to
     * that list also change what is shown.
     */
    private var items = ArrayList<WithdrawListBean.WithdrawListModel>()
    /**
     * Returns the click listener. Row clicks call it, so a listener set after
     * binding still receives clicks.
     */
    fun getItemClickListener():OnItemClickListener?{
        return this.itemClickListener
    }
    override fun getItemCount(): Int {
        return items.size
    }
    /**
     * Passing null clears the listener. setOnItemClickListener does the same but takes only a
     * non-null listener.
     */
    fun setItemClickListener(itemClickListener: OnItemClickListener?){
        this.itemClickListener = itemClickListener
    }
    fun setOnItemClickListener(itemClickListener: OnItemClickListener){
        this.itemClickListener = itemClickListener
    }
    /**
     * With add true, the new records go after the current ones. Otherwise the given list replaces
     * the current one.
     */
    fun updateItems(items:ArrayList<WithdrawListBean.WithdrawListModel>, add:Boolean) {
        if (add) {
            this.items.addAll(items)
        } else {
            this.items = items
        }
    }
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): WithdrawViewHolder {
        val itemView = LayoutInflater.from(context).inflate(R.layout.item_withdraw, parent, false)
        return WithdrawViewHolder(itemView)
    }

    override fun onBindViewHolder(holder: WithdrawViewHolder, position: Int) {
        // The record's value goes to the title view, and its type goes to the status view.
        holder.getTitle()?.text = items[position]?.value
        holder.getTime()?.text = items[position]?.time
        holder.getPrice()?.text = items[position]?.price
        holder.getStatus()?.text = items[position]?.type
        holder.itemView.setOnClickListener{
            // The position passed is the one from the time this row was bound.
            getItemClickListener()?.onItemClick(position, items[position]!!)
        }
    }
    class WithdrawViewHolder: RecyclerView.ViewHolder {
        private val title:TextView
        private val time:TextView
        private val price:TextView
        private val status:TextView

        /**
         * Looks up the four text views once, so every later bind reuses them.
         */
        constructor(itemView: View) : super(itemView){
            this.title = itemView.findViewById(R.id.withdraw_title)
            this.time = itemView.findViewById(R.id.withdraw_time)
            this.price = itemView.findViewById(R.id.price)
            this.status = itemView.findViewById(R.id.withdraw_status)
        }
        fun getTitle():TextView?{
            return this.title
        }
        fun getTime():TextView?{
            return this.time
        }
        fun getPrice():TextView?{
            return this.price
        }
        fun getStatus():TextView?{
            return this.status
        }
    }
}
