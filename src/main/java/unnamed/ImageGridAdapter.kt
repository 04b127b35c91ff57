/*
 * Shows each URL of a fixed list as one ImageView cell loaded through Glide. A tap reports the
 * cell's index to the listener.
 */
package unnamed

import android.content.Context
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.dorrilor.homefurnishing.R

/** A grid of picture URLs; a tap hands the picture's index to the listener. */
class ImageGridAdapter(private val context: Context, private val images: List<String>) : RecyclerView.Adapter<ImageGridAdapter.ViewHolder>() {
    private var listener: OnItemClickListener? = null

    fun setOnItemClickListener(listener: OnItemClickListener) {
        this.listener = listener
    }

    override fun getItemCount() = images.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
            ViewHolder(LayoutInflater.from(context).inflate(R.layout.item_image_grid, parent, false) as ImageView)

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        Glide.with(context).load(images[position]).placeholder(R.mipmap.iv_logo).into(holder.image)
        // The listener is looked up at tap time, so it may be set after binding. With none set,
        // taps are ignored.
        holder.image.setOnClickListener { listener?.onItemClick(position) }
    }

    /**
     * The ImageView is both the holder's item view and its only view reference.
     */
    class ViewHolder(val image: ImageView) : RecyclerView.ViewHolder(image)

    interface OnItemClickListener {
        fun onItemClick(position: Int)
    }
}
