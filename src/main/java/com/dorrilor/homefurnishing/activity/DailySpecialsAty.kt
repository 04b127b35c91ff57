/*
 * Builds a daily-specials screen with a banner carousel on top, a tab strip of commodity types,
 * and a ViewPager with one goods list per type. initView starts two requests: the types request
 * and the banners request. When the types response arrives, it builds the tabs and the pager
 * adapter. Each page the pager creates then requests the goods for its type, and that response
 * fills the page's adapter and sets whether the banner collapses. The banner view and the per-page
 * adapter array are the state these callbacks share, and pull-to-refresh reloads only the banners.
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
import com.zhpan.bannerview.holder.ViewHolder
import com.zhpan.bannerview.holder.HolderCreator
import okhttp3.Call
import unnamed.FourPlatesAdapter
import unnamed.GsonHelper
import unnamed.ActivityNavigator
import com.scwang.smartrefresh.layout.listener.OnRefreshListener
import com.scwang.smartrefresh.layout.api.RefreshLayout
import unnamed.ViewIds
import unnamed.NetworkChecker
import unnamed.DensityUtils

/**
 * The activity is its own banner holder factory, passed to the banner with setHolderCreator, and
 * its own pull-to-refresh listener, registered in initData.
 */
class DailySpecialsAty: BaseAty(), HolderCreator<DailySpecialsAty.ImageBannerHolder>, OnRefreshListener {

    override fun getLayoutId(): Int = R.layout.aty_dailyspecials

    /**
     * loadCommodityTypes starts before bannerView is assigned. Its goods requests read bannerView
     * only later, inside network callbacks, by which time the assignment below has run.
     */
    override fun initView() {
        ImmersionBar.with(this).reset().fitsSystemWindows(true).statusBarColor(R.color.orange).statusBarDarkFont(false)
                .navigationBarColor(R.color.black33).init()
        loadCommodityTypes()
        bannerView = findViewById(R.id.bannerView)
        loadBanners()
    }

    /**
     * Only the back button is handled here; any other clicked view id falls through and does
     * nothing.
     */
    override fun onClick(v: View) {
        when (v.id) {
            R.id.ll_back -> finish()
            else -> {}
        }
    }

    /**
     * The refresh layout and the back button both call back into this activity, through onRefresh
     * and onClick.
     */
    override fun initData() {
        findViewById<SmartRefreshLayout>(ViewIds.refreshLayout).setOnRefreshListener(this)
        findViewById<LinearLayout>(ViewIds.ll_back).setOnClickListener(this)
    }

    /**
     * When the network is unavailable this returns at once, leaving the banner as it was. A
     * non-200 status also leaves it untouched. Only a 200 response either fills the banner or
     * hides it.
     */
    private fun loadBanners() {
        if (NetworkChecker.isNetworkUnavailable(this)) {
            return
        }
        OkHttpUtils.get()
                .url("http://203.0.113.10:8091/sysPublicImages/MinKillBanner")
                .build()
                .execute(object : StringCallback() {
                    override fun onResponse(s: String?, i: Int) {
                        val bannerBean = GsonHelper.instance.gson.fromJson(s, BannerBean::class.java)
                        if (bannerBean.status == 200) {
                            // The banner is shown and configured only for a non-empty list; a null
                            // or empty list hides it completely.
                            if (bannerBean.data != null && bannerBean.data!!.size > 0) {
                                bannerView.visibility = View.VISIBLE
                                val pager = bannerView
                                pager.setAutoPlay(true)
                                pager.setCanLoop(true)
                                // Auto-play waits 3000 ms between pages, and each page change
                                // animates over 1200 ms.
                                pager.setInterval(3000)
                                pager.setPageStyle(2)
                                pager.setScrollDuration(1200)
                                pager.setIndicatorStyle(4)
                                // Indicator sizes are given in dp and converted to pixels for this
                                // screen's density: an 8 dp gap between dots and a 4 dp radius.
                                pager.setIndicatorGap(DensityUtils.dpToPx(this@DailySpecialsAty, 8))
                                pager.setIndicatorGravity(4)
                                pager.setIndicatorOrientation(0)
                                pager.setIndicatorSlideMode(0)
                                pager.setIndicatorRadius(DensityUtils.dpToPx(this@DailySpecialsAty, 4))
                                // open a shop, a commodity or a web page depending on the banner's url type
                                pager.setOnPageClickListener(BannerViewPager.OnPageClickListener {
                                    // The click index selects from the list in this same response,
                                    // so clicks stay in step with the pages created below. An
                                    // urlType other than "1", "2" or "3" opens nothing. For "3",
                                    // the stored USER_ID, or an empty string if none is stored, is
                                    // appended as a userId query parameter to urlCode.
                                    when(bannerBean.data!![it].urlType) {
                                        "1" -> ActivityNavigator.startActivity(this@DailySpecialsAty, StoreAty::class.java, "shopId" to bannerBean.data!![it].urlCode)
                                        "2" -> ActivityNavigator.startActivity(this@DailySpecialsAty, CommodityDetailsAty::class.java, "commodityId" to bannerBean.data!![it].urlCode, "commodityHead" to bannerBean.data!![it].img, "store" to "")
                                        "3" -> ActivityNavigator.startActivity(this@DailySpecialsAty, AgentWebAty::class.java, "url" to bannerBean.data!![it].urlCode+"?userId="+presenter!!.get("USER_ID", ""))
                                    }
                                })
                                // The two slider colours are white and orange, in that order; the
                                // call after it gives two widths, 8 dp and 15 dp, in the same
                                // order.
                                pager.setIndicatorSliderColor(resources.getColor(R.color.white), resources.getColor(R.color.orange))
                                pager.setIndicatorSliderWidth(DensityUtils.dpToPx(this@DailySpecialsAty, 8), DensityUtils.dpToPx(this@DailySpecialsAty, 15))
                                // All settings are applied before create, which builds the pages
                                // from the banner list using holders made by createViewHolder.
                                pager.setHolderCreator(this@DailySpecialsAty)
                                pager.create(bannerBean.data)
                            } else {
                                bannerView.visibility = View.GONE
                            }
                        }
                    }

                    override fun onError(call: Call?, e: java.lang.Exception?, id: Int) {
                        e.toString()
                    }

                })
    }

    /**
     * Fetches every commodity type and, on a 200 status, builds both the tab strip and the pager
     * from the filtered list. If the network is unavailable, or the status is not 200, no tabs or
     * pages are built.
     */
    private fun loadCommodityTypes() {
        if (NetworkChecker.isNetworkUnavailable(this)) {
            return
        }
        OkHttpUtils.get()
                .url("http://203.0.113.10:8091/goodsType/getAll")
                .build()
                .execute(object : StringCallback() {
                    override fun onResponse(s: String?, i: Int) {
                        val commodityTypeBean = GsonHelper.instance.gson.fromJson(s, CommodityTypeBean::class.java)
                        if (commodityTypeBean.status == 200) {
                            // only types with goodsType 1 get a tab
                            val goodsTypes = ArrayList<CommodityTypeBean.CommodityTypeModel>()
                            (0 until commodityTypeBean.data!!.size).forEach {
                                if (commodityTypeBean.data!![it].goodsType == 1) {
                                    goodsTypes.add(commodityTypeBean.data!![it])
                                }
                            }
                            val navigator = CommonNavigator(this@DailySpecialsAty)
                            navigator.adapter = object : CommonNavigatorAdapter() {
                                override fun getCount(): Int {
                                    return goodsTypes.size
                                }

                                // Tapping a title switches the pager to that title's index,
                                // looking the pager up again on every tap.
                                override fun getTitleView(context: Context?, i: Int): IPagerTitleView {
                                    val commodityPagerTitleView = ScaleTransitionPagerTitleView(context)
                                    commodityPagerTitleView.text = goodsTypes[i].detail
                                    commodityPagerTitleView.textSize = 16f
                                    // Normal and selected colours are both white, so text colour
                                    // does not change with selection.
                                    commodityPagerTitleView.normalColor = Color.WHITE
                                    commodityPagerTitleView.selectedColor = Color.WHITE
                                    commodityPagerTitleView.setOnClickListener {
                                        val viewPager = findViewById<ViewPager>(ViewIds.goodsViewPager)
                                        viewPager.currentItem = i
                                    }
                                    return commodityPagerTitleView
                                }

                                override fun getIndicator(context: Context?): IPagerIndicator {
                                    val indicator = LinePagerIndicator(context)
                                    // In MODE_EXACTLY the underline keeps the fixed 20 dp width
                                    // set below instead of following the title width. It is 2 dp
                                    // tall, with 2 dp rounded corners.
                                    indicator.mode = LinePagerIndicator.MODE_EXACTLY
                                    indicator.lineHeight = DensityUtils.dpToPx(this@DailySpecialsAty, 2).toFloat()
                                    indicator.lineWidth = DensityUtils.dpToPx(this@DailySpecialsAty, 20).toFloat()
                                    indicator.roundRadius = DensityUtils.dpToPx(this@DailySpecialsAty, 2).toFloat()
                                    indicator.startInterpolator = AccelerateInterpolator()
                                    indicator.endInterpolator = DecelerateInterpolator()
                                    indicator.setColors(Color.WHITE)
                                    return indicator
                                }
                            }

                            findViewById<MagicIndicator>(ViewIds.magicIndicator).setNavigator(navigator)

                            // One slot per tab. Each slot stays null until its page is
                            // instantiated, and a later types response replaces the whole array.
                            fourPlatesListAdapter = arrayOfNulls(goodsTypes.size)
                            val recyclers = arrayOfNulls<RecyclerView>(goodsTypes.size)
                            val layoutManagers = arrayOfNulls<LinearLayoutManager>(goodsTypes.size)
                            val goodsViewPager = findViewById<ViewPager>(ViewIds.goodsViewPager)
                            goodsViewPager.adapter = object : PagerAdapter() {
                                override fun getCount(): Int {
                                    return goodsTypes.size
                                }

                                override fun destroyItem(container: ViewGroup, position: Int, item: Any) {
                                    container.removeView(item as View)
                                }

                                override fun isViewFromObject(view: View, o: Any): Boolean {
                                    return view == o
                                }

                                // A page gets a fresh RecyclerView, layout manager and adapter
                                // each time the ViewPager instantiates it. A page destroyed and
                                // recreated while swiping therefore sends a new goods request.
                                override fun instantiateItem(container: ViewGroup, position: Int): Any {
                                    recyclers[position] = RecyclerView(this@DailySpecialsAty)
                                    layoutManagers[position] = LinearLayoutManager(this@DailySpecialsAty, LinearLayoutManager.VERTICAL, false)
                                    recyclers[position]!!.layoutManager = layoutManagers[position]
                                    // pause image loading while the list scrolls
                                    recyclers[position]!!.addOnScrollListener(object : RecyclerView.OnScrollListener() {
                                        // Glide requests for the whole activity pause while any
                                        // page is dragging or settling and resume once it goes
                                        // idle, so no images load mid-scroll.
                                        override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                                            if (newState == RecyclerView.SCROLL_STATE_IDLE)
                                                Glide.with(this@DailySpecialsAty).resumeRequests()
                                            else
                                                Glide.with(this@DailySpecialsAty).pauseRequests()
                                        }
                                    })
                                    // The adapter is stored in its slot before the goods request
                                    // below starts, because the response writes into
                                    // fourPlatesListAdapter at this position.
                                    fourPlatesListAdapter[position] = FourPlatesAdapter(this@DailySpecialsAty, 2)
                                    recyclers[position]!!.adapter = fourPlatesListAdapter[position]
                                    fourPlatesListAdapter[position]!!.setOnItemClickListener(object : FourPlatesAdapter.OnItemClickListener {
                                        override fun onItemClick(pos: Int, model: HomeCommoditiesBean.HomeCommoditiesModel) {
                                            // A tapped item opens the commodity details with its
                                            // id and image and an empty store value.
                                            ActivityNavigator.startActivity(this@DailySpecialsAty, CommodityDetailsAty::class.java, "commodityId" to model.id, "commodityHead" to model.img, "store" to "")
                                        }
                                    })
                                    // The type's id is sent as the style parameter, so this page
                                    // lists only goods of its own type.
                                    loadGoodsByStyle(goodsTypes[position].id, position)
                                    container.addView(recyclers[position])
                                    // The RecyclerView itself is the page key, which is why
                                    // isViewFromObject compares by equality and destroyItem casts
                                    // it back to a View.
                                    return recyclers[position]!!
                                }

                                override fun getPageTitle(position: Int): String {
                                    return goodsTypes[position].detail
                                }
                            }

                            // Binding links pager scrolling and selection to the tab strip, so
                            // swiping moves the underline and highlights the matching title.
                            ViewPagerHelper.bind(findViewById(ViewIds.magicIndicator), findViewById(ViewIds.goodsViewPager))
                        }
                    }

                    override fun onError(call: Call?, e: java.lang.Exception?, id: Int) {
                        e.toString()
                    }

                })
    }

    /**
     * A new holder is made each time the banner asks, and its onBind fills the view of the layout
     * that getLayoutId returns.
     */
    override fun createViewHolder(): ImageBannerHolder {
        return ImageBannerHolder()
    }

    inner class ImageBannerHolder: ViewHolder<BannerBean.BannerModel> {
        override fun getLayoutId(): Int {
            return R.layout.item_banner
        }

        override fun onBind(itemView: View?, data: BannerBean.BannerModel?, pos: Int, size: Int) {
            // The image view comes from item_banner, and the line colour shows as a placeholder
            // until the banner's img has loaded.
            val iv = itemView!!.findViewById<ImageView>(R.id.iv)
            val requestManager = Glide.with(this@DailySpecialsAty)
            requestManager.load(data!!.img)
                     .placeholder(R.color.line)
                    .into(iv)
        }
    }

    /**
     * Requests page 1 with a size of 1000, so a type's goods arrive in one response with no
     * further paging. Offline, it returns without touching the adapter, leaving the page empty.
     */
    private fun loadGoodsByStyle(style: String, position: Int) {
        if (NetworkChecker.isNetworkUnavailable(this)) {
            return
        }
        OkHttpUtils.get()
                .url("http://203.0.113.10:8091/goods/getMinKillList/3")
                .addParams("page", "1")
                .addParams("size", "1000")
                .addParams("style", style)
                .build()
                .execute(object : StringCallback() {
                    override fun onResponse(s: String?, i: Int) {
                        val homeCommoditiesBean = GsonHelper.instance.gson.fromJson(s, HomeCommoditiesBean::class.java)
                        if (homeCommoditiesBean.status == 200) {
                            // the banner only scrolls away when the page has goods
                            val layoutParams = bannerView.layoutParams as AppBarLayout.LayoutParams
                            if (homeCommoditiesBean.data != null) {
                                // With goods, the banner scrolls away as the list scrolls. With a
                                // null or empty list, the page gets an empty list and the banner
                                // stays fixed.
                                if (homeCommoditiesBean.data!!.size > 0) {
                                    fourPlatesListAdapter[position]!!.setData(homeCommoditiesBean.data!!, false)
                                    layoutParams.scrollFlags = AppBarLayout.LayoutParams.SCROLL_FLAG_SCROLL
                                } else {
                                    fourPlatesListAdapter[position]!!.setData(ArrayList(), false)
                                    layoutParams.scrollFlags = AppBarLayout.LayoutParams.SCROLL_FLAG_NO_SCROLL
                                }
                            } else {
                                fourPlatesListAdapter[position]!!.setData(ArrayList(), false)
                                layoutParams.scrollFlags = AppBarLayout.LayoutParams.SCROLL_FLAG_NO_SCROLL
                            }
                            // The changed flag takes effect only once the params are set back on
                            // the view.
                            bannerView.layoutParams = layoutParams
                            fourPlatesListAdapter[position]!!.notifyDataSetChanged()
                        }
                    }

                    override fun onError(call: Call?, e: java.lang.Exception?, id: Int) {
                        e.toString()
                    }
                })
    }

    /**
     * The refresh indicator is closed at once as successful, before the banner request even
     * starts. Types and goods are not reloaded here.
     */
    override fun onRefresh(refreshLayout: RefreshLayout) {
        refreshLayout.finishRefresh(true)
        loadBanners()
    }

    /**
     * Assigned in initView and read by the banner and goods callbacks.
     */
    private lateinit var bannerView: BannerViewPager<BannerBean.BannerModel, ImageBannerHolder>
    /**
     * Assigned only when the types response arrives; each page's goods request starts after its
     * own slot is filled.
     */
    private lateinit var fourPlatesListAdapter: Array<FourPlatesAdapter?>
}
