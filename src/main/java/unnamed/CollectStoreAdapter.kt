/*
 * Shows a list of saved stores, each row with a round logo, a name, info text, a button that opens
 * the store screen and an optional four-column grid of pictures. setItems fills or extends the
 * list that the outer adapter holds. onBindViewHolder reads each model's meg for the row header
 * and its img list for a nested StorePicAdapter. That nested adapter sizes each picture from the
 * screen width.
 */
package unnamed

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.bitmap.CircleCrop
import com.bumptech.glide.request.RequestOptions
import com.dorrilor.homefurnishing.R
import com.dorrilor.homefurnishing.activity.StoreAty
import com.dorrilor.homefurnishing.bean.CollectStoreListBean

class CollectStoreAdapter(private val context: Context) : RecyclerView.Adapter<CollectStoreAdapter.StoreViewHolder>() {

    /**
     * On a fresh load this becomes the caller's own list, so later appends also change that list.
     */
    private var items = ArrayList<CollectStoreListBean.CollectStoreListModel>()

    override fun getItemCount(): Int {
        return items.size
    }

    /**
     * With loadMore true the new page goes after the current rows; otherwise the given list
     * becomes the whole data set. This method does not notify the RecyclerView of the change.
     */
    fun setItems(list: ArrayList<CollectStoreListBean.CollectStoreListModel>, loadMore: Boolean) {
        if (loadMore) {
            items.addAll(list)
        } else {
            items = list
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): StoreViewHolder {
        val view = LayoutInflater.from(context).inflate(R.layout.item_manufacturerlist, parent, false)
        val viewHolder = StoreViewHolder(view)
        return viewHolder
    }

    override fun onBindViewHolder(holder: StoreViewHolder, position: Int) {
        val model = items[position]
        // Every row needs a non-null meg. The logo is cropped to a circle and shows the default
        // head image until it loads.
        Glide.with(context).load(model.meg!!.img).placeholder(R.mipmap.iv_default_head).apply(RequestOptions.bitmapTransform(CircleCrop())).into(holder.image)
        holder.name.text = model.meg!!.name
        holder.info.text = model.meg!!.info

        // The grid shows only when img has at least one entry. A null or empty list hides it, so a
        // recycled holder shows no earlier row's pictures.
        if (model.img != null && model.img!!.size > 0) {
            holder.picList.visibility = View.VISIBLE
            holder.picList.layoutManager = GridLayoutManager(context, 4)
            // Pause image loading while the picture grid scrolls
            holder.picList.addOnScrollListener(object : RecyclerView.OnScrollListener() {
                override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                    // Requests resume only when the grid stops; dragging and settling both pause
                    // them. The pause goes through Glide for the whole context, not just this
                    // grid.
                    if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                        Glide.with(this@CollectStoreAdapter.context).resumeRequests()
                    } else {
                        Glide.with(this@CollectStoreAdapter.context).pauseRequests()
                    }
                }
            })
            // A new picture adapter is made on each bind, fed with this row's img list.
            holder.picList.adapter = StorePicAdapter(context, model.img!!)
        } else {
            holder.picList.visibility = View.GONE
        }

        holder.goStore.setOnClickListener {
            // Passes the store's meg id to StoreAty under the key shopId.
            ActivityNavigator.startActivity(context, StoreAty::class.java, "shopId" to model.meg!!.id)
        }
    }

    /**
     * Looks up the row's views once per inflated layout; each id must exist in
     * item_manufacturerlist.
     */
    class StoreViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val image: ImageView = itemView.findViewById(R.id.iv)
        val name: TextView = itemView.findViewById(R.id.name)
        val goStore: TextView = itemView.findViewById(R.id.goStore)
        val info: TextView = itemView.findViewById(R.id.main)
        val picList: RecyclerView = itemView.findViewById(R.id.rv)
    }

    /**
     * Binds one image per URL in pics, with all images the same square size.
     */
    class StorePicAdapter(private val context: Context, private val pics: ArrayList<String>) : RecyclerView.Adapter<StorePicAdapter.PicViewHolder>() {

        override fun onBindViewHolder(holder: PicViewHolder, position: Int) {
            val displayMetrics = context.resources.displayMetrics
            // Four square pictures per row
            val wh = (displayMetrics.widthPixels - DensityUtils.dpToPx(context, 54)) / 4
            // On a 1080-pixel screen at density 3, 54dp is 162px, so each side is (1080-162)/4 =
            // 229px, with 30px right and 24px bottom margins.
            holder.image.layoutParams = LinearLayout.LayoutParams(wh, wh).apply { rightMargin = DensityUtils.dpToPx(context, 10);bottomMargin = DensityUtils.dpToPx(context, 8) }
            Glide.with(context).load(pics[position]).placeholder(R.mipmap.iv_logo).into(holder.image)
        }

        override fun getItemCount(): Int {
            return pics.size
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): PicViewHolder {
            // The layout is inflated with a null parent, so its root layout params are dropped;
            // the image's size comes from the params set in onBindViewHolder.
            val view = LayoutInflater.from(context).inflate(R.layout.item_collect_store_pic, null, false)
            val picViewHolder = PicViewHolder(view)
            return picViewHolder
        }

        class PicViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            val image: ImageView = itemView.findViewById(R.id.iv)
        }
    }
}
