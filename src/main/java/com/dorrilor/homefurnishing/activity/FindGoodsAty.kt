/*
 * Shows a banner carousel above a tabbed pager of commodity lists, all filled from HTTP requests.
 * initView styles the status bar, then starts the commodity-type request and the banner request.
 * The types response builds both the MagicIndicator tabs and the ViewPager pages from one filtered
 * list, so tab i and page i always refer to the same type. Each page gets its own RecyclerView and
 * FourPlatesAdapter, stored by position in fourPlatesListAdapter; loadGoodsList later fills that
 * slot and also changes whether the banner scrolls away. Pull-to-refresh reloads only the banner.
 */
package com.dorrilor.homefurnishing.activity

import android.content.Context
import android.graphics.Color
import android.view.View
import android.view.ViewGroup
import android.view.animation.AccelerateInterpolator
import android.view.animation.DecelerateInterpolator
import android.widget.ImageView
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
import com.zhpan.bannerview.BannerViewPager
import com.zhy.http.okhttp.OkHttpUtils
import com.zhy.http.okhttp.callback.StringCallback
import kotlinx.android.synthetic.main.aty_findgoods.*
import com.zhpan.bannerview.holder.ViewHolder
import com.zhpan.bannerview.holder.HolderCreator
import okhttp3.Call
import unnamed.DensityUtils
import unnamed.FourPlatesAdapter
import unnamed.GsonHelper
import unnamed.ActivityNavigator
import com.scwang.smartrefresh.layout.listener.OnRefreshListener
import com.scwang.smartrefresh.layout.api.RefreshLayout
import unnamed.NetworkChecker

/**
 * Implements HolderCreator so the banner asks this activity for its page holders, and
 * OnRefreshListener so the refresh layout can call onRefresh.
 */
class FindGoodsAty : BaseAty(), HolderCreator<FindGoodsAty.BannerViewHolder>,
    OnRefreshListener {
    override fun getLayoutId(): Int = R.layout.aty_findgoods
    private lateinit var bannerView: BannerViewPager<BannerBean.BannerModel, BannerViewHolder>
    /**
     * Has one slot per visible commodity type, indexed by pager position. The array is created in
     * the types callback, and each slot stays null until its page is instantiated.
     */
    private lateinit var fourPlatesListAdapter:Array<FourPlatesAdapter?>
    override fun initView() {
        ImmersionBar.with(this)
            .reset()
            .fitsSystemWindows(true)
            .statusBarColor(R.color.blueLight)
            .statusBarDarkFont(false)
            .navigationBarColor(R.color.black33)
            .init()

        // The types request is started before bannerView is assigned. Its callback then builds the
        // tabs, the pages and, through loadGoodsList, the goods lists.
        loadCommodityTypes()

        bannerView = findViewById(R.id.bannerView)
        loadBanners()
    }

    override fun initData() {
        refreshLayout.setOnRefreshListener(this)
        // Back-button taps are sent to this activity's onClick.
        ll_back.setOnClickListener(this)
    }


    fun loadBanners() {
        // With no network, no request is made and the banner keeps whatever state it already had.
        if (NetworkChecker.isNetworkUnavailable(this)) {
            return
        }
        val url = "http://203.0.113.1:8091/sysPublicImages/MinKillBanner"
        OkHttpUtils.get().url(url).build().execute(object : StringCallback() {
            override fun onResponse(response: String?, id: Int) {
                // Only status 200 is acted on. Any other status leaves the banner's visibility and
                // content unchanged.
                val banner = GsonHelper.instance.gson.fromJson(response, BannerBean::class.java)
                if (banner.status == 200) {
                    if (banner.data != null && banner.data!!.size > 0) {
                        bannerView.visibility = View.VISIBLE
                        // Banner pages auto-advance every 3000 ms in a loop, with a 1200 ms scroll
                        // animation. Indicator gap, radius and slider widths are given in dp and
                        // converted to pixels for this activity.
                        bannerView.setAutoPlay(true)
                            .setCanLoop(true)
                            .setInterval(3000)
                            .setPageStyle(2)
                            .setScrollDuration(1200)
                            .setIndicatorStyle(4)
                            .setIndicatorGap(DensityUtils.dpToPx(this@FindGoodsAty, 8))
                            .setIndicatorGravity(4)
                            .setIndicatorOrientation(0)
                            .setIndicatorSlideMode(0)
                            .setIndicatorRadius(DensityUtils.dpToPx(this@FindGoodsAty, 4))
                            .setOnPageClickListener(object:BannerViewPager.OnPageClickListener{
                                override fun onPageClick(position: Int) {
                                    // urlType chooses where a tap goes: "1" opens a store by
                                    // shopId, "2" opens commodity details, and "3" opens a web
                                    // page with the stored USER_ID appended. For example, urlCode
                                    // "page" with USER_ID "42" becomes "page?userId=42". Any other
                                    // urlType does nothing.
                                    when(banner.data!![position].urlType){
                                        "1"->{
                                            ActivityNavigator.startActivity(this@FindGoodsAty, StoreAty::class.java, "shopId" to banner.data!![position].urlCode)
                                        }
                                        "2"->{
                                            ActivityNavigator.startActivity(this@FindGoodsAty, CommodityDetailsAty::class.java, "commodityId" to banner.data!![position].urlCode, "commodityHead" to banner.data!![position].img, "store" to "")
                                        }
                                        "3"->{
                                            ActivityNavigator.startActivity(this@FindGoodsAty, AgentWebAty::class.java, "url" to banner.data!![position].urlCode+"?userId="+presenter!!.get("USER_ID", "").toString())
                                        }
                                    }
                                }

                            })
                            .setIndicatorSliderColor(
                                resources.getColor(R.color.white), resources.getColor(
                                    R.color.blueLight
                                )
                            )
                            .setIndicatorSliderWidth(DensityUtils.dpToPx(this@FindGoodsAty, 8), DensityUtils.dpToPx(
                                this@FindGoodsAty, 15))
                            .setHolderCreator(this@FindGoodsAty)
                            .create(banner.data)
                    } else {
                        // A null or empty banner list hides the carousel completely.
                        bannerView.visibility = View.GONE
                    }
                }
            }

            override fun onError(call: Call?, e: Exception?, id: Int) {
                val msg = e.toString()

            }
        })
    }

    override fun createViewHolder(): BannerViewHolder {
        // A new holder is returned on every call, so pages never share a holder.
        return BannerViewHolder()
    }

    /**
     * Declared inner so onBind can pass the enclosing activity to Glide.
     */
    inner class BannerViewHolder : ViewHolder<BannerBean.BannerModel> {
        override fun getLayoutId(): Int {
            return R.layout.item_banner
        }

        override fun onBind(
            view: View?,
            data: BannerBean.BannerModel?,
            position: Int,
            size: Int
        ) {
            val iv = view!!.findViewById<ImageView>(R.id.iv)
            // Shows the line colour as a placeholder until the image at data.img has loaded.
            Glide.with(this@FindGoodsAty)
                .load(data!!.img)
                .placeholder(R.color.line)
                .into(iv)
        }
    }

    fun loadCommodityTypes(){
        if (NetworkChecker.isNetworkUnavailable(this)) {
            return
        }
        val url = "http://203.0.113.1:8091/goodsType/getAll"
        OkHttpUtils.get().url(url).build().execute(object :StringCallback(){
            override fun onResponse(response: String?, id: Int) {
                val bean =
                    GsonHelper.instance.gson.fromJson(response, CommodityTypeBean::class.java)

                if (bean.status==200){
                    // Keeps only types whose goodsType is 1, in their original order. These
                    // positions become the tab and page indices. For example, goodsType values [1,
                    // 2, 1] produce two tabs, and tab 1 maps to data[2].
                    var types=ArrayList<CommodityTypeBean.CommodityTypeModel>()
                    for (i in 0 until bean.data!!.size){
                        if (bean.data!![i].goodsType==1){
                            types.add(bean.data!![i])
                        }
                    }
                    var commonNavigator=CommonNavigator(this@FindGoodsAty)
                    commonNavigator.setAdapter(object :CommonNavigatorAdapter(){
                        // Returns the same count as the pager adapter, so every tab has a matching
                        // page.
                        override fun getCount(): Int {
                            return types.size
                        }

                        // Draws a fixed 20 dp by 2 dp white line with 2 dp rounded corners. The
                        // line accelerates at its start and decelerates at its end as it moves
                        // between tabs.
                        override fun getIndicator(context: Context): IPagerIndicator {
                            val indicator = LinePagerIndicator(context)
                                indicator.mode = LinePagerIndicator.MODE_EXACTLY
                                indicator.lineHeight =
                                    DensityUtils.dpToPx(this@FindGoodsAty, 2).toFloat()
                                indicator.lineWidth =
                                    DensityUtils.dpToPx(this@FindGoodsAty, 20).toFloat()
                                indicator.roundRadius =
                                    DensityUtils.dpToPx(this@FindGoodsAty, 2).toFloat()
                                indicator.startInterpolator = AccelerateInterpolator()
                                indicator.endInterpolator = DecelerateInterpolator()
                                indicator.setColors(Color.WHITE)
                            return indicator
                        }

                        override fun getTitleView(context: Context, index: Int): IPagerTitleView {
                            val simplePagerTitleView = ScaleTransitionPagerTitleView(context)
                            simplePagerTitleView.text = types[index].detail
                            simplePagerTitleView.textSize = 16f
                            // Normal and selected colours are both white, so the title colour does
                            // not change with selection.
                            simplePagerTitleView.normalColor = Color.WHITE
                            simplePagerTitleView.selectedColor = Color.WHITE
                            // Tapping a tab moves the pager to the page with the same index.
                            simplePagerTitleView.setOnClickListener {
                                val viewPager = findViewById<ViewPager>(R.id.goodsViewPager)
                                viewPager.currentItem=index
                            }
                            return simplePagerTitleView
                        }

                    })
                    val indicator = findViewById<MagicIndicator>(R.id.magicIndicator)
                    indicator.navigator=commonNavigator


                    // Each array is sized to the filtered types. The views and layout managers
                    // stay local, while the adapters go into the field so loadGoodsList can reach
                    // them by position.
                    val views:Array<RecyclerView?> = arrayOfNulls(types.size)
                    val llm:Array<LinearLayoutManager?> = arrayOfNulls(types.size)
                    // Replacing the array drops any adapters from an earlier call, so later goods
                    // responses write only into the new slots.
                    fourPlatesListAdapter= arrayOfNulls(types.size)

                    val viewPager=findViewById<ViewPager>(R.id.goodsViewPager)
                    viewPager.adapter = object : PagerAdapter() {

                        override fun getCount(): Int {
                            return types.size
                        }

                        // Every time the pager instantiates a page, it creates a new RecyclerView
                        // and adapter and fetches the goods again. A page that is destroyed and
                        // later recreated therefore reloads its list.
                        override fun instantiateItem(container: ViewGroup, position: Int): Any {
                            views[position] = RecyclerView(this@FindGoodsAty)
                            llm[position] =
                                LinearLayoutManager(this@FindGoodsAty, RecyclerView.VERTICAL, false)
                            views[position]!!.layoutManager=llm[position]
                            // Image loading is paused while any list is scrolling and resumed once
                            // it is idle. The requests are tied to the activity, so this applies
                            // to every page at once.
                            views[position]!!.addOnScrollListener(object :RecyclerView.OnScrollListener(){
                                override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                                    if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                                        Glide.with(this@FindGoodsAty).resumeRequests();
                                    } else {
                                        Glide.with(this@FindGoodsAty).pauseRequests();

                                    }
                                }
                            })

                            // The adapter must be stored in its slot before loadGoodsList runs,
                            // because that request's callback reads the same slot.
                            fourPlatesListAdapter[position] =
                                FourPlatesAdapter(this@FindGoodsAty, 2)
                            views[position]!!.adapter=fourPlatesListAdapter[position]
                            fourPlatesListAdapter[position]!!.setOnItemClickListener(object :FourPlatesAdapter.OnItemClickListener{
                                override fun onItemClick(position: Int, model: HomeCommoditiesBean.HomeCommoditiesModel) {
                                    // The inner position parameter hides the page position. The
                                    // click uses only the tapped model's id and img.
                                    ActivityNavigator.startActivity(this@FindGoodsAty, CommodityDetailsAty::class.java, "commodityId" to model.id, "commodityHead" to model.img, "store" to "")
                                }

                            })
                            // Passes the type id as the style filter, together with this page's
                            // slot index.
                            loadGoodsList(types[position].id,position)

                            container.addView(views[position])

                            // Returns the RecyclerView itself as the page key, which
                            // isViewFromObject compares against.
                            return views[position]!!
                        }

                        override fun destroyItem(container: ViewGroup, position: Int, `object`: Any) {
                            // Only removes the view. The adapter stays in its slot until
                            // instantiateItem replaces it.
                            container.removeView(`object` as View)
                        }

                        override fun getPageTitle(position: Int): String? {
                            return types[position].detail
                        }

                        override fun isViewFromObject(view: View, `object`: Any): Boolean {
                            return view == `object`
                        }
                    }

                    // Links the indicator to the pager so that swipes move the tab line and change
                    // the selected tab.
                    ViewPagerHelper.bind(findViewById<MagicIndicator>(R.id.magicIndicator), findViewById<ViewPager>(R.id.goodsViewPager))

                }
            }

            override fun onError(call: Call?, e: Exception?, id: Int) {
                val msg = e.toString()

            }
        })
    }

    /**
     * style is a commodity type id, and position is the fourPlatesListAdapter slot to fill. One
     * request asks for page 1 with up to 1000 items, so there is no further paging.
     */
    fun loadGoodsList(style: String,position:Int) {
        if (NetworkChecker.isNetworkUnavailable(this)) {
            return
        }
        val url = "http://203.0.113.1:8091/goods/getMinKillList/2"
        OkHttpUtils.get().url(url)
            .addParams("page", "1")
            .addParams("size", 1000.toString())
            .addParams("style", style)
            .build().execute(object : StringCallback() {
                override fun onResponse(response: String?, id: Int) {
                    val bean =
                        GsonHelper.instance.gson.fromJson(response, HomeCommoditiesBean::class.java)

                    if (bean.status == 200) {
                        // The cast requires the banner's layout params to be
                        // AppBarLayout.LayoutParams.
                        val params = bannerView.layoutParams as AppBarLayout.LayoutParams
                        // An empty or null list clears the page and keeps the banner from
                        // scrolling. A non-empty list lets the banner scroll away with the
                        // content. The banner is shared by all pages, so whichever page's response
                        // arrives last sets the flag.
                        if (bean.data == null || bean.data!!.size == 0) {
                            fourPlatesListAdapter[position]!!.setData(ArrayList(), false)
                            params.setScrollFlags(AppBarLayout.LayoutParams.SCROLL_FLAG_NO_SCROLL)
                        } else {
                            fourPlatesListAdapter[position]!!.setData(bean.data!!, false)
                            params.setScrollFlags(AppBarLayout.LayoutParams.SCROLL_FLAG_SCROLL)
                        }
                        // The params are assigned back so the new scroll flag takes effect.
                        bannerView.layoutParams = params
                        // Refreshes this page's list after setData has replaced its contents.
                        fourPlatesListAdapter[position]!!.notifyDataSetChanged()
                    }
                }

                override fun onError(call: Call?, e: Exception?, id: Int) {
                    val msg = e.toString()

                }
            })
    }

    override fun onRefresh(refreshLayout: RefreshLayout) {
        // The refresh indicator stops at once, before the banner request completes. Types and
        // goods lists are not reloaded here.
        refreshLayout.finishRefresh(true);
        loadBanners()
    }


    override fun onClick(v: View) {
        // Only the back button is handled, and it closes the activity.
        when (v.id) {
            R.id.ll_back -> {
                finish()
            }
        }

    }


}
