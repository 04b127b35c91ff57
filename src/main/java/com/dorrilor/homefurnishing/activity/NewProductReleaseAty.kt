/*
 * Shows a new-product screen: a clickable image banner above tabbed, vertically scrolling
 * commodity lists, with pull-to-refresh and a back button. initView starts two HTTP loads, one for
 * banner entries and one for commodity types. The types response builds the tab strip and a
 * ViewPager whose pages each create their own list and fetch that type's goods through loadGoods.
 * Each goods response fills the adapter stored at its page index and decides whether the banner
 * scrolls away with the list. Most view lookups go through findCachedView's per-activity map, and
 * onRefresh reloads only the banner.
 */
package com.dorrilor.homefurnishing.activity

import android.content.Context
import android.graphics.Color
import android.view.View
import android.view.ViewGroup
import android.view.animation.AccelerateInterpolator
import android.view.animation.DecelerateInterpolator
import android.widget.ImageView
import android.widget.LinearLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.PagerAdapter
import androidx.viewpager.widget.ViewPager
import com.bumptech.glide.Glide
import com.google.android.material.appbar.AppBarLayout
import com.gyf.immersionbar.ImmersionBar
import com.dorrilor.homefurnishing.R
import com.dorrilor.homefurnishing.base.BaseAty
import com.dorrilor.homefurnishing.bean.BannerBean
import com.dorrilor.homefurnishing.bean.CommodityTypeBean
import com.dorrilor.homefurnishing.bean.HomeCommoditiesBean
import com.dorrilor.homefurnishing.view.magicindicator.MagicIndicator
import com.dorrilor.homefurnishing.view.magicindicator.ViewPagerHelper
import com.dorrilor.homefurnishing.view.magicindicator.build.commonnavigator.CommonNavigator
import com.dorrilor.homefurnishing.view.magicindicator.build.commonnavigator.CommonNavigatorAdapter
import com.dorrilor.homefurnishing.view.magicindicator.build.commonnavigator.IPagerIndicator
import com.dorrilor.homefurnishing.view.magicindicator.build.commonnavigator.IPagerTitleView
import com.dorrilor.homefurnishing.view.magicindicator.build.commonnavigator.indicators.LinePagerIndicator
import com.dorrilor.homefurnishing.view.magicindicator.build.commonnavigator.titles.ScaleTransitionPagerTitleView
import com.scwang.smartrefresh.layout.SmartRefreshLayout
import com.zhpan.bannerview.BannerViewPager
import com.zhy.http.okhttp.OkHttpUtils
import com.zhy.http.okhttp.callback.StringCallback
import com.zhpan.bannerview.holder.HolderCreator
import com.zhpan.bannerview.holder.ViewHolder
import okhttp3.Call
import unnamed.FourPlatesAdapter
import unnamed.NetworkChecker
import com.scwang.smartrefresh.layout.listener.OnRefreshListener
import com.scwang.smartrefresh.layout.api.RefreshLayout
import unnamed.ActivityNavigator
import unnamed.DensityUtils
import unnamed.GsonHelper
import java.util.ArrayList
import java.util.HashMap

/**
 * Serves as the banner's holder factory through setHolderCreator(this) and as the refresh listener
 * registered in initData; views registered with setOnClickListener(this) report to onClick.
 */
class NewProductReleaseAty : BaseAty(), HolderCreator<NewProductReleaseAty.BannerHolder>, OnRefreshListener {

    /**
     * Assigned in initView and read by loadGoods responses for its layout params, so it must be
     * set before any goods response is handled.
     */
    lateinit var bannerView: BannerViewPager<BannerBean.BannerModel, BannerHolder>

    /**
     * Returns a new BannerHolder on every call, so holders share no state.
     */
    override fun createViewHolder(): BannerHolder {
        return BannerHolder()
    }

    /**
     * Binds one banner page: inflates item_banner and loads the model's img into its ImageView,
     * showing the line colour until the image arrives.
     */
    inner class BannerHolder : ViewHolder<BannerBean.BannerModel> {

        override fun getLayoutId(): Int {
            return R.layout.item_banner
        }

        override fun onBind(itemView: View?, data: BannerBean.BannerModel?, position: Int, size: Int) {
            val iv = itemView!!.findViewById<ImageView>(R.id.iv)
            Glide.with(this@NewProductReleaseAty)
                    .load(data!!.img)
                    .placeholder(R.color.line)
                    .into(iv)
        }
    }

    override fun initView() {
        // reset() clears earlier ImmersionBar settings before the purple status bar with light
        // icons is applied and content is fitted to the system windows.
        ImmersionBar.with(this)
                .reset()
                .fitsSystemWindows(true)
                .statusBarColor(R.color.purple)
                .statusBarDarkFont(false)
                .navigationBarColor(R.color.black33)
                .init()

        // Only queues the request; the types response later builds tabs and pages whose goods
        // callbacks read bannerView, which is assigned just below in this same call.
        loadCommodityTypes()

        bannerView = findViewById(R.id.bannerView)
        loadBanners()
    }

    override fun getLayoutId(): Int {
        return R.layout.aty_newproductrelease
    }

    /**
     * Registers this activity for pull-to-refresh and for back clicks, both views fetched through
     * the cache.
     */
    override fun initData() {
        (findCachedView(R.id.refreshLayout) as SmartRefreshLayout).setOnRefreshListener(this)

        (findCachedView(R.id.ll_back) as LinearLayout).setOnClickListener(this)


    }

    /**
     * Fetches banner entries and, on status 200, configures and fills bannerView; without a
     * network connection it returns at once and the banner keeps its current state.
     */
    fun loadBanners() {

        if (NetworkChecker.isNetworkUnavailable(this))
            return

        OkHttpUtils
                .get()
                .url("http://203.0.113.10:8091/sysPublicImages/MinKillBanner")
                .build()
                .execute(object : StringCallback() {

                    // A non-200 status leaves the banner untouched; a 200 with a null or empty
                    // list hides it, otherwise it is shown and rebuilt from the list.
                    override fun onResponse(response: String?, id: Int) {
                        val banner = GsonHelper.instance.gson.fromJson(response, BannerBean::class.java)
                        if (banner.status == 200) {
                            if (banner.data != null && banner.data!!.size > 0) {
                                bannerView.visibility = View.VISIBLE
                                val pager = bannerView
                                // Autoplay with looping, a 3000 ms pause between pages and a 1200
                                // ms page transition.
                                pager.setAutoPlay(true)
                                pager.setCanLoop(true)
                                pager.setInterval(3000)
                                pager.setPageStyle(2)
                                pager.setScrollDuration(1200)
                                pager.setIndicatorStyle(4)
                                pager.setIndicatorGap(DensityUtils.dpToPx(this@NewProductReleaseAty, 8))
                                pager.setIndicatorGravity(4)
                                pager.setIndicatorOrientation(0)
                                pager.setIndicatorSlideMode(0)
                                pager.setIndicatorRadius(DensityUtils.dpToPx(this@NewProductReleaseAty, 4))
                                // it is the clicked page index into banner.data; urlType picks the
                                // destination, and any value other than "1", "2" or "3" does
                                // nothing.
                                pager.setOnPageClickListener(BannerViewPager.OnPageClickListener {
                                    when (banner.data!![it].urlType) {
                                        "1" -> {
                                            // Type "1" treats urlCode as a shop id.
                                            ActivityNavigator.startActivity(
                                                this@NewProductReleaseAty,
                                                StoreAty::class.java,
                                                "shopId" to banner.data!![it].urlCode)
                                        }

                                        "2" -> {
                                            // Type "2" treats urlCode as a commodity id and passes
                                            // the banner image as the detail header, with an empty
                                            // store value.
                                            ActivityNavigator.startActivity(
                                                this@NewProductReleaseAty,
                                                CommodityDetailsAty::class.java,
                                                    "commodityId" to banner.data!![it].urlCode,
                                                    "commodityHead" to banner.data!![it].img,
                                                    "store" to "")
                                        }

                                        "3" -> {
                                            // Type "3" treats urlCode as a web address and appends
                                            // the USER_ID value read from presenter: a urlCode of
                                            // A with user 42 becomes A?userId=42.
                                            ActivityNavigator.startActivity(
                                                this@NewProductReleaseAty,
                                                AgentWebAty::class.java,
                                                "url" to "${banner.data!![it].urlCode}?userId=${presenter!!.get("USER_ID", "")}")
                                        }
                                    }
                                })
                                // First colour and width apply to the other pages' sliders, second
                                // to the current one: white 8 dp versus orange 15 dp.
                                pager.setIndicatorSliderColor(resources.getColor(R.color.white), resources.getColor(R.color.orange))
                                pager.setIndicatorSliderWidth(DensityUtils.dpToPx(this@NewProductReleaseAty, 8), DensityUtils.dpToPx(this@NewProductReleaseAty, 15))
                                // The holder creator has to be set before create(), which builds
                                // the pages from banner.data.
                                pager.setHolderCreator(this@NewProductReleaseAty)
                                pager.create(banner.data)
                            } else {
                                bannerView.visibility = View.GONE
                            }
                        }
                    }

                    override fun onError(call: Call?, e: Exception?, id: Int) {
                        e.toString()
                    }
                })
    }

    /**
     * Keyed by view id and filled lazily by findCachedView.
     */
    private val viewCache = HashMap<Int, View?>()
    /**
     * One adapter slot per filtered commodity type, indexed like the ViewPager pages; assigned in
     * the types response and each slot stays null until its page is instantiated, so loadGoods can
     * only run after that.
     */
    private lateinit var fourPlatesListAdapter: Array<FourPlatesAdapter?>

    /**
     * Fetches all commodity types, keeps those with goodsType 1 and uses that one list for both
     * tab titles and ViewPager pages, so tab index and page index always match.
     */
    fun loadCommodityTypes() {

        if (NetworkChecker.isNetworkUnavailable(this))
            return

        OkHttpUtils
                .get()
                .url("http://203.0.113.10:8091/goodsType/getAll")
                .build()
                .execute(object : StringCallback() {

                    override fun onResponse(response: String?, id: Int) {
                        val bean = GsonHelper.instance.gson.fromJson(response, CommodityTypeBean::class.java)
                        if (bean.status == 200) {
                            // Example: entries with goodsType 1, 2, 1 give two tabs, built from
                            // the first and third entries in server order.
                            val types = ArrayList<CommodityTypeBean.CommodityTypeModel>()
                            val size = bean.data!!.size
                            for (i in 0 until size) {
                                if (bean.data!![i].goodsType == 1) {
                                    types.add(bean.data!![i])
                                }

                            }
                            val commonNavigator = CommonNavigator(this@NewProductReleaseAty)
                            commonNavigator.setAdapter(object : CommonNavigatorAdapter() {

                                override fun getCount(): Int {
                                    return types.size
                                }

                                override fun getIndicator(context: Context?): IPagerIndicator {
                                    val indicator = LinePagerIndicator(context)
                                    // MODE_EXACTLY draws the line at lineWidth, 20 dp, rather than
                                    // at the title's width.
                                    indicator.mode = LinePagerIndicator.MODE_EXACTLY
                                    indicator.lineHeight = DensityUtils.dpToPx(this@NewProductReleaseAty, 2).toFloat()
                                    indicator.lineWidth = DensityUtils.dpToPx(this@NewProductReleaseAty, 20).toFloat()
                                    indicator.roundRadius = DensityUtils.dpToPx(this@NewProductReleaseAty, 2).toFloat()
                                    indicator.startInterpolator = AccelerateInterpolator()
                                    indicator.endInterpolator = DecelerateInterpolator()
                                    indicator.setColors(Color.WHITE)
                                    return indicator
                                }


                                override fun getTitleView(context: Context?, index: Int): IPagerTitleView {
                                    val titleView = ScaleTransitionPagerTitleView(context)
                                    // detail is the tab label; getPageTitle returns the same
                                    // field.
                                    titleView.text = types[index].detail
                                    titleView.textSize = 16f
                                    titleView.normalColor = Color.WHITE
                                    titleView.selectedColor = Color.WHITE
                                    // Tapping a tab moves the pager to that index; pager swipes
                                    // update the tabs through ViewPagerHelper.bind below.
                                    titleView.setOnClickListener {
                                        val pager = findCachedView(R.id.goodsViewPager) as ViewPager
                                        pager.currentItem = index
                                    }
                                    return titleView
                                }
                            })
                            val indicator = findCachedView(R.id.magicIndicator) as MagicIndicator
                            indicator.setNavigator(commonNavigator)

                            // All three arrays are sized once from types and filled per page in
                            // instantiateItem.
                            fourPlatesListAdapter = arrayOfNulls(types.size)
                            val recyclerViews = arrayOfNulls<RecyclerView>(types.size)
                            val layoutManagers = arrayOfNulls<LinearLayoutManager>(types.size)

                            val pager = findCachedView(R.id.goodsViewPager) as ViewPager
                            pager.adapter = object : PagerAdapter() {
                                // Removes only the view; the adapter slot keeps its last adapter
                                // until the page is created again, which replaces it and refetches
                                // its goods.
                                override fun destroyItem(container: ViewGroup, position: Int, `object`: Any) {
                                    container.removeView(`object` as View)
                                }

                                override fun getCount(): Int {
                                    return types.size
                                }

                                override fun isViewFromObject(view: View, `object`: Any): Boolean {
                                    return view == `object`
                                }

                                override fun getPageTitle(position: Int): CharSequence? {
                                    return types[position].detail
                                }

                                // Each time the pager creates a page it builds a new list, layout
                                // manager and adapter for that position, then requests that type's
                                // goods; the adapter must be stored before loadGoods because the
                                // response writes into fourPlatesListAdapter[position].
                                override fun instantiateItem(container: ViewGroup, position: Int): Any {
                                    recyclerViews[position] = RecyclerView(this@NewProductReleaseAty)
                                    layoutManagers[position] = LinearLayoutManager(this@NewProductReleaseAty, LinearLayoutManager.VERTICAL, false)
                                    recyclerViews[position]!!.layoutManager = layoutManagers[position]
                                    recyclerViews[position]!!.addOnScrollListener(object : RecyclerView.OnScrollListener() {

                                        // Pauses image loading while the list is dragged or
                                        // flinging and resumes when it stops; Glide.with(activity)
                                        // covers every image request of this activity, banner
                                        // included.
                                        override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                                            if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                                                Glide.with(this@NewProductReleaseAty).resumeRequests()
                                            } else {
                                                Glide.with(this@NewProductReleaseAty).pauseRequests()
                                            }
                                        }
                                    })
                                    fourPlatesListAdapter[position] = FourPlatesAdapter(this@NewProductReleaseAty, 2)
                                    recyclerViews[position]!!.adapter = fourPlatesListAdapter[position]
                                    fourPlatesListAdapter[position]!!.setOnItemClickListener(object : FourPlatesAdapter.OnItemClickListener {

                                        // Here position is the clicked item's index, shadowing the
                                        // page position; the detail screen gets the item's id and
                                        // image with an empty store value.
                                        override fun onItemClick(position: Int, model: HomeCommoditiesBean.HomeCommoditiesModel) {
                                            ActivityNavigator.startActivity(
                                                this@NewProductReleaseAty,
                                                CommodityDetailsAty::class.java,
                                                    "commodityId" to model.id,
                                                    "commodityHead" to model.img,
                                                    "store" to "")
                                        }
                                    })
                                    loadGoods(types[position].id, position)
                                    container.addView(recyclerViews[position])
                                    return recyclerViews[position]!!
                                }
                            }
                            // Links indicator and pager so swiping the pager moves the tab
                            // highlight.
                            ViewPagerHelper.bind(findCachedView(R.id.magicIndicator) as MagicIndicator, findCachedView(R.id.goodsViewPager) as ViewPager)

                        }
                    }

                    override fun onError(call: Call?, e: Exception?, id: Int) {
                        e.toString()
                    }
                })
    }

    /**
     * Requests up to 1000 goods of one type (sent as style) in a single page and fills the adapter
     * at position; without a network connection it returns at once.
     */
    private fun loadGoods(id: String, position: Int) {

        if (NetworkChecker.isNetworkUnavailable(this))
            return

        OkHttpUtils
                .get()
                .url("http://203.0.113.10:8091/goods/getMinKillList/4")
                .addParams("page", "1")
                .addParams("size", "1000")
                .addParams("style", id)
                .build()
                .execute(object : StringCallback() {

                    // Inside this callback id is the request's Int id, not the type id passed to
                    // loadGoods.
                    override fun onResponse(response: String?, id: Int) {
                        val bean = GsonHelper.instance.gson.fromJson(response, HomeCommoditiesBean::class.java)
                        if (bean.status == 200) {
                            // The banner's scroll flag follows whichever goods response is handled
                            // last: SCROLL lets the banner collapse as the list scrolls, NO_SCROLL
                            // keeps it fixed when that list is empty.
                            val params = bannerView.layoutParams as AppBarLayout.LayoutParams
                            if (bean.data != null && bean.data!!.size > 0) {
                                fourPlatesListAdapter[position]!!.setData(bean.data!!, false)
                                params.scrollFlags = AppBarLayout.LayoutParams.SCROLL_FLAG_SCROLL
                            } else {
                                fourPlatesListAdapter[position]!!.setData(ArrayList(), false)
                                params.scrollFlags = AppBarLayout.LayoutParams.SCROLL_FLAG_NO_SCROLL
                            }
                            // Reassigning the params makes the layout apply the new flag.
                            bannerView.layoutParams = params
                            fourPlatesListAdapter[position]!!.notifyDataSetChanged()
                        }
                    }

                    override fun onError(call: Call?, e: Exception?, id: Int) {
                        e.toString()
                    }
                })
    }

    /**
     * Ends the refresh animation at once and reloads only the banner; the goods lists are not
     * fetched again.
     */
    override fun onRefresh(refreshLayout: RefreshLayout) {
        refreshLayout.setEnableLoadMore(true)
        refreshLayout.finishRefresh(true)
        loadBanners()
    }

    /**
     * Only the back view is registered in initData, so any other id falls through.
     */
    override fun onClick(v: View) {
        when (v.id) {
            R.id.ll_back -> finish()
        }
    }

    /**
     * 减少findViewById因未缓存的性能
     */
    fun findCachedView(id: Int): View? {
        // A null lookup is stored as well, but because the check is on null it is looked up again
        // next time; only views that were found are reused.
        var view: View? = viewCache[id]
        if (view == null) {
            view = findViewById(id)
            viewCache[id] = view
        }
        return view
    }
}
