/*
 * Shows a list of groups in a RecyclerView, one row per group, with up to four circle-cropped
 * member avatars loaded through Glide and a join button. Callers supply data through updateGroups,
 * which never calls a notify method, so the caller must trigger the refresh. Each join click
 * passes the row position and its group to the listener set through setOnItemClickListener. Each
 * holder puts a badge on its first avatar when it is created.
 */
package unnamed

import android.content.Context
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.bitmap.CircleCrop
import com.bumptech.glide.request.RequestOptions
import com.dorrilor.homefurnishing.MyApplication
import com.dorrilor.homefurnishing.R
import com.dorrilor.homefurnishing.bean.GroupDataBean

import q.rorbin.badgeview.QBadgeView

class GroupListAdapter(val context: Context) : RecyclerView.Adapter<GroupListAdapter.GroupViewHolder>() {

    private var itemClickListener : OnItemClickListener? = null
    private var groups = ArrayList<GroupDataBean.GroupBean>()

    fun setOnItemClickListener(itemClickListener: OnItemClickListener) {
        this.itemClickListener = itemClickListener
    }

    /**
     * True appends to the current list; false adopts the caller's list object itself, so later
     * changes to it show up here.
     */
    fun updateGroups(groups: ArrayList<GroupDataBean.GroupBean>, isUpdate: Boolean) {
        if (isUpdate) {
            this.groups.addAll(groups)
        } else {
            this.groups = groups
        }
    }

    override fun getItemCount() = groups.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): GroupViewHolder {
        return GroupViewHolder(LayoutInflater.from(context).inflate(R.layout.item_groups, parent, false))
    }

    override fun onBindViewHolder(holder: GroupViewHolder, position: Int) {
        holder.run {
            // Null data throws here; data must have at most four entries, one per avatar view.
            for (i in groups[position].data?.indices!!) {
                Glide.with(context)
                    .load(groups[position].data?.get(i))
                    .apply(RequestOptions.bitmapTransform(CircleCrop()))
                    .into(avatars[i])
            }
            joinButton.setOnClickListener {
                // Position is captured when the row is bound, not read at click time.
                itemClickListener?.onItemClick(position, groups[position])
            }
        }
    }

    class GroupViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        val avatar1: ImageView = itemView.findViewById(R.id.iv1)
        val avatar2: ImageView = itemView.findViewById(R.id.iv2)
        val avatar3: ImageView = itemView.findViewById(R.id.iv3)
        val avatar4: ImageView = itemView.findViewById(R.id.iv4)

        /**
         * Index i of data goes to avatars[i], so data[0] shows in iv1, the badged view.
         */
        val avatars = arrayOf(
            avatar1,
            avatar2,
            avatar3,
            avatar4
        )

        var joinButton: TextView = itemView.findViewById(R.id.join_group)

        init {
            setupBadge()
        }

        /**
         * Runs once per holder, so the badge stays on avatar1 for every group the holder later
         * shows.
         */
        fun setupBadge() {
            QBadgeView(MyApplication.appContext).run {
                setBadgeGravity(Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL)
                bindTarget(avatar1)
                setBadgeBackgroundColor(MyApplication.appContext!!.resources.getColor(R.color.orange))
                setBadgeText("房主")
            }
        }

    }

    interface OnItemClickListener {
        fun onItemClick(position: Int, group: GroupDataBean.GroupBean)
    }

}
