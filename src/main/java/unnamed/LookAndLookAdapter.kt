/*
 * Binds a list of look-and-look models into recycled commodity rows that show an image loaded by
 * Glide, a name, up to two feature tags taken from the info text, a price and an address. Clicks
 * reach a caller-supplied listener, which must be set before rows are bound.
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
import com.dorrilor.homefurnishing.bean.LookAndLookBean

class LookAndLookAdapter(private val context: Context, private val items: ArrayList<LookAndLookBean.LookAndLookModel>): RecyclerView. Adapter<LookAndLookAdapter.CommodityViewHolder>() {

    /**
     * Stays null until setOnItemClickListener is called, and is read on each bind.
     */
    private var itemClickListener: OnItemClickListener? = null

    override fun getItemCount(): Int {
        return items.size
    }

    fun setOnItemClickListener(itemClickListener: OnItemClickListener) {
        this.itemClickListener = itemClickListener
    }

    override fun onBindViewHolder(holder: CommodityViewHolder, position: Int) {
        Glide.with(context)
            .load(items[position].img)
            .placeholder(R.mipmap.iv_commodity_empty)
            .into(holder.image)
        holder.name.text = items[position].name

        // Splits on both the ASCII comma and the full-width comma, so "a,b，c" gives ["a","b","c"]:
        // features1 shows "a", features2 shows "b" and "c" is dropped. An info of "" gives one
        // empty element, so the first branch shows an empty features1.
        if (items[position].info.split(",","，").size==1){
            // Both visibilities are set in each branch because recycled rows keep whatever state
            // the previous item left.
            holder.features1.visibility = View.VISIBLE
            holder.features2.visibility = View.GONE
            holder.features1.text = items[position].info.split(",","，")[0]
        }else if (items[position].info.split(",","，").size>=2){
            holder.features1.visibility = View.VISIBLE
            holder.features2.visibility = View.VISIBLE
            holder.features1.text = items[position].info.split(",","，")[0]
            holder.features2.text = items[position].info.split(",","，")[1]
        }else {
            holder.features1.visibility = View.VISIBLE
            holder.features2.visibility = View.GONE
            holder.features1.text = items[position].info
        }

        holder.price.text = items[position].price
        holder.city.text = items[position].address

        // Click handlers are attached only when a listener exists at bind time.
        if (itemClickListener != null) {
            holder.itemView.setOnClickListener {
                itemClickListener!!.onItemClick(position, items[position])
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CommodityViewHolder {
        // attachToRoot is false because RecyclerView attaches the row itself.
        return CommodityViewHolder(LayoutInflater.from(context).inflate(R.layout.item_commodities, parent, false))
    }

    /**
     * Looks up each child view once per inflated row, so rebinding does not repeat findViewById.
     */
    class CommodityViewHolder(itemView:View): RecyclerView.ViewHolder(itemView) {
        val image: ImageView = itemView.findViewById(R.id.iv)
        val name: TextView = itemView.findViewById(R.id.name)
        val features1: TextView = itemView.findViewById(R.id.features1)
        val features2: TextView = itemView.findViewById(R.id.features2)
        val price: TextView = itemView.findViewById(R.id.money)
        val city: TextView = itemView.findViewById(R.id.city)
    }

    interface OnItemClickListener {
        fun onItemClick(position: Int, model: LookAndLookBean.LookAndLookModel)
    }
}
