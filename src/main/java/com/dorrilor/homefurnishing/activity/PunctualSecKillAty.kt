/*
 * Drives a flash-sale screen built from four independent GET requests: a large banner, a small
 * banner, a horizontal row of sale time slots and a vertical paged product list inside a
 * pull-to-refresh layout. initView wires the lists and fires the first load of each, and initData
 * attaches the refresh, load-more and back listeners. Paging state lives in the page and
 * loadingMore fields, which onRefresh and onLoadMore set before calling loadProducts, whose
 * callback reads them again to choose how the adapter takes the data and whether more pages may be
 * requested. Banner taps route by urlType to a store, a commodity or a web page.
 */
package com.dorrilor.homefurnishing.activity

import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.gyf.immersionbar.ImmersionBar
import com.dorrilor.homefurnishing.R
import com.dorrilor.homefurnishing.base.BaseAty
import com.dorrilor.homefurnishing.bean.BannerBean
import com.dorrilor.homefurnishing.bean.HomeCommoditiesBean
import com.dorrilor.homefurnishing.bean.SecKillTimeBean
import com.scwang.smartrefresh.layout.SmartRefreshLayout
import com.zhpan.bannerview.BannerViewPager
import com.zhy.http.okhttp.OkHttpUtils
import com.zhy.http.okhttp.callback.StringCallback
import okhttp3.Call
import unnamed.ActivityNavigator
import com.zhpan.bannerview.holder.HolderCreator
import com.zhpan.bannerview.holder.ViewHolder
import unnamed.DensityUtils
import unnamed.FourPlatesAdapter
import unnamed.GsonHelper
import unnamed.MessageDialog
import unnamed.NetworkChecker
import com.scwang.smartrefresh.layout.listener.OnLoadMoreListener
import com.scwang.smartrefresh.layout.listener.OnRefreshListener
import com.scwang.smartrefresh.layout.api.RefreshLayout
import unnamed.SecKillTimeAdapter
import unnamed.ViewIds

/**
 * The activity is its own HolderCreator for the large banner, and its own refresh and load-more
 * listener; the small banner gets a separate anonymous creator.
 */
class PunctualSecKillAty : BaseAty(), HolderCreator<PunctualSecKillAty.BannerHolder>, OnRefreshListener, OnLoadMoreListener {
    override fun getLayoutId(): Int = R.layout.aty_punctualseckill

    /**
     * Order matters here: each banner field is assigned from findViewById before its load method
     * runs, because the response callbacks dereference those lateinit fields and would throw if
     * they were unset.
     */
    override fun initView() {
        ImmersionBar.with(this).reset().fitsSystemWindows(true).statusBarColor(R.color.red).statusBarDarkFont(false).navigationBarColor(R.color.black33)
            .init()
        this.bannerView = this.findViewById(R.id.bannerView)
        this.loadBigBanner()
        this.littleBanner = this.findViewById(R.id.littleBanner)
        this.loadLittleBanner()
        // The time-slot row scrolls sideways; its adapter is only attached later, when
        // loadSecKillTime gets a successful response.
        val linearLayoutManager = LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false)
        (this.findCachedViewById(ViewIds.rv_time) as RecyclerView).setLayoutManager(linearLayoutManager)
        this.loadSecKillTime()
        val linearLayoutManager2 = LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false)
        (this.findCachedViewById(ViewIds.rv_product) as RecyclerView).setLayoutManager(linearLayoutManager2)
        // Pause image loading while the list is scrolling
        (this.findCachedViewById(ViewIds.rv_product) as RecyclerView).addOnScrollListener(object : RecyclerView.OnScrollListener() {
            // Glide is resumed only when scrolling stops fully; both dragging and settling count
            // as non-idle and keep requests paused.
            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    Glide.with(this@PunctualSecKillAty).resumeRequests()
                } else {
                    Glide.with(this@PunctualSecKillAty).pauseRequests()
                }
            }
        })
        // The adapter is created and attached before loadProducts is called, since the response
        // callback dereferences productAdapter with !! and would fail if it were still null.
        this.productAdapter = FourPlatesAdapter(this, 1)
        (this.findCachedViewById(ViewIds.rv_product) as RecyclerView).adapter = this.productAdapter
        this.productAdapter!!.setOnItemClickListener(object : FourPlatesAdapter.OnItemClickListener {
            override fun onItemClick(i: Int, homeCommoditiesModel: HomeCommoditiesBean.HomeCommoditiesModel) {
                // Opens commodity details with the product id and image, and an empty store value.
                ActivityNavigator.startActivity(this@PunctualSecKillAty, CommodityDetailsAty::class.java, "commodityId" to homeCommoditiesModel.id, "commodityHead" to homeCommoditiesModel.img, "store" to "")
            }
        })
        this.loadProducts()
    }

    /**
     * The back row uses the activity as its click listener, which lands in onClick below.
     */
    override fun initData() {
        (this.findCachedViewById(ViewIds.refreshLayout) as SmartRefreshLayout).setOnRefreshListener(this)
        (this.findCachedViewById(ViewIds.refreshLayout) as SmartRefreshLayout).setOnLoadMoreListener(this)
        (this.findCachedViewById(ViewIds.ll_back) as LinearLayout).setOnClickListener(this)
    }

    override fun onClick(view: View) {
        when (view.getId()) {
            R.id.ll_back -> this.finish()
        }
    }

    /**
     * Returns silently when there is no network, so the banner keeps whatever visibility it had.
     * On a 200 status with no items the banner is hidden; on any other status nothing changes.
     */
    fun loadBigBanner() {
        if (NetworkChecker.isNetworkUnavailable(this)) {
            return
        }
        OkHttpUtils.get().url("http://203.0.113.10:8091/sysPublicImages/MinKillBanner").build().execute(object : StringCallback() {
            override fun onError(call: Call?, e: Exception?, i: Int) {
                e.toString()
            }

            override fun onResponse(str: String?, i: Int) {
                // The raw body is parsed straight into BannerBean; a null or malformed body is
                // handed to Gson with no check first.
                val bannerBean = GsonHelper.instance.gson.fromJson(str, BannerBean::class.java)
                if (bannerBean.status == 200) {
                    val bannerData = bannerBean.data
                    if (bannerData == null || bannerData.isEmpty()) {
                        this@PunctualSecKillAty.bannerView.visibility = View.GONE
                        return
                    }
                    this@PunctualSecKillAty.bannerView.visibility = View.VISIBLE
                    // Tapping page i looks up the same index in bannerBean.data: urlType "1" opens
                    // a store with urlCode as shopId, "2" opens commodity details, and "3" opens a
                    // web page whose URL is urlCode plus "?userId=" and the stored USER_ID, or an
                    // empty string if none is stored. Any other urlType does nothing.
                    this@PunctualSecKillAty.bannerView.setAutoPlay(true)
                        .setCanLoop(true)
                        .setInterval(3000)
                        .setPageStyle(2)
                        .setScrollDuration(1200)
                        .setIndicatorStyle(4)
                        .setIndicatorGap(DensityUtils.dpToPx(this@PunctualSecKillAty, 8))
                        .setIndicatorGravity(4)
                        .setIndicatorOrientation(0)
                        .setIndicatorSlideMode(0)
                        .setIndicatorRadius(DensityUtils.dpToPx(this@PunctualSecKillAty, 4))
                        .setOnPageClickListener { i ->
                            when (bannerBean.data!![i].urlType) {
                                "1" -> ActivityNavigator.startActivity(this@PunctualSecKillAty, StoreAty::class.java, "shopId" to bannerBean.data!![i].urlCode)
                                "2" -> ActivityNavigator.startActivity(this@PunctualSecKillAty, CommodityDetailsAty::class.java, "commodityId" to bannerBean.data!![i].urlCode, "commodityHead" to bannerBean.data!![i].img, "store" to "")
                                "3" -> ActivityNavigator.startActivity(this@PunctualSecKillAty, AgentWebAty::class.java, "url" to StringBuilder().append(bannerBean.data!![i].urlCode).append("?userId=").append(presenter!!.get("USER_ID", "").toString()).toString())
                            }
                        }.setIndicatorSliderColor(resources.getColor(R.color.white), resources.getColor(R.color.red))
                        .setIndicatorSliderWidth(DensityUtils.dpToPx(this@PunctualSecKillAty, 8), DensityUtils.dpToPx(this@PunctualSecKillAty, 15))
                        .setHolderCreator(this@PunctualSecKillAty).create(bannerData)
                }
            }
        })
    }

    /**
     * Each call returns a new holder, so every banner page binds through its own BannerHolder
     * instance.
     */
    override fun createViewHolder(): BannerHolder {
        return BannerHolder()
    }

    /**
     * Requests ten items for the current page. The callback uses page and loadingMore as they
     * stand when the response arrives, not as they stood when the request was sent.
     */
    fun loadProducts() {
        if (NetworkChecker.isNetworkUnavailable(this)) {
            return
        }
        OkHttpUtils.get().url("http://203.0.113.10:8091/goods/getMinKillList/1").addParams("page", this.page.toString()).addParams("size", "10").addParams("style", "0").build().execute(object : StringCallback() {
            override fun onError(call: Call?, e: Exception?, i: Int) {
                e.toString()
                // Only a failed load-more undoes its page++ from onLoadMore, so the next attempt
                // asks for the same page again; a failed refresh leaves page at 1.
                if (this@PunctualSecKillAty.loadingMore) this@PunctualSecKillAty.page--
            }

            override fun onResponse(str: String?, i: Int) {
                val homeCommoditiesBean = GsonHelper.instance.gson.fromJson(str, HomeCommoditiesBean::class.java)
                // A non-200 status hides the list, shows the empty view and blocks load-more, even
                // when earlier pages are already on screen.
                if (homeCommoditiesBean.status != 200) {
                    (this@PunctualSecKillAty.findCachedViewById(ViewIds.rv_product) as RecyclerView).visibility = View.GONE
                    (this@PunctualSecKillAty.findCachedViewById(ViewIds.ll_empty) as LinearLayout).visibility = View.VISIBLE
                    (this@PunctualSecKillAty.findCachedViewById(ViewIds.refreshLayout) as SmartRefreshLayout).setEnableLoadMore(false)
                } else if (homeCommoditiesBean.data != null) {
                    // products holds only the latest page, not the running total; the adapter gets
                    // it together with loadingMore to tell a first page from a later one.
                    this@PunctualSecKillAty.products = homeCommoditiesBean.data!!
                    if (this@PunctualSecKillAty.products.size > 0) {
                        (this@PunctualSecKillAty.findCachedViewById(ViewIds.rv_product) as RecyclerView).visibility = View.VISIBLE
                        (this@PunctualSecKillAty.findCachedViewById(ViewIds.ll_empty) as LinearLayout).visibility = View.GONE
                        // A page shorter than the requested size of ten counts as the last one.
                        // For example, 7 items returned disables load-more, while exactly 10 keeps
                        // it on, even if the next page then turns out empty.
                        if (this@PunctualSecKillAty.products.size < 10) {
                            (this@PunctualSecKillAty.findCachedViewById(ViewIds.refreshLayout) as SmartRefreshLayout).setEnableLoadMore(false)
                        } else {
                            (this@PunctualSecKillAty.findCachedViewById(ViewIds.refreshLayout) as SmartRefreshLayout).setEnableLoadMore(true)
                        }
                        // The return skips the empty-result handling below, which applies only
                        // when the page came back with zero items.
                        this@PunctualSecKillAty.productAdapter!!.setData(this@PunctualSecKillAty.products, this@PunctualSecKillAty.loadingMore)
                        this@PunctualSecKillAty.productAdapter!!.notifyDataSetChanged()
                        return
                    }
                    // An empty first page shows the empty view; an empty later page leaves the
                    // items already shown in place and only stops further load-more.
                    if (this@PunctualSecKillAty.page == 1) {
                        (this@PunctualSecKillAty.findCachedViewById(ViewIds.rv_product) as RecyclerView).visibility = View.GONE
                        (this@PunctualSecKillAty.findCachedViewById(ViewIds.ll_empty) as LinearLayout).visibility = View.VISIBLE
                    }
                    (this@PunctualSecKillAty.findCachedViewById(ViewIds.refreshLayout) as SmartRefreshLayout).setEnableLoadMore(false)
                } else {
                    (this@PunctualSecKillAty.findCachedViewById(ViewIds.rv_product) as RecyclerView).visibility = View.GONE
                    (this@PunctualSecKillAty.findCachedViewById(ViewIds.ll_empty) as LinearLayout).visibility = View.VISIBLE
                    (this@PunctualSecKillAty.findCachedViewById(ViewIds.refreshLayout) as SmartRefreshLayout).setEnableLoadMore(false)
                }
            }
        })
    }

    /**
     * Unlike the large banner, a non-200 status also hides this banner. Its indicator colors are
     * both transparent, so the indicator draws but cannot be seen.
     */
    fun loadLittleBanner() {
        if (NetworkChecker.isNetworkUnavailable(this)) {
            return
        }
        OkHttpUtils.get().url("http://203.0.113.10:8091/sysPublicImages/getBanner/little").build().execute(object : StringCallback() {
            override fun onError(call: Call?, e: Exception?, i: Int) {
                e.toString()
            }

            override fun onResponse(str: String?, i: Int) {
                val bannerBean = GsonHelper.instance.gson.fromJson(str, BannerBean::class.java)
                if (bannerBean.status != 200) {
                    this@PunctualSecKillAty.littleBanner.visibility = View.GONE
                    return
                }
                val bannerData = bannerBean.data
                // A null or empty data list hides the banner before create is called, so create
                // never receives an empty list.
                if (bannerData == null || bannerData.isEmpty()) {
                    this@PunctualSecKillAty.littleBanner.visibility = View.GONE
                    return
                }
                this@PunctualSecKillAty.littleBanner.visibility = View.VISIBLE
                this@PunctualSecKillAty.littleBanner.setAutoPlay(true)
                    .setCanLoop(true)
                    .setInterval(3000)
                    .setPageStyle(0)
                    .setScrollDuration(1200)
                    .setIndicatorStyle(4)
                    .setIndicatorGap(DensityUtils.dpToPx(this@PunctualSecKillAty, 8))
                    .setIndicatorGravity(0)
                    .setIndicatorOrientation(0)
                    .setIndicatorSlideMode(0)
                    .setIndicatorRadius(DensityUtils.dpToPx(this@PunctualSecKillAty, 4))
                    .setOnPageClickListener { i -> when (bannerBean.data!![i].urlType) {
                        "1" -> ActivityNavigator.startActivity(this@PunctualSecKillAty, StoreAty::class.java, "shopId" to bannerBean.data!![i].urlCode)
                        "2" -> ActivityNavigator.startActivity(this@PunctualSecKillAty, CommodityDetailsAty::class.java, "commodityId" to bannerBean.data!![i].urlCode, "commodityHead" to bannerBean.data!![i].img, "store" to "")
                        "3" -> ActivityNavigator.startActivity(this@PunctualSecKillAty, AgentWebAty::class.java, "url" to StringBuilder().append(bannerBean.data!![i].urlCode).append("?userId=").append(presenter!!.get("USER_ID", "").toString()).toString())
                    }
                    }.setIndicatorSliderColor(resources.getColor(R.color.transparent), resources.getColor(R.color.transparent))
                    .setIndicatorSliderWidth(DensityUtils.dpToPx(this@PunctualSecKillAty, 8), DensityUtils.dpToPx(this@PunctualSecKillAty, 15))
                    .setHolderCreator(object : HolderCreator<LittleBannerHolder> {
                        // Called by the banner for each page it needs, giving every page a fresh
                        // LittleBannerHolder.
                        override fun createViewHolder(): LittleBannerHolder {
                            return LittleBannerHolder()
                        }
                    }).create(bannerData)
            }
        })
    }

    /**
     * Replaces the time-slot adapter on every successful response, so each refresh rebinds the row
     * from scratch. On a non-200 status or a network error the old adapter stays in place.
     */
    fun loadSecKillTime() {
        if (NetworkChecker.isNetworkUnavailable(this)) {
            return
        }
        OkHttpUtils.get().url("http://203.0.113.10:8091/goods/MinKillTime").build().execute(object : StringCallback() {
            override fun onError(call: Call?, e: Exception?, i: Int) {
                e.toString()
            }

            override fun onResponse(str: String?, i: Int) {
                val secKillTimeBean = GsonHelper.instance.gson.fromJson(str, SecKillTimeBean::class.java)
                if (secKillTimeBean.status == 200) {
                    // data is asserted non-null with !!, so a 200 response without data throws
                    // here.
                    val secKillTimeAdapter = SecKillTimeAdapter(this@PunctualSecKillAty, secKillTimeBean.data!!)
                    (this@PunctualSecKillAty.findCachedViewById(ViewIds.rv_time) as RecyclerView).adapter = secKillTimeAdapter
                    secKillTimeAdapter.setOnItemClickListener(object : SecKillTimeAdapter.OnItemClickListener {
                        // The adapter passes a status string for the tapped slot. Only two exact
                        // literal values show a message dialog; any other status, such as a
                        // running slot, does nothing.
                        override fun onItemClick(i: Int, str: String) {
                            val messageDialog: MessageDialog
                            if (str == "已结束") {
                                messageDialog = MessageDialog(this@PunctualSecKillAty)
                                messageDialog.showMessage("该场次已抢完了，下次要早点来哦~", R.mipmap.iv_exclamatory_mark)
                                messageDialog.cancel()
                            } else if (str == "即将开始") {
                                messageDialog = MessageDialog(this@PunctualSecKillAty)
                                messageDialog.showMessage("该场次即将开始，敬请期待哦~", R.mipmap.iv_exclamatory_mark)
                                messageDialog.cancel()
                            }
                        }
                    })
                }
            }
        })
    }

    override fun onLoadMore(refreshLayout: RefreshLayout) {
        // The load-more spinner is closed at once, before the request is sent, rather than when
        // the data arrives.
        refreshLayout.finishLoadMore(true)
        this.loadingMore = true
        // Move to the next page before the request, because loadProducts reads page for its query
        // parameter.
        this.page++
        loadProducts()
    }

    override fun onRefresh(refreshLayout: RefreshLayout) {
        // As with load-more, the refresh indicator is closed right away, and the four requests
        // that follow run without waiting for one another.
        refreshLayout.finishRefresh(true)
        this.loadingMore = false
        // Resetting to page 1 with loadingMore false makes the next product response go to the
        // adapter as a first page.
        this.page = 1
        loadBigBanner()
        loadLittleBanner()
        loadSecKillTime()
        loadProducts()
    }

    /**
     * Created on first lookup and kept for the life of the activity; it maps view ids to the views
     * found for them.
     */
    private var viewCache: HashMap<Int, View?>? = null

    // Looks up a view by id once and keeps it for later calls
    fun findCachedViewById(viewId: Int): View? {
        if (viewCache == null) {
            viewCache = HashMap()
        }
        var view = viewCache!![viewId]
        // A null result is also stored, but the null check runs again on the next call, so an id
        // that was not found is looked up afresh each time.
        if (view == null) {
            view = findViewById(viewId)
            viewCache!![viewId] = view
        }
        return view
    }

    inner class BannerHolder : ViewHolder<BannerBean.BannerModel> {

        override fun getLayoutId(): Int {
            return R.layout.item_banner
        }

        /**
         * view and model are asserted non-null. The image URL comes from model.img, with a color
         * placeholder shown while it loads.
         */
        override fun onBind(view: View?, model: BannerBean.BannerModel?, position: Int, size: Int) {
            val iv = view!!.findViewById(R.id.iv) as ImageView
            Glide.with(this@PunctualSecKillAty).load(model!!.img).placeholder(R.color.line).into(iv)
        }

    }

    /**
     * Same binding as BannerHolder, but it inflates the small banner's own item layout.
     */
    inner class LittleBannerHolder : ViewHolder<BannerBean.BannerModel> {

        override fun getLayoutId(): Int {
            return R.layout.item_little_banner
        }

        override fun onBind(view: View?, model: BannerBean.BannerModel?, position: Int, size: Int) {
            val iv = view!!.findViewById(R.id.iv) as ImageView
            Glide.with(this@PunctualSecKillAty).load(model!!.img).placeholder(R.color.line).into(iv)
        }

    }

    private lateinit var littleBanner: BannerViewPager<BannerBean.BannerModel, LittleBannerHolder>

    private lateinit var bannerView: BannerViewPager<BannerBean.BannerModel, BannerHolder>

    /**
     * Nullable until initView runs, and later reached with !!, so loadProducts must not be called
     * before initView.
     */
    private var productAdapter: FourPlatesAdapter? = null

    /**
     * True for a load-more request and false after a refresh; read when a page arrives, both to
     * pick the adapter mode and to decide whether a failed request rolls back page.
     */
    private var loadingMore = false

    /**
     * Replaced by each product response, so it always holds the last page received and never the
     * full list.
     */
    private var products: ArrayList<HomeCommoditiesBean.HomeCommoditiesModel> = ArrayList()

    /**
     * 1-based page number; onRefresh resets it to 1 and onLoadMore raises it by one per request.
     */
    private var page = 1
}
