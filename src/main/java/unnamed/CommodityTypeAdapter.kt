/*
 * Turns a list of CommodityTypeModel items into RecyclerView rows, each inflated from
 * item_commodity_type with a logo image and detail text. A logo value of "more" shows a bundled
 * icon. Any other logo is loaded by Glide over a placeholder, and is cropped to a circle only when
 * circle equals "yes". The click listener is attached while a row binds, so it must be set before
 * rows bind for them to respond.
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
import com.bumptech.glide.load.resource.bitmap.CircleCrop
import com.bumptech.glide.request.RequestOptions
import com.dorrilor.homefurnishing.R
import com.dorrilor.homefurnishing.bean.CommodityTypeBean.CommodityTypeModel

/**
 *
 *  <p>
 *  @description: 商品分类
 *  </p>
 */
class CommodityTypeAdapter(
    private val context: Context,
    private val list: ArrayList<CommodityTypeModel>,
    private val circle: String
) :
    RecyclerView.Adapter<CommodityTypeAdapter.CommodityViewHolder>() {
    /**
     * Stays null until setOnItemClickListener is called, and is read on every bind.
     */
    private var itemClickListener: OnItemClickListener? = null

    interface OnItemClickListener {
        fun onItemClick(position: Int, commodityTypeModel: CommodityTypeModel)
    }

    fun setOnItemClickListener(itemClickListener: OnItemClickListener) {
        this.itemClickListener = itemClickListener
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CommodityViewHolder {
        return CommodityViewHolder(
            LayoutInflater.from(
                context
            ).inflate(R.layout.item_commodity_type, parent, false)
        )
    }

    override fun onBindViewHolder(holder: CommodityViewHolder, position: Int) {
        // The literal "more" marks an entry that uses the local more icon instead of loading an
        // image.
        if (list[position].logo == "more") {
            holder.icon.setImageResource(R.mipmap.iv_more)
        } else {
            if (circle == "yes") {
                Glide.with(context)
                    .load(list[position].logo)
                    .placeholder(R.color.line)
                    .apply(RequestOptions.bitmapTransform(CircleCrop()))
                    .into(holder.icon)
            } else {
                Glide.with(context)
                    .load(list[position].logo)
                    .placeholder(R.color.line)
                    .into(holder.icon)
            }
        }

        holder.detailText.text =list[position].detail
        if (itemClickListener != null) {
            // The handler captures the position from bind time and reports it with that list
            // entry.
            holder.itemView.setOnClickListener { itemClickListener!!.onItemClick(position, list[position]) }
        }
    }

    /**
     * The row count follows the list size, so changes to the list must be reported to the adapter.
     */
    override fun getItemCount(): Int {
        return list.size
    }

    class CommodityViewHolder constructor(itemView: View) :
        RecyclerView.ViewHolder(itemView) {
        val icon: ImageView = itemView.findViewById(R.id.iv)
        val detailText: TextView = itemView.findViewById(R.id.tv)
    }
}
