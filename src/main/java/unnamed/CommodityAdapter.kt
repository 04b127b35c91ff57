/*
 * Shows commodity models as item_commodities rows in a RecyclerView. updateList either appends a
 * page or swaps in a new list. Each bind loads the rounded image with Glide and fills the name,
 * feature, price and city views, and a registered ItemClickListener receives the tapped position
 * and model. updateList does not notify the adapter, so callers must call a notify method after
 * it.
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
import com.bumptech.glide.load.resource.bitmap.RoundedCorners
import com.bumptech.glide.request.RequestOptions
import com.dorrilor.homefurnishing.R
import com.dorrilor.homefurnishing.bean.HomeCommoditiesBean

class CommodityAdapter(private val context: Context) : RecyclerView.Adapter<CommodityAdapter.CommodityViewHolder>() {
    /**
     * After a replace, this field holds the caller's own list object, so later appends also grow
     * that same object.
     */
    private var list: ArrayList<HomeCommoditiesBean.HomeCommoditiesModel> = ArrayList()

    override fun getItemCount() = list.size

    /**
     * With isLoadingMore true the page is added after the current rows, e.g. 10 rows plus a page
     * of 10 gives 20. With false the given list becomes the rows.
     */
    fun updateList(list: ArrayList<HomeCommoditiesBean.HomeCommoditiesModel>, isLoadingMore: Boolean) {
        if (isLoadingMore) {
            this.list.addAll(list)
        } else {
            this.list = list
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CommodityViewHolder {
        val view = LayoutInflater.from(context).inflate(R.layout.item_commodities, parent, false)
        return CommodityViewHolder(view)
    }

    /**
     * Every view in the holder is set on each bind, because recycled holders still carry the
     * values and visibility of an earlier row.
     */
    override fun onBindViewHolder(holder: CommodityViewHolder, position: Int) {
        //加载图片
        Glide.with(context).load(list[position].img).placeholder(R.mipmap.iv_commodity_empty)
                .apply(RequestOptions.bitmapTransform(RoundedCorners(DensityUtils.dpToPx(context, 4)))).into(holder.imageView)
        //商品名称
        holder.nameView.text = list[position].name
        //商品特点
        //当商品特点一条的时候隐藏第二条
        if (list[position].TeDian.split(",", "，").size == 1) {
            // TeDian is split on both the ASCII and the full-width comma. A single piece fills the
            // first feature view and hides the second.
            holder.features1View.visibility = View.VISIBLE
            holder.features2View.visibility = View.GONE

            holder.features1View.text = list[position].TeDian.split(",", "，")[0]
        }
        //当商品特点两条的时候
        else if (list[position].TeDian.split(",", "，").size >= 2) {
            // Two or more pieces show only the first two. For example, "a,b，c" gives [a, b, c],
            // and c is not shown.
            holder.features1View.visibility = View.VISIBLE
            holder.features2View.visibility = View.VISIBLE
            holder.features1View.text = list[position].TeDian.split(",", "，")[0]
            holder.features2View.text = list[position].TeDian.split(",", "，")[1]
        }
        //其他情况显示完整的商品特点，隐藏第二条
        else {
            holder.features1View.visibility = View.VISIBLE
            holder.features2View.visibility = View.GONE
            holder.features1View.text = list[position].TeDian
        }
        //商品价格
        holder.priceView.text = list[position].price
        //城市
        holder.cityView.text = list[position].city

        //点击事件
        if (itemClickListener != null) {
            // The position captured at this bind is used to look up the model when the row is
            // tapped.
            holder.itemView.setOnClickListener { itemClickListener!!.onItemClick(position, list[position]) }
        }
    }

    /**
     * This is null until setOnItemClickListener runs. Rows bound before then get no click handler
     * until they are bound again.
     */
    private var itemClickListener: ItemClickListener? = null

    fun setOnItemClickListener(itemClickListener: ItemClickListener) {
        this.itemClickListener = itemClickListener
    }

    /**
     * 自定义ViewHolder
     */
    class CommodityViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        /**
         * Each view is looked up once per holder and reused on every bind. Each id must exist in
         * item_commodities.
         */
        val imageView: ImageView = itemView.findViewById(R.id.iv)
        val nameView: TextView = itemView.findViewById(R.id.name)
        val features1View: TextView = itemView.findViewById(R.id.features1)
        val features2View: TextView = itemView.findViewById(R.id.features2)
        val priceView: TextView = itemView.findViewById(R.id.money)
        val cityView: TextView = itemView.findViewById(R.id.city)
    }

    /**
     * item 点击事件的接口，让调用者去实现
     */
    interface ItemClickListener {
        /**
         * Receives the bind-time position and the model at that index.
         */
        fun onItemClick(position: Int, model: HomeCommoditiesBean.HomeCommoditiesModel)
    }

}
