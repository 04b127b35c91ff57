/*
 * Backs the goods grid. setGoods fills or extends the list, and onBindViewHolder draws each
 * MillionSubsidiesEntry with a Glide image, its name, TeDian and a prefixed price. A tap goes to
 * onGoodsClick of the listener set with setOnItemClickListener. setGoods does not notify the
 * RecyclerView, so the caller must call a notify method afterwards.
 */
package unnamed

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.dorrilor.homefurnishing.R
import com.dorrilor.homefurnishing.bean.MillionSubsidiesBean.MillionSubsidiesEntry

/** Goods grid of the million-subsidies screen and of the lucky goods after payment. */
class MillionSubsidiesAdapter(private val context: Context) : RecyclerView.Adapter<MillionSubsidiesAdapter.ViewHolder>() {
    private var goods = ArrayList<MillionSubsidiesEntry>()
    private var listener: OnItemClickListener? = null

    /** append adds the page to the goods; otherwise the list replaces them. */
    fun setGoods(list: ArrayList<MillionSubsidiesEntry>, append: Boolean) {
        // Replacing keeps the caller's list object itself, so a later append grows that same list.
        // Appending copies the elements onto the end of the current goods.
        if (append) goods.addAll(list) else goods = list
    }

    fun setOnItemClickListener(listener: OnItemClickListener) {
        this.listener = listener
    }

    override fun getItemCount() = goods.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
            ViewHolder(LayoutInflater.from(context).inflate(R.layout.item_million_subsidies, parent, false))

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val item = goods[position]
        Glide.with(context).load(item.img).placeholder(R.mipmap.iv_commodity_empty).into(holder.image)
        holder.name.text = item.name
        holder.features.text = item.TeDian
        // The price gets a yuan sign in front, so a price of "120" shows "¥120".
        holder.price.text = "¥" + item.price
        // The listener is read at tap time, so it may be set after binding. With none set, a tap
        // does nothing.
        holder.itemView.setOnClickListener { listener?.onGoodsClick(position, item) }
    }

    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val image: ImageView = itemView.findViewById(R.id.iv)
        val name: TextView = itemView.findViewById(R.id.name)
        val features: TextView = itemView.findViewById(R.id.features)
        val price: TextView = itemView.findViewById(R.id.money)
    }

    interface OnItemClickListener {
        fun onGoodsClick(pos: Int, model: MillionSubsidiesEntry)
    }
}
