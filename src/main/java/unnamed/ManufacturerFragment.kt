/*
 * Shows a paged, pull-to-refresh list of manufacturers. Each row has a round avatar, a name, info
 * text, a store link and a four-column grid of pictures. initView sets up the RecyclerView and
 * scroll tracking, then requests the header logo and the first page. The refresh and load-more
 * callbacks set page and isLoadingMore before calling loadManufacturers again, and its response
 * hands the page to ManufacturerAdapter, which appends or replaces the rows before the list is
 * repainted. page, isLoadingMore and scrollY are fragment state shared by the listeners and the
 * network callbacks.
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
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.bitmap.CircleCrop
import com.bumptech.glide.request.RequestOptions
import com.dorrilor.homefurnishing.R
import com.dorrilor.homefurnishing.activity.CommodityDetailsAty
import com.dorrilor.homefurnishing.activity.StoreAty
import com.dorrilor.homefurnishing.bean.BrandSpecialBean
import com.dorrilor.homefurnishing.bean.ManufacturerListBean
import com.scwang.smartrefresh.layout.SmartRefreshLayout
import com.scwang.smartrefresh.layout.api.RefreshLayout
import com.scwang.smartrefresh.layout.listener.OnLoadMoreListener
import com.scwang.smartrefresh.layout.listener.OnRefreshListener
import com.zhy.http.okhttp.OkHttpUtils
import com.zhy.http.okhttp.callback.StringCallback
import kotlinx.android.synthetic.main.frag_manufacturer.*
import okhttp3.Call

//厂商
class ManufacturerFragment : BaseFragment(), OnRefreshListener, OnLoadMoreListener {
    companion object {
        private var instance: ManufacturerFragment? = null

        /**
         * Creates the fragment on the first call and returns that same object afterwards, so its
         * page, scroll and row state carry over between uses.
         */
        fun getInstance(): ManufacturerFragment {
            if (instance == null) {
                instance = ManufacturerFragment()
            }
            return instance!!
        }
    }

    override fun getLayoutId() = R.layout.frag_manufacturer

    private var manufacturerAdapter: ManufacturerAdapter? = null

    /**
     * Order matters here: the adapter must be set before loadManufacturers, because its response
     * callback dereferences manufacturerAdapter with !!.
     */
    override fun initView() {
        loadLogo()

        // activity!! requires the fragment to be attached when initView runs.
        manufacturerAdapter = ManufacturerAdapter(activity!!)
        val linearLayoutManager = LinearLayoutManager(activity, LinearLayoutManager.VERTICAL, false)
        rv_manufacturer.layoutManager = linearLayoutManager
        rv_manufacturer.adapter = manufacturerAdapter

        rv_manufacturer.addOnScrollListener(object : RecyclerView.OnScrollListener() {

            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                // scrollY sums the vertical deltas, so it tracks the offset from the top. For
                // example, three scrolls of 800 give 2400 and show the back-to-top button, and
                // scrolling back 300 gives 2100 and hides it.
                scrollY += dy
                scrollY.toString()
                if (scrollY >= 2200) {
                    iv_top.visibility = View.VISIBLE
                } else {
                    iv_top.visibility = View.GONE
                }
            }
        })
        initData()
        loadManufacturers()
    }

    private fun loadLogo() {
        // Nothing is requested while offline, so the title views keep the state the layout gives
        // them.
        if (NetworkChecker.isNetworkUnavailable(activity!!)) {
            return
        }
        OkHttpUtils
                .get()
                .url("http://203.0.113.10:8091/shop/getLogoForPageTwo")
                .build()
                .execute(object : StringCallback() {

                    override fun onError(call: Call?, e: Exception?, id: Int) {
                        e.toString()
                    }

                    override fun onResponse(response: String?, id: Int) {
                        // The response can arrive after the view is gone, and the synthetic view
                        // lookups below need a live view.
                        if (view == null) return
                        val brandSpecialBean = GsonHelper.instance.gson.fromJson(response, BrandSpecialBean::class.java)
                        if (brandSpecialBean.status == 200 && brandSpecialBean.data != null) {
                            // When flg is true, the image logo replaces the text title. Otherwise
                            // the text title is shown and the image is hidden.
                            if (brandSpecialBean.data!!.flg) {
                                tv_title.visibility = View.GONE
                                iv_title.visibility = View.VISIBLE
                                Glide.with(this@ManufacturerFragment).load(brandSpecialBean.data!!.logo).into(iv_title)
                            } else {
                                tv_title.visibility = View.VISIBLE
                                iv_title.visibility = View.GONE
                            }
                        }
                    }
                })
    }

    /**
     * Holds only the last page received. The adapter keeps the accumulated rows.
     */
    private var manufacturers: ArrayList<ManufacturerListBean.ManufacturerListModel>? = ArrayList<ManufacturerListBean.ManufacturerListModel>()
    /**
     * One-based page number sent with each request. onRefresh resets it to 1 and onLoadMore raises
     * it by one.
     */
    private var page = 1;
    /**
     * 获取制造商列表
     */
    private fun loadManufacturers() {
        // Requests page number page with a size of 10. Nothing is sent while the network is
        // unavailable.
        if (NetworkChecker.isNetworkUnavailable(activity!!)) {
            return
        }
        OkHttpUtils
                .get()
                .url("http://203.0.113.10:8091/shop/getAll")
                .addParams("page", page.toString())
                .addParams("size", "10")
                .build()
                .execute(object : StringCallback() {


                    override fun onError(call: Call?, e: Exception?, id: Int) {
                        // The loading dialog is dismissed on both paths. A failed load-more lowers
                        // page again, e.g. from 3 back to 2, so the next load-more asks for the
                        // same page.
                        dismissLoadingDialog()
                        e.toString()
                        if (isLoadingMore) page -= 1
                    }

                    override fun onResponse(response: String?, id: Int) {
                        dismissLoadingDialog()
                        if (view == null) return
                        val manufacturerListBean = GsonHelper.instance.gson.fromJson(response, ManufacturerListBean::class.java)
                        if (manufacturerListBean.status == 200) {
                            // A status of 200 with missing or empty data leaves the rows and the
                            // load-more setting unchanged.
                            if (manufacturerListBean.data != null && manufacturerListBean.data!!.size > 0) {
                                //加载逻辑
                                manufacturers = manufacturerListBean.data!!
                                if (manufacturers != null && manufacturers!!.size > 0) {
                                    // A page shorter than the requested 10 is taken as the last
                                    // page. For example, 7 rows turn load-more off, while 10 rows
                                    // keep it on.
                                    if (manufacturers!!.size < 10) {
                                        refreshLayout.setEnableLoadMore(false)
                                    } else {
                                        refreshLayout.setEnableLoadMore(true)
                                    }
                                    // isLoadingMore chooses between append and replace.
                                    // notifyDataSetChanged is needed because updateItems does not
                                    // notify.
                                    manufacturerAdapter!!.updateItems(manufacturers!!, isLoadingMore)
                                    manufacturerAdapter!!.notifyDataSetChanged()
                                } else {
                                    refreshLayout.setEnableLoadMore(false)
                                }
                            }
                        } else {
                            // Any status other than 200 turns off load-more until a later full
                            // page turns it back on.
                            refreshLayout.setEnableLoadMore(false)
                        }
                    }
                })
    }

    override fun initListeners() {
        // The fragment itself receives the refresh, load-more and back-to-top callbacks.
        refreshLayout.setOnRefreshListener(this)
        refreshLayout.setOnLoadMoreListener(this)
        iv_top.setOnClickListener(this)
    }


    override fun onClick(v: View) {
        when (v.id) {
            R.id.iv_top -> {
                // The scroll back to the first row produces negative onScrolled deltas, which
                // bring scrollY down and hide the button.
                rv_manufacturer.smoothScrollToPosition(0)
            }
        }
    }

    private var isLoadingMore = false
    //加载更多
    override fun onLoadMore(refreshLayout: RefreshLayout) {
        // The footer animation ends after 2000 ms, whether or not the request has finished by
        // then.
        refreshLayout.finishLoadMore(2000)
        isLoadingMore = true
        // page is raised before the request, so the next call asks for the following page; a failed request lowers it again.
        page += 1
        loadManufacturers()
    }

    override fun onRefresh(refreshLayout: RefreshLayout) {
        // Resetting to page 1 with isLoadingMore false makes the response replace the rows instead
        // of appending to them.
        refreshLayout.finishRefresh(true)
        isLoadingMore = false
        page = 1
        loadManufacturers()
    }

    /**
     * Running total of vertical scroll in pixels, updated only by the scroll listener in initView.
     */
    private var scrollY = 0

    /**
     * Binds manufacturer rows, and each row owns a nested picture grid. updateItems changes the
     * rows but does not notify.
     */
    class ManufacturerAdapter(private val context: Context) : RecyclerView.Adapter<ManufacturerAdapter.ManufacturerViewHolder>() {
        private var items: ArrayList<ManufacturerListBean.ManufacturerListModel> = ArrayList<ManufacturerListBean.ManufacturerListModel>()
        override fun getItemCount() = items.size

        /**
         * true adds the page after the current rows; false adopts the given list object as the
         * rows.
         */
        fun updateItems(items: ArrayList<ManufacturerListBean.ManufacturerListModel>, isLoadingMore: Boolean) {
            if (isLoadingMore) {
                this.items.addAll(items)
            } else {
                this.items = items
            }
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ManufacturerViewHolder {
            val view = LayoutInflater.from(context).inflate(R.layout.item_manufacturerlist, parent, false)
            return ManufacturerViewHolder(view)
        }

        override fun onBindViewHolder(holder: ManufacturerViewHolder, position: Int) {
            val model = items[position]
            // meg is asserted non-null, and the avatar, name, info and store id all come from it.
            val meg = model.meg!!
            Glide.with(context)
                    .load(meg.img)
                    .placeholder(R.mipmap.iv_default_head)
                    .apply(RequestOptions.bitmapTransform(CircleCrop()))
                    .into(holder.imageView)
            holder.nameView.text = meg.name
            holder.mainView.text = meg.info

            // Each bind sets a new four-column grid layout manager on the nested list.
            holder.recyclerView.layoutManager = GridLayoutManager(context, 4)
            // Glide requests for this context are paused while the nested grid scrolls and resumed
            // once it is idle.
            holder.recyclerView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
                override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                    if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                        Glide.with(context).resumeRequests()
                    } else {
                        Glide.with(context).pauseRequests()
                    }
                }
            })
            // A row without pictures hides the grid. Otherwise a new PicAdapter is built from this
            // row's pictures.
            if (model.img != null && model.img!!.size > 0) {
                holder.recyclerView.visibility = View.VISIBLE
                holder.recyclerView.adapter = PicAdapter(context, model.img!!)
            } else {
                holder.recyclerView.visibility = View.GONE
            }
            //进入店铺主页
            holder.goStoreView.setOnClickListener {
                // Opens the store screen, passing the manufacturer's id under the key shopId.
                ActivityNavigator.startActivity(context, StoreAty::class.java, 
                        "shopId" to meg.id
                )
            }

        }

        class ManufacturerViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            val imageView: ImageView = itemView.findViewById(R.id.iv)
            val nameView: TextView = itemView.findViewById(R.id.name)
            val mainView: TextView = itemView.findViewById(R.id.main)
            val goStoreView: TextView = itemView.findViewById(R.id.goStore)
            val recyclerView: RecyclerView = itemView.findViewById(R.id.rv)
        }
    }

    /**
     * Fills a row's nested grid with square picture cells, and tapping a cell opens that
     * commodity's details.
     */
    class PicAdapter(private val context: Context, private val list: ArrayList<ManufacturerListBean.PicInfo>)
        : RecyclerView.Adapter<PicAdapter.PicViewHolder>() {
        override fun getItemCount() = list.size


        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): PicViewHolder {
            val view = LayoutInflater.from(context).inflate(R.layout.item_collect_store_pic, null, false)
            return PicViewHolder(view)
        }

        override fun onBindViewHolder(holder: PicViewHolder, position: Int) {
            val metrics = context.resources.displayMetrics
            // Four cells share the screen width minus 54 dp. For example, if dpToPx(54) gives 162
            // on a 1080-pixel-wide screen, each cell is (1080 - 162) / 4 = 229 pixels square,
            // using integer division.
            val width = (metrics.widthPixels - DensityUtils.dpToPx(context, 54)) / 4
            val layoutParams = LinearLayout.LayoutParams(width, width)
            // The right and bottom margins space the cells apart in the grid.
            layoutParams.rightMargin = DensityUtils.dpToPx(context, 10)
            layoutParams.bottomMargin = DensityUtils.dpToPx(context, 8)
            holder.imageView.layoutParams = layoutParams

            Glide.with(context).load(list[position].more1).placeholder(R.mipmap.iv_logo).into(holder.imageView)
            holder.imageView.setOnClickListener {
                // Passes the picture's id under commodityId and its more1 under commodityHead.
                ActivityNavigator.startActivity(context, CommodityDetailsAty::class.java, 
                        "commodityId" to list[position].id,
                        "commodityHead" to list[position].more1,
                        "store" to ""
                )
            }
        }

        class PicViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            /**
             * The cell's size and margins are set again on every bind in onBindViewHolder.
             */
            val imageView: ImageView = itemView.findViewById(R.id.iv)
        }
    }

    /**
     * Only calls BaseFragment. The companion still holds this fragment for getInstance to return.
     */
    override fun onDestroyView() {
        super.onDestroyView()
    }
}
