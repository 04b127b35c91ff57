/*
 * Shows payment records in a RecyclerView, one item_business row per record. Callers fill the list
 * through addItems and register an OnItemClickListener. onCreateViewHolder inflates a row,
 * ViewHolder looks its views up once, and onBindViewHolder copies one record's fields into them,
 * loads both images with Glide and sends row clicks to the listener. The items list and listener
 * field are read by both binding and click handling.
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
import com.dorrilor.homefurnishing.bean.PartnerDetailBean

class PayMsgAdapter(private val context: Context) : RecyclerView.Adapter<PayMsgAdapter.ViewHolder>() {
    /**
     * getItemCount and onBindViewHolder read this list, so they always reflect whichever list
     * addItems last stored or extended.
     */
    private var items: ArrayList<PartnerDetailBean.PayMsgBean> = arrayListOf<PartnerDetailBean.PayMsgBean>()
    private var itemClickListener: OnItemClickListener? = null



    /**
     * Same effect as setItemClickListener, but this one takes only a non-null listener.
     */
    fun setOnItemClickListener( itemClickListener: OnItemClickListener) {
        this.itemClickListener = itemClickListener
    }

    /**
     * With append the records are copied onto the end of the current list; otherwise the caller's
     * list object itself is kept, so later changes the caller makes to it show up here.
     */
    fun addItems(arrayList: ArrayList<PartnerDetailBean.PayMsgBean>, append: Boolean) {
        if (append)
            items.addAll(arrayList)
        else
            items = arrayList
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(context).inflate(R.layout.item_business, parent, false)
        return ViewHolder(view)
    }

    fun getItemClickListener(): OnItemClickListener? {
        return itemClickListener
    }

    /**
     * Passing null clears the listener, after which row clicks do nothing.
     */
    fun setItemClickListener(itemClickListener: OnItemClickListener?) {
        this.itemClickListener = itemClickListener
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        // shop image gets an extra transformation, both images use the default head drawable
        Glide.with(context).load(items[position].shopImg).apply(RequestOptions.bitmapTransform(CircleCrop())).placeholder(R.drawable.ic_head_default).into(holder.companyIcon)
        Glide.with(context).load(items[position].goodsImg).placeholder(R.drawable.ic_head_default).into(holder.goodsIcon)
        holder.companyName.text = items[position].name
        holder.goodsIntro.text = items[position].goodsName
        holder.goodsNumber.text = items[position].size
        holder.goodsTime.text = items[position].paytime
        holder.nickname.text = items[position].nickname
        // The currency sign is prepended to whatever price holds, so a price of 12.5 shows as
        // ￥12.5.
        holder.goodsPrice.text = "￥" + items[position].price
        holder.itemView.setOnClickListener {
            // The listener is read when the click happens, so a listener set after binding still
            // gets the click.
            itemClickListener?.onItemClick(position, items[position])
        }
    }


    override fun getItemCount(): Int {
        return items.size
    }

    /**
     * Each lookup assumes item_business has that id with that widget type; a missing id or another
     * type makes the cast throw when the row is created.
     */
    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val companyIcon = itemView.findViewById<View>(R.id.company_icon) as ImageView
        val companyName = itemView.findViewById<View>(R.id.company_name) as TextView
        val goodsIcon = itemView.findViewById<View>(R.id.goods_icon) as ImageView
        val goodsIntro = itemView.findViewById<View>(R.id.goods_intro) as TextView
        val goodsNumber = itemView.findViewById<View>(R.id.goods_number) as TextView
        val goodsTime = itemView.findViewById<View>(R.id.goods_time) as TextView
        val goodsPrice = itemView.findViewById<View>(R.id.goods_price) as TextView
        init {
            // the status view is looked up and cast but not kept
            itemView.findViewById<View>(R.id.status) as TextView
        }
        val nickname = itemView.findViewById<View>(R.id.nickname) as TextView

    }

    interface OnItemClickListener {
        fun onItemClick(position: Int, bean: PartnerDetailBean.PayMsgBean)
    }
}
