/*
 * Shows goods in a RecyclerView, one row per item with a Glide-loaded image, the name, the tedian
 * text and the price after a yuan sign. setItems either replaces the backing list or appends to it
 * for paging. It does not notify the RecyclerView, so the caller must trigger the refresh
 * afterwards. A listener set through setOnItemClickListener receives the row position and its
 * item, but only rows bound after it was set get a click handler.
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
import com.dorrilor.homefurnishing.bean.GroupGoodsBean.HomeCommoditiesModel

class GroupGoodsAdapter(private val mContext: Context, type: Int) : RecyclerView.Adapter<GroupGoodsAdapter.GroupGoodsViewHolder>() {

    private var items = ArrayList<HomeCommoditiesModel>()
    private var itemClickListener: GroupGoodsOnItemClickListener? = null

    override fun getItemCount(): Int {
        return items.size
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): GroupGoodsViewHolder {
        val inflate = LayoutInflater.from(mContext).inflate(R.layout.item_group_goods, parent, false)
        return GroupGoodsViewHolder(inflate)
    }

    override fun onBindViewHolder(holder: GroupGoodsViewHolder, position: Int) {

        Glide.with(mContext)
                .load(items[position].img)
                .placeholder(R.mipmap.iv_commodity_empty)
                .into(holder.image)

        holder.name.text = items[position].name
        holder.features.text = items[position].tedian
        // For a price of 99 this shows ¥99.
        holder.price.text = "¥".plus(items[position].price)

        // The handler is attached only when a listener exists, and the lambda still reads the
        // listener again at click time.
        if (null != itemClickListener) {
            holder.itemView.setOnClickListener {
                itemClickListener?.onItemClick(position, items[position])
            }
        }
    }

    /**
     * When isLoadMore is false, the passed list itself becomes the backing list, so later changes
     * the caller makes to it show up here. When it is true, the list's elements are copied onto
     * the end.
     */
    fun setItems(items: ArrayList<HomeCommoditiesModel>, isLoadMore: Boolean) {
        if (isLoadMore) {
            this.items.addAll(items)
        } else {
            this.items = items
        }
    }

    fun setOnItemClickListener(itemClickListener: GroupGoodsOnItemClickListener) {
        this.itemClickListener = itemClickListener
    }

    class GroupGoodsViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val imageView: ImageView = itemView.findViewById(R.id.iv)
        private val nameView: TextView = itemView.findViewById(R.id.name)
        private val priceView: TextView = itemView.findViewById(R.id.money)
        private val featuresView: TextView = itemView.findViewById(R.id.features)
        val image get() = imageView
        val name get() = nameView
        val price get() = priceView
        val features get() = featuresView
    }


    interface GroupGoodsOnItemClickListener {
        fun onItemClick(position: Int, item: HomeCommoditiesModel)
    }

}
