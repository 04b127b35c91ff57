/*
 * Shows partners in a RecyclerView, one row each, with the partner's image cropped to a circle (a
 * default head shows until it loads) and their name beside it. The caller fills or extends the
 * rows through setData and registers at most one click listener.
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
import com.bumptech.glide.request.RequestOptions
import com.dorrilor.homefurnishing.R
import com.dorrilor.homefurnishing.bean.PartnerDetailBean.PeopleList

/** The partners list: avatar and name; a tap hands the partner to the listener. */
class PartnerAdapter(private val context: Context) : RecyclerView.Adapter<PartnerAdapter.ViewHolder>() {
    private var people = ArrayList<PeopleList>()
    private var listener: OnPartnerItemClickListener? = null

    /** append adds the page to the rows; otherwise the list replaces them. */
    fun setData(list: ArrayList<PeopleList>, append: Boolean) {
        // On replace the adapter keeps the caller's list object itself, so a later append adds its
        // page into that same list.
        if (append) people.addAll(list) else people = list
    }

    fun setOnItemClickListener(listener: OnPartnerItemClickListener) {
        this.listener = listener
    }

    override fun getItemCount() = people.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
            ViewHolder(LayoutInflater.from(context).inflate(R.layout.item_partner, parent, false))

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val item = people[position]
        Glide.with(context).load(item.img).placeholder(R.mipmap.iv_default_head)
                .apply(RequestOptions.circleCropTransform()).into(holder.image)
        holder.name.text = item.name
        // The position passed is the one at bind time, and with no listener registered a tap does
        // nothing.
        holder.itemView.setOnClickListener { listener?.onItemClick(position, item) }
    }

    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val image: ImageView = itemView.findViewById(R.id.iv)
        val name: TextView = itemView.findViewById(R.id.name)
    }

    interface OnPartnerItemClickListener {
        fun onItemClick(position: Int, model: PeopleList)
    }
}
