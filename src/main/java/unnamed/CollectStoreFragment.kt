/*
 * Shows the user's favourite stores in a ListView, or an empty-state layout when there are none.
 * initView calls loadStores, which sends a GET for the stored USER_ID, parses the reply with Gson
 * and binds a new StoreListAdapter. Each row shows the store icon, name and main products, plus a
 * grid of images that opens a full-screen preview. Tapping goStore opens StoreAty with the shop
 * id. Tapping cancel calls deleteStore, which reloads the list only after a confirmed success. The
 * companion object hands out one shared fragment instance.
 */
package unnamed

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.TextView
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.bitmap.CircleCrop
import com.bumptech.glide.request.RequestOptions
import com.dorrilor.homefurnishing.R
import com.dorrilor.homefurnishing.activity.StoreAty
import com.dorrilor.homefurnishing.bean.CollectStoreListBean
import com.dorrilor.homefurnishing.bean.CollectStoreListBean.CollectStoreListModel
import com.dorrilor.homefurnishing.bean.SingleDataBean
import com.zhy.http.okhttp.OkHttpUtils
import okhttp3.Call
import okhttp3.FormBody
import com.zhy.http.okhttp.callback.StringCallback

class CollectStoreFragment : BaseFragment() {

    /**
     * 收藏的店铺
     */
    fun loadStores() {
        // When offline, the request is skipped and the current list or empty view stays as it is;
        // activity!! requires the fragment to be attached.
        if (NetworkChecker.isNetworkUnavailable(activity!!)) {
            return
        }
        // The user id is read from preferences with an empty-string default and is appended as the
        // last path segment. Paging is fixed at page 1 with size 100, so only that single page is
        // ever requested.
        OkHttpUtils.get().url("http://203.0.113.10:8091/sysUserCol/getshop/" + preferenceStore()["USER_ID", ""])
            .addParams("page", "1")
            .addParams("size", "100")
            .build()
            .execute(object : StringCallback() {
                override fun onError(call: Call?, e: java.lang.Exception?, id: Int) {
                    e.toString()
                }

                override fun onResponse(response: String?, id: Int) {
                    // The reply can arrive after the fragment's view has been destroyed, and
                    // returning here keeps requireView() from throwing.
                    if (view == null) return
                    val bean = GsonHelper.instance.gson.fromJson(
                        response,
                        CollectStoreListBean::class.java
                    )
                    val listView = requireView().findViewById(R.id.listView) as ListView
                    val emptyView = requireView().findViewById(R.id.ll_empty) as LinearLayout
                    // Any non-200 status, null data or empty list shows the empty view; for
                    // example, status 200 with zero items hides the ListView.
                    if (bean.status == 200 && bean.data != null && bean.data!!.size > 0) {
                        listView.visibility = View.VISIBLE
                        emptyView.visibility = View.GONE
                        // A fresh adapter is created on every load, so a reload after a delete
                        // replaces the whole list.
                        val adapter = StoreListAdapter(context!!, bean.data!!)
                        listView.adapter = adapter
                    } else {
                        listView.visibility = View.GONE
                        emptyView.visibility = View.VISIBLE
                    }
                }
            })
    }

    /**
     * 删除我的收藏
     * @param id 被收藏的id
     */
    fun deleteStore(id: String) {
        if (NetworkChecker.isNetworkUnavailable(activity!!)) {
            return
        }
        // The DELETE request carries a form body with a fixed "code" field and the id of the store
        // being removed.
        val formBodyBuilder = FormBody.Builder()
        formBodyBuilder.add("code", "2")
        formBodyBuilder.add("id", id)
        val formBody = formBodyBuilder.build()
        OkHttpUtils.delete().url("http://203.0.113.10:8091/sysUserCol/delete/" + preferenceStore()["USER_ID", ""])
            .requestBody(formBody).build().execute(object : StringCallback() {
                override fun onError(call: Call?, e: Exception?, id: Int) {
                    e.toString()
                }

                override fun onResponse(response: String?, id: Int) {
                    if (view == null) return
                    val bean = GsonHelper.instance.gson
                        .fromJson(response, SingleDataBean::class.java)
                    // Only a 200 status whose data is exactly the string "true" counts as success
                    // and triggers a reload; any other reply leaves the list unchanged.
                    if (bean.status == 200 && bean.data == "true") {
                        loadStores()
                    }
                }
            })
    }

    /**
     * The layout must contain listView and ll_empty, which loadStores looks up by id.
     */
    override fun getLayoutId(): Int {
        return R.layout.frag_collect_store
    }

    /**
     * Loads the list once the base class has set up the view.
     */
    override fun initView() {
        loadStores()
    }

    override fun initListeners() {
    }

    override fun onClick(v: View) {
    }

    /**
     * Adapts the parsed store list to rows. Recycled rows reuse child views through a ViewHolder
     * stored in the view's tag.
     */
    inner class StoreListAdapter(
        private val context: Context,
        private val list: ArrayList<CollectStoreListModel>
    ) : BaseAdapter() {
        override fun getCount(): Int {
            return list.size
        }

        override fun getItem(position: Int): CollectStoreListModel {
            return list[position]
        }

        override fun getItemId(position: Int): Long {
            return position.toLong()
        }

        /**
         * Holds the image adapter most recently built by getView; each row that has images
         * replaces it.
         */
        private var adapter: ImageGridAdapter? = null

        override fun getView(
            position: Int,
            convertView: View?,
            parent: ViewGroup?
        ): View {
            var vh: ViewHolder? = null
            var ret: View? = convertView
            // Child views are inflated and looked up only for a new row; a recycled row takes its
            // holder back from the tag.
            if (ret == null) {
                ret = LayoutInflater.from(context)
                    .inflate(R.layout.item_storelist, parent, false)
                vh = ViewHolder()
                vh.iv = ret.findViewById(R.id.iv)
                vh.name = ret.findViewById(R.id.name)
                vh.goStore = ret.findViewById(R.id.goStore)
                vh.main = ret.findViewById(R.id.main)
                vh.rv = ret.findViewById(R.id.rv)
                vh.cancel = ret.findViewById(R.id.cancel)
                ret!!.tag = vh
            } else vh = ret.tag as ViewHolder
            val collectStoreListModel = list[position]
            // meg carries the store's own details (icon, name, info, id), and the !! below
            // requires it to be non-null.
            val modelInfo = collectStoreListModel.meg
            //图标
            Glide.with(context).load(modelInfo!!.img).placeholder(R.mipmap.iv_default_head)
                .apply(RequestOptions.bitmapTransform(CircleCrop())).into(vh.iv)
            //店铺名字
            vh.name.text = modelInfo.name
            //主打产品
            vh.main.text = modelInfo.info
            // Lays out the store's images in a four-column grid.
            val gridLayoutManager = GridLayoutManager(context, 4)
            vh.rv.layoutManager = gridLayoutManager
            vh.rv.addOnScrollListener(object : RecyclerView.OnScrollListener() {
                override fun onScrollStateChanged(
                    recyclerView: RecyclerView,
                    newState: Int
                ) {
                    // Glide loads are paused while the image grid is being dragged or is settling,
                    // and resume once it is idle.
                    when (newState) {
                        RecyclerView.SCROLL_STATE_IDLE -> Glide.with(context).resumeRequests()
                        RecyclerView.SCROLL_STATE_DRAGGING,
                        RecyclerView.SCROLL_STATE_SETTLING -> Glide.with(context)
                            .pauseRequests()
                    }
                }
            })
            val imgUrl = collectStoreListModel.img
            // Rows without images hide the grid. Because views are recycled, the GONE branch is
            // needed to clear a grid left over from an earlier row.
            if (imgUrl != null && !imgUrl.isEmpty()) {
                vh.rv.visibility = View.VISIBLE
                adapter = ImageGridAdapter(context, imgUrl)
                vh.rv.adapter = adapter
                adapter!!.setOnItemClickListener(object : ImageGridAdapter.OnItemClickListener {
                    override fun onItemClick(index: Int) {
                        // Opens a full-screen preview of all of this store's images, starting at
                        // the tapped index and showing an indicator.
                        ImagePreview.getInstance().setContext(context).setIndex(index)
                            .setImages(imgUrl).setFullScreen(true)
                            .setShowIndicator(true).show()
                    }
                })
            } else {
                vh.rv.visibility = View.GONE
            }
            vh.goStore.setOnClickListener {
                ActivityNavigator.startActivity(
                    requireActivity(),
                    StoreAty::class.java,
                    "shopId" to collectStoreListModel.meg!!.id
                )
            }
            // Removes this store from the favourites by its meg id; the list reloads only if the
            // server confirms.
            vh.cancel.setOnClickListener { deleteStore(modelInfo.id) }
            return ret
        }

        /**
         * Keeps a row's child views so that findViewById runs only when the row is first inflated.
         */
        internal inner class ViewHolder {
            lateinit var iv: ImageView
            lateinit var name: TextView
            lateinit var goStore: TextView
            lateinit var main: TextView
            lateinit var rv: RecyclerView
            lateinit var cancel: TextView
        }
    }

    /**
     * After the first call, obtain returns the same lazily created fragment every time.
     */
    companion object {
        private var instance:CollectStoreFragment? = null
        fun obtain():CollectStoreFragment{
            return instance?:CollectStoreFragment().also { instance = it }
        }
    }
}
