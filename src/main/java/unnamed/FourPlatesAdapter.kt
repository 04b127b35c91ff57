/*
 * Backs a RecyclerView of goods rows. setData fills or extends the list, and onBindViewHolder
 * draws each row from one HomeCommoditiesModel: a Glide image, the name, TeDian and a prefixed
 * price. A row tap goes to the listener set with setOnItemClickListener. setData does not notify
 * the RecyclerView, so the caller must call a notify method after it for the rows to change.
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
import com.dorrilor.homefurnishing.bean.HomeCommoditiesBean.HomeCommoditiesModel

/** Goods rows of the four plates (sec-kill, specials, new products, find goods); type is not read, as in GroupGoodsAdapter. */
class FourPlatesAdapter(private val context: Context, type: Int) : RecyclerView.Adapter<FourPlatesAdapter.ViewHolder>() {
    private var items = ArrayList<HomeCommoditiesModel>()
    private var listener: OnItemClickListener? = null

    /** append adds the page to the rows; otherwise the list replaces them. */
    fun setData(list: ArrayList<HomeCommoditiesModel>, append: Boolean) {
        // Replacing keeps the caller's list object itself, so a later append grows that same list.
        // Appending copies the page's elements onto the end of the current list.
        if (append) items.addAll(list) else items = list
    }

    fun setOnItemClickListener(listener: OnItemClickListener) {
        this.listener = listener
    }

    override fun getItemCount() = items.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
            ViewHolder(LayoutInflater.from(context).inflate(R.layout.item_four_plates, parent, false))

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val item = items[position]
        Glide.with(context).load(item.img).placeholder(R.mipmap.iv_commodity_empty).into(holder.image)
        holder.name.text = item.name
        holder.features.text = item.TeDian
        // The price is shown after a yuan sign, so a price of "99" reads "¥99".
        holder.price.text = "¥" + item.price
        // The listener is read when the tap happens, not when the row is bound. A listener set
        // after binding still gets taps, and with none set a tap does nothing.
        holder.itemView.setOnClickListener { listener?.onItemClick(position, item) }
    }

    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val image: ImageView = itemView.findViewById(R.id.iv)
        val name: TextView = itemView.findViewById(R.id.name)
        val features: TextView = itemView.findViewById(R.id.features)
        val price: TextView = itemView.findViewById(R.id.money)
    }

    interface OnItemClickListener {
        fun onItemClick(position: Int, model: HomeCommoditiesModel)
    }
}
