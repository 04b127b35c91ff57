/*
 * Shows records in a RecyclerView. Each row gets the goods image, name and price, the isPtIngMsg
 * status text, a line built from an HTML string resource and a row of avatar images. Avatar slots
 * are existing children of a LinearLayout in the row layout. Binding hides all of them, then shows
 * and fills one slot per avatar URL, in order. setRecords replaces or appends the backing list for
 * paging and leaves refreshing the RecyclerView to the caller.
 */
package unnamed

import android.content.Context
import android.text.Html
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.bitmap.CircleCrop
import com.bumptech.glide.request.RequestOptions
import com.dorrilor.homefurnishing.R
import com.dorrilor.homefurnishing.bean.RecordListBean.RecordListModel

class GroupRecordAdapter(private val mContext: Context) : RecyclerView.Adapter<GroupRecordAdapter.GroupRecordViewHolder>() {

    private var records = ArrayList<RecordListModel>()
    private var itemClickListener: GroupRecordOnItemClickListener? = null

    override fun getItemCount(): Int {
        return records.size
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): GroupRecordViewHolder {
        val inflate = LayoutInflater.from(mContext).inflate(R.layout.item_group_recourd, parent, false)
        return GroupRecordViewHolder(inflate)
    }

    override fun onBindViewHolder(holder: GroupRecordViewHolder, position: Int) {

        Glide.with(mContext)
                .load(records[position].goodsImg)
                .placeholder(R.mipmap.iv_commodity_empty)
                .into(holder.image)

        holder.name.text = records[position].goodsName
        holder.price.text = records[position].goodsPrice.toString()
        holder.groupStatus.text = records[position].isPtIngMsg

        // The string resource text is parsed as HTML, so markup in it styles the shown line.
        holder.groupNumber.text = Html.fromHtml(
                String
                        .format(
                                mContext.resources.getString(R.string.join_group_number)
                        )
        )

            // Rows are recycled, so every slot is hidden first. Without this, a row that showed
            // five avatars and is rebound to a record with two would keep three stale images.
            for (i in 0 until holder.imageContainerView.childCount) {
                holder.imageContainerView.getChildAt(i).visibility = View.GONE
            }
            // Avatars must be non-null and must have no more entries than the container has
            // children, because entry i is loaded into child i cast to ImageView. Each image is
            // cropped to a circle and shows a default head placeholder while loading.
            records[position].avatars!!.indices.forEach { index ->
                holder.imageContainerView.getChildAt(index).visibility = View.VISIBLE
                Glide.with(mContext)
                        .load(records[position].avatars?.get(index))
                        .apply(RequestOptions.bitmapTransform(CircleCrop()))
                        .placeholder(R.drawable.ic_head_default)
                        .into(holder.imageContainerView.getChildAt(index) as ImageView)
            }


        if (null != itemClickListener) {
            holder.itemView.setOnClickListener {
                itemClickListener?.onItemClick(position, records[position])
            }
        }

    }

    /**
     * False makes the given list the backing list by reference; true appends its elements to the
     * current list.
     */
    fun setRecords(records: ArrayList<RecordListModel>, isLoadMore: Boolean) {
        if (isLoadMore) {
            this.records.addAll(records)
        } else {
            this.records = records
        }
    }

    fun setOnItemClickListener(itemClickListener: GroupRecordOnItemClickListener) {
        this.itemClickListener = itemClickListener
    }

    class GroupRecordViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val imageView: ImageView = itemView.findViewById(R.id.iv)
        private val nameView: TextView = itemView.findViewById(R.id.name)
        private val priceView: TextView = itemView.findViewById(R.id.money)
        private val groupNumberView: TextView = itemView.findViewById(R.id.group_number)
        private val groupStatusView: TextView = itemView.findViewById(R.id.group_status)
        private val imageContainer: LinearLayout = itemView.findViewById(R.id.image_container)
        val imageContainerView get() = imageContainer
        val groupNumber get() = groupNumberView
        val image get() = imageView
        val price get() = priceView
        val name get() = nameView
        val groupStatus get() = groupStatusView
    }

    interface GroupRecordOnItemClickListener {
        fun onItemClick(position: Int, item: RecordListModel)
    }
}
