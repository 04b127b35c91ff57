/*
 * Lists group-buy products by category in a swipeable pager, with a tab strip on top. Categories
 * load first; their response fills typeList, builds the tab navigator and the pager adapter, and
 * binds the two together. Each page is created on demand as a RecyclerView with its own
 * GroupGoodsAdapter stored by page index, and creating a page fetches that category's goods into
 * the adapter at the same index. selectedPage follows the pager, so a pull-to-refresh reloads only
 * the visible category. Tapping a product opens CommodityDetailsAty in group-buy mode.
 */
package com.dorrilor.homefurnishing.activity

import android.content.Context
import android.graphics.Color
import android.view.View
import android.view.ViewGroup
import android.view.animation.AccelerateInterpolator
import android.view.animation.DecelerateInterpolator

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.PagerAdapter
import androidx.viewpager.widget.ViewPager

import com.bumptech.glide.Glide
import com.gyf.immersionbar.ImmersionBar
import com.dorrilor.homefurnishing.R
import com.dorrilor.homefurnishing.base.BaseAty
import com.dorrilor.homefurnishing.bean.CommodityTypeBean
import com.dorrilor.homefurnishing.bean.GroupGoodsBean
import com.dorrilor.homefurnishing.view.magicindicator.ViewPagerHelper
import com.dorrilor.homefurnishing.view.magicindicator.build.commonnavigator.CommonNavigator
import com.dorrilor.homefurnishing.view.magicindicator.build.commonnavigator.CommonNavigatorAdapter
import com.dorrilor.homefurnishing.view.magicindicator.build.commonnavigator.IPagerIndicator
import com.dorrilor.homefurnishing.view.magicindicator.build.commonnavigator.IPagerTitleView
import com.dorrilor.homefurnishing.view.magicindicator.build.commonnavigator.indicators.LinePagerIndicator
import com.dorrilor.homefurnishing.view.magicindicator.build.commonnavigator.titles.ScaleTransitionPagerTitleView
import com.scwang.smartrefresh.layout.api.RefreshLayout
import com.scwang.smartrefresh.layout.listener.OnRefreshListener
import com.zhy.http.okhttp.OkHttpUtils
import com.zhy.http.okhttp.callback.StringCallback

import kotlinx.android.synthetic.main.aty_goods_group.*

import okhttp3.Call
import unnamed.ActivityNavigator
import unnamed.DensityUtils
import unnamed.GroupGoodsAdapter
import unnamed.GsonHelper
import unnamed.NetworkChecker

class GroupGoodsAty : BaseAty(), View.OnClickListener, OnRefreshListener, ViewPager.OnPageChangeListener {
    private val layoutId = R.layout.aty_goods_group
    // 商品类别
    private val typeList = ArrayList<CommodityTypeBean.CommodityTypeModel>()
    /**
     * One adapter slot per category, indexed by page position; it is allocated when the categories
     * arrive and filled as pages are created.
     */
    private lateinit var groupPlatesListAdapter: Array<GroupGoodsAdapter?>
    /**
     * Index of the visible page, used by onRefresh to pick the category to reload.
     */
    var selectedPage: Int = 0

    override fun initView() {
        refreshLayout.setOnRefreshListener(this)
        // 沉浸式状态栏
        ImmersionBar.with(this)
            .reset()
            .fitsSystemWindows(true)
            .statusBarColor(R.color.color_37ACF1)
            .statusBarDarkFont(false)
            .navigationBarColor(R.color.black33)
            .init()
        // 加载商品类别
        loadGoodsTypes()
    }

    override fun getLayoutId() = layoutId

    override fun onClick(view: View?) {
        when (view?.id) {
            R.id.ll_back -> finish()
        }
    }

    override fun onPageScrollStateChanged(state: Int) {
    }

    override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
    }

    override fun onPageSelected(position: Int) {
        // Keeps selectedPage in step with swipes and tab taps, so a refresh targets the page on
        // screen.
        selectedPage = position
    }

    override fun initData() {
        ll_back.setOnClickListener(this)
        // Without this listener selectedPage would stay 0 and a refresh would always reload the
        // first category.
        goodsViewPager.addOnPageChangeListener(this)
    }

    /**
     * 获取商品类别
     */
    fun loadGoodsTypes() {
        if (NetworkChecker.isNetworkUnavailable(this)) {
            return
        }
        OkHttpUtils
            .get()
            .url("http://203.0.113.10:8091/gb/A1_getGoodsType")
            .build()
            .execute(object : StringCallback() {
                override fun onError(call: Call?, e: Exception?, id: Int) {
                    e.toString()
                }

                override fun onResponse(response: String?, id: Int) {
                    val bean = GsonHelper.instance.gson.fromJson(response, CommodityTypeBean::class.java)
                    // Only a 200 status builds the tabs and pages; any other status leaves the
                    // screen empty.
                    if (bean.status == 200) {
                        // Cleared before refilling, so the tab count and page count always equal
                        // the latest category count.
                        typeList.clear()
                        // Assumes data is present whenever the status is 200.
                        for (i in bean.data!!.indices) {
                            typeList.add(bean.data!![i])
                        }
                        val navigator = CommonNavigator(this@GroupGoodsAty)
                        navigator.adapter = object : CommonNavigatorAdapter() {
                            override fun getCount() = typeList.size

                            override fun getTitleView(context: Context, index: Int): IPagerTitleView {
                                val pagerTitleView = ScaleTransitionPagerTitleView(context)
                                pagerTitleView.text = typeList[index].detail
                                pagerTitleView.textSize = 16f
                                // 在非选中的颜色
                                pagerTitleView.normalColor = Color.WHITE
                                // 在选择的时候的颜色
                                pagerTitleView.selectedColor = Color.WHITE
                                // Tab taps move the pager; the bind call at the end makes pager
                                // swipes move the tab indicator.
                                pagerTitleView.setOnClickListener(View.OnClickListener {
                                    goodsViewPager.currentItem = index
                                })
                                return pagerTitleView
                            }

                            override fun getIndicator(context: Context): IPagerIndicator {
                                val linePagerIndicator = LinePagerIndicator(context)
                                // With MODE_EXACTLY the underline uses the fixed 20dp width set
                                // below, not the width of the title.
                                linePagerIndicator.mode = LinePagerIndicator.MODE_EXACTLY
                                // 设置下划线的高度
                                linePagerIndicator.lineHeight = DensityUtils.dpToPx(this@GroupGoodsAty, 2).toFloat()
                                // 设置指示器的宽度
                                linePagerIndicator.lineWidth = DensityUtils.dpToPx(this@GroupGoodsAty, 20).toFloat()
                                // 设置指示器的圆角
                                linePagerIndicator.roundRadius = DensityUtils.dpToPx(this@GroupGoodsAty, 2).toFloat()
                                // Accelerating start and decelerating end make the underline
                                // stretch and then shrink as it slides between tabs.
                                linePagerIndicator.startInterpolator = AccelerateInterpolator()
                                linePagerIndicator.endInterpolator = DecelerateInterpolator()
                                // 设置指示器的颜色
                                linePagerIndicator.setColors(Color.parseColor("#FE8849"))
                                return linePagerIndicator
                            }
                        }
                        magicIndicator.navigator = navigator

                        // All three arrays are sized to the category count, so any page position
                        // is a valid index.
                        groupPlatesListAdapter = arrayOfNulls(typeList.size)
                        // 数据项界面
                        val recyclerViews = arrayOfNulls<RecyclerView>(typeList.size)
                        // 线性布局管理器
                        val layoutManagers = arrayOfNulls<LinearLayoutManager>(typeList.size)
                        // 设置适配器
                        goodsViewPager.adapter = object : PagerAdapter() {
                            override fun getCount() = typeList.size

                            override fun getPageTitle(position: Int) = typeList[position].detail

                            // Every time a page is created, a new list, layout manager and adapter
                            // are built and the goods are requested again, replacing the adapter
                            // slot for that position.
                            override fun instantiateItem(container: ViewGroup, position: Int): Any {
                                recyclerViews[position] = RecyclerView(this@GroupGoodsAty)
                                layoutManagers[position] = LinearLayoutManager(this@GroupGoodsAty, RecyclerView.VERTICAL, false)
                                recyclerViews[position]!!.layoutManager = layoutManagers[position]
                                // Image loading pauses while a list scrolls and resumes once it is
                                // idle.
                                recyclerViews[position]!!.addOnScrollListener(object : RecyclerView.OnScrollListener() {
                                    override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                                        if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                                            Glide.with(this@GroupGoodsAty).resumeRequests()
                                        } else {
                                            Glide.with(this@GroupGoodsAty).pauseRequests()
                                        }
                                    }
                                })
                                groupPlatesListAdapter[position] = GroupGoodsAdapter(this@GroupGoodsAty, 2)
                                recyclerViews[position]!!.adapter = groupPlatesListAdapter[position]
                                groupPlatesListAdapter[position]!!.setOnItemClickListener(object : GroupGoodsAdapter.GroupGoodsOnItemClickListener {
                                    override fun onItemClick(position: Int, model: GroupGoodsBean.HomeCommoditiesModel) {
                                        // Opens the product detail in group-buy mode, passing the
                                        // id, the image, an empty store and the full model.
                                        ActivityNavigator.startActivity(
                                            this@GroupGoodsAty, CommodityDetailsAty::class.java,
                                            "commodityId" to model.id,
                                            "commodityHead" to model.img,
                                            "store" to "",
                                            "isGroupType" to true,
                                            "model" to model

                                        )
                                    }
                                })
                                container.addView(recyclerViews[position])
                                // The request keeps the position, so its response fills the
                                // adapter that occupies this slot when it returns.
                                loadGoodsByType(typeList[position].id, position)
                                return recyclerViews[position]!!
                            }

                            override fun destroyItem(container: ViewGroup, position: Int, `object`: Any) {
                                // Only the view is removed; the adapter stays in its slot until
                                // the page is created again.
                                container.removeView(`object` as View)
                            }

                            // instantiateItem returns the RecyclerView itself, so the page object
                            // and its view are the same instance.
                            override fun isViewFromObject(view: View, `object`: Any) = view == `object`
                        }
                        // Binds after both adapters are set, so the tab indicator follows pager
                        // scrolling.
                        ViewPagerHelper.bind(magicIndicator, goodsViewPager)
                    }
                }
            })
    }

    /**
     * @param styleId 商品类别ID
     * @param position 加载到第几项
     */
    private fun loadGoodsByType(styleId: String, position: Int) {
        if (NetworkChecker.isNetworkUnavailable(this)) {
            return
        }
        OkHttpUtils
            .get()
            .url("http://203.0.113.10:8091/gb/A2_getGoodsFromType")
            .addParams("page", "1")
            .addParams("size", "1000")
            .addParams("styleId", styleId)
            .build()
            .execute(object : StringCallback() {
                override fun onError(call: Call?, e: Exception?, id: Int) {
                    e.toString()
                }

                override fun onResponse(response: String?, id: Int) {
                    val bean = GsonHelper.instance.gson.fromJson(response, GroupGoodsBean::class.java)
                    if (bean.status == 200) {
                        // A null or empty result sets an empty list, which clears goods left from
                        // an earlier load.
                        if (bean.data != null && bean.data!!.size > 0) {
                            groupPlatesListAdapter[position]!!.setItems(bean.data!!, false)
                        } else {
                            groupPlatesListAdapter[position]!!.setItems(ArrayList(), false)
                        }
                        groupPlatesListAdapter[position]!!.notifyDataSetChanged()
                    }
                }
            })
    }

    override fun onRefresh(refreshLayout: RefreshLayout) {
        // The refresh spinner is stopped at once, before the reload returns.
        refreshLayout.finishRefresh(true)
        // The guard keeps typeList[selectedPage] from being read before the categories have
        // arrived.
        if (typeList.isNotEmpty()) {
            loadGoodsByType(typeList[selectedPage].id, selectedPage)
        }
    }
}
