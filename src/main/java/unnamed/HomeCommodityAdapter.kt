/*
 * Binds a list of commodity records to single-row item views in a RecyclerView. The adapter holds
 * the list, and updateCommodities either extends it or replaces it. Each bind reads the record at
 * its position to load the image with Glide, fill in the name, price and city, show one or two
 * features parsed from a comma-separated field, and attach the click listener. A row gets a click
 * handler only if the listener is set before that row is bound.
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

class HomeCommodityAdapter(private val context: Context) :
    RecyclerView.Adapter<HomeCommodityAdapter.CommodityViewHolder>() {

    private var itemClickListener: OnItemClickListener? = null
    /**
     * Backing list read by getItemCount and onBindViewHolder; starts empty.
     */
    private var commodities = arrayListOf<HomeCommoditiesBean.HomeCommoditiesModel>()

    fun setOnItemClickListener(itemClickListener: OnItemClickListener) {
        this.itemClickListener = itemClickListener
    }

    fun updateCommodities(
        newCommodities: ArrayList<HomeCommoditiesBean.HomeCommoditiesModel>,
        append: Boolean
    ) {
        if (append) {
            commodities.addAll(newCommodities)
        } else {
            // Replacement keeps a reference to the caller's list rather than copying it, so later
            // changes the caller makes to that list show up here.
            commodities = newCommodities
        }
    }

    override fun getItemCount() = commodities.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CommodityViewHolder {
        val view: View =
            LayoutInflater.from(context).inflate(R.layout.item_single_row, parent, false)
        return CommodityViewHolder(view)
    }

    override fun onBindViewHolder(holder: CommodityViewHolder, position: Int) {
        // Shows the placeholder until the image arrives and rounds the image's corners with a 4 dp
        // radius converted to pixels.
        Glide.with(context).load(commodities[position].img).placeholder(R.mipmap.iv_commodity_empty)
            .apply(RequestOptions.bitmapTransform(RoundedCorners(DensityUtils.dpToPx(context, 4)))).into(holder.imageView)
        holder.nameView.text = commodities[position].name
        holder.priceView.text = commodities[position].price

        // Splits on both the ASCII and the full-width comma; for example "a,b，c" gives three
        // parts, of which only the first two are shown. An empty field yields one empty part, so
        // the first label shows blank.
        val features = commodities[position].TeDian.split(",", "，")
        when {
            features.size == 1 -> {
                holder.features1View.visibility = View.VISIBLE
                holder.features2View.visibility = View.GONE
                holder.features1View.text = features[0]
            }
            features.size >= 2 -> {
                holder.features1View.visibility = View.VISIBLE
                holder.features2View.visibility = View.VISIBLE
                holder.features1View.text = features[0]
                holder.features2View.text = features[1]
            }
            else -> {
                holder.features1View.visibility = View.VISIBLE
                holder.features2View.visibility = View.GONE
                holder.features1View.text = commodities[position].TeDian
            }
        }

        holder.cityView.text = commodities[position].city

        if(itemClickListener != null){
            // The lambda captures the position from this bind and reads the record at that index
            // when the row is clicked.
            holder.itemView.setOnClickListener {
                itemClickListener!!.onItemClick(position, commodities[position])
            }
        }
    }

    class CommodityViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val imageView: ImageView = itemView.findViewById(R.id.iv)
        val nameView: TextView = itemView.findViewById(R.id.name)
        val features1View: TextView = itemView.findViewById(R.id.features1)
        val features2View: TextView = itemView.findViewById(R.id.features2)
        val priceView: TextView = itemView.findViewById(R.id.money)
        val cityView: TextView = itemView.findViewById(R.id.city)

    }

    interface OnItemClickListener {
        fun onItemClick(position: Int, model: HomeCommoditiesBean.HomeCommoditiesModel)
    }

}
