/*
 * Shows search results as either a commodity list or a store list, switched by two tabs, with sort
 * choices, a right-hand filter drawer for style and material, and a one- or two-column toggle for
 * commodities. Every query value lives in the activity's fields and is read at request time by
 * loadCommodities or loadStores, so handlers change those fields first and then call a loader.
 * Each list has its own page counter and append flag: a refresh or a new query resets them to page
 * 1, load-more advances them, and a failed request rolls the counter back. The active tab is read
 * from iv_1's visibility rather than from a field. The message button, for a logged-in user,
 * fetches a profile for each RongIM conversation partner before opening the conversation list.
 */
package com.dorrilor.homefurnishing.activity

import android.content.Context
import android.net.Uri
import android.view.Gravity
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.TextView

import androidx.drawerlayout.widget.DrawerLayout
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.dorrilor.homefurnishing.R
import com.dorrilor.homefurnishing.base.BaseAty
import com.dorrilor.homefurnishing.bean.CollectStoreListBean
import com.dorrilor.homefurnishing.bean.CommodityTypeBean
import com.dorrilor.homefurnishing.bean.HomeCommoditiesBean
import com.dorrilor.homefurnishing.bean.MaterialBean
import com.dorrilor.homefurnishing.bean.ProductStyleBean
import com.dorrilor.homefurnishing.bean.QueryMaterialBean
import com.dorrilor.homefurnishing.bean.RCUserInfoBean
import com.scwang.smartrefresh.layout.listener.OnLoadMoreListener
import com.scwang.smartrefresh.layout.listener.OnRefreshListener
import com.zhy.http.okhttp.OkHttpUtils
import com.zhy.http.okhttp.callback.StringCallback

import io.rong.imkit.RongIM
import io.rong.imlib.RongIMClient
import io.rong.imlib.model.Conversation
import io.rong.imlib.model.UserInfo

import java.util.HashMap

import kotlinx.android.synthetic.main.aty_commoditieslist.*


import okhttp3.Call
import org.jetbrains.anko.startActivity

import unnamed.CollectStoreAdapter
import unnamed.CommodityAdapter
import unnamed.GsonHelper
import unnamed.HomeCommodityAdapter
import unnamed.LoginDialog
import unnamed.MessageDialog
import unnamed.NetworkChecker

class CommoditiesListAty : BaseAty(), TextView.OnEditorActionListener, OnRefreshListener, OnLoadMoreListener {
    /**
     * Names the layout that the synthetic view properties used below, such as drawer, rv_store,
     * et_content and refreshLayout, are bound to.
     */
    override fun getLayoutId(): Int {
        return R.layout.aty_commoditieslist
    }

    //是否采用单列显示
    private var singleRow = false

    //是否按照综合排序
    var comprehensiveSort = true

    //搜索的关键字
    private var keyword = ""

    //筛选项：材质
    private var material = ""

    //筛选项：风格
    private var filterCode = ""

    //其他查询关键字
    private var otherCode = ""

    //其他查询类型
    var otherFlag = 0

    //当前排序类型
    var listType = 0

    //全部选项是否已经显示
    private var allItemsShown = false

    //风格集合
    private val styleList = ArrayList<ProductStyleBean>()

    //风格显示适配器
    private var styleAdapter: StyleAdapter? = null

    //材质集合
    private val materialList = ArrayList<MaterialBean>()

    //材质显示适配器
    private var materialAdapter: MaterialAdapter? = null

    //商品集合
    private var commodityList: ArrayList<HomeCommoditiesBean.HomeCommoditiesModel>? = ArrayList()

    //双列商品适配器
    private var commodityAdapter: CommodityAdapter? = null

    //单列商品适配器
    private var singleRowAdapter: HomeCommodityAdapter? = null

    //返回类型是否为加载类型
    private var loadMore = false

    //商品列表当前页数
    private var page = 1

    //商家集合
    private var storeList: ArrayList<CollectStoreListBean.CollectStoreListModel>? = ArrayList()

    //商家适配器
    private var storeAdapter: CollectStoreAdapter? = null

    //返回类型是否为加载类型
    private var storeLoadMore = false

    //当前商家列表的排序方式
    var storeType = 1

    //商家列表当前页码
    var storePage = 1

    /**
     * Order matters here. The intent values are copied into the query fields before
     * setupCommodityRecycler, because that call ends by loading the first commodity page. The
     * store list is then loaded with the same keyword. The style and material grids get only
     * layout managers here; their adapters are attached later, in the success callbacks, once the
     * lists are filled.
     */
    override fun initView() {

        if (intent != null) {
            // The extra keys match the request parameter names loadCommodities sends, and each
            // value is passed on unchanged.
            keyword = intent.getStringExtra("word")
            material = intent.getStringExtra("CZ")
            filterCode = intent.getStringExtra("FG")
            otherCode = intent.getStringExtra("otherCode")
            // Defaults to 0 when the extra is absent and is sent as the "other" parameter.
            otherFlag = intent.getIntExtra("other", 0)

        }

        //锁定筛选抽屉
        drawer.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED)


        //设置商品列表的显示
        setupCommodityRecycler()

        //商家列表的显示
        val layoutManager = LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false)
        rv_store.layoutManager = layoutManager
        // Pauses Glide image requests while the store list is being scrolled or flung and resumes
        // them when it comes to rest, so images load only once scrolling stops.
        rv_store.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    //恢复Glide的加载
                    Glide.with(this@CommoditiesListAty).resumeRequests()
                } else {
                    //暂停Glide的加载
                    Glide.with(this@CommoditiesListAty).pauseRequests()
                }
            }
        })

        storeAdapter = CollectStoreAdapter(this)
        rv_store.adapter = storeAdapter

        // Requests store page 1 at start-up with the intent keyword. Its results are ready when
        // the store tab is opened, although tv_shop reloads anyway.
        loadStores()

        //风格信息的显示
        styleAdapter = StyleAdapter(this)
        val newGridLayoutManager = GridLayoutManager(this, 3)
        rv_style.layoutManager = newGridLayoutManager
        // rv_style stays without an adapter until loadCommodityTypes succeeds and fills styleList.
        loadCommodityTypes()

        //材质信息的显示
        materialAdapter = MaterialAdapter(this)
        val materialGridLayoutManager = GridLayoutManager(this, 3)
        rv_material.layoutManager = materialGridLayoutManager
        // rv_material likewise gets materialAdapter only after a non-empty material list arrives.
        loadMaterials()

    }

    /**
     * Makes the activity the handler for the search key, pull-to-refresh, load-more and every
     * clickable control, so all clicks are routed through onClick.
     */
    override fun initData() {
        et_content.setOnEditorActionListener(this)

        refreshLayout.setOnRefreshListener(this)
        refreshLayout.setOnLoadMoreListener(this)

        ll_back.setOnClickListener(this)
        rl_news.setOnClickListener(this)
        tv_commodity.setOnClickListener(this)
        tv_shop.setOnClickListener(this)
        ll_comprehensive.setOnClickListener(this)
        ll_item1.setOnClickListener(this)
        ll_item2.setOnClickListener(this)
        ll_item3.setOnClickListener(this)
        tv_sales.setOnClickListener(this)
        ll_displayType.setOnClickListener(this)
        ll_filter.setOnClickListener(this)
        tv_reset.setOnClickListener(this)
        tv_sure.setOnClickListener(this)
    }

    /**
     * Sort and search handlers branch on iv_1's visibility: VISIBLE means the commodity tab is
     * active, and anything else means the store tab.
     */
    override fun onClick(v: View) {
        when (v.id) {
            R.id.ll_back -> {
                //返回
                finish()
            }

            R.id.rl_news -> {
                //消息界面

                //先登录才能进入消息界面
                if (presenter!!.get("LOGIN_STATUS", false) as Boolean) {
                    // A null or empty conversation list opens the conversation screen at once.
                    // Otherwise one user-info request is made per conversation, and the screen is
                    // opened from fetchUserInfo.
                    RongIM.getInstance().getConversationList(object : RongIMClient.ResultCallback<List<Conversation>>() {
                        override fun onSuccess(conversations: List<Conversation>?) {
                            if (conversations == null || conversations.isEmpty()) {
                                val map = HashMap<String, Boolean>()
                                // The key is the private conversation type's value as a string,
                                // mapped to false. fetchUserInfo builds the same map.
                                map[Conversation.ConversationType.PRIVATE.value.toString()] = false
                                RongIM.getInstance().startConversationList(this@CommoditiesListAty, map)
                            } else {
                                val userSize = conversations.size
                                for (i in 0 until userSize) {
                                    val userId = conversations[i].targetId
                                    // The index and total let only the request for the last
                                    // conversation open the list. With 3 conversations the indexes
                                    // are 0, 1 and 2, and index 2 opens it, whether or not its
                                    // response is the last to arrive.
                                    fetchUserInfo(userId, i, conversations.size)
                                }
                            }
                        }

                        override fun onError(errorCode: RongIMClient.ErrorCode?) {
                            errorCode.toString()
                        }
                    })

                } else {
                    LoginDialog(this).show()
                }
            }

            // Highlights the commodity tab, shows the display-type and filter controls, collapses
            // the sort dropdown and reloads commodity page 1 with the current filters.
            R.id.tv_commodity -> {
                //商品信息的显示
                tv_commodity.setTextColor(resources.getColor(R.color.orange))
                iv_1.visibility = View.VISIBLE
                tv_shop.setTextColor(resources.getColor(R.color.black99))
                iv_2.visibility = View.INVISIBLE
                ll_displayType.visibility = View.VISIBLE
                ll_filter.visibility = View.VISIBLE

                rv_commodity.visibility = View.VISIBLE
                rv_store.visibility = View.GONE
                // Collapses the sort dropdown if it is open, so it does not stay over the newly
                // shown list.
                if (allItemsShown) {
                    allItemsShown = false
                    ll_allItem.visibility = View.GONE
                    iv_triangle.setImageResource(R.mipmap.iv_triangle_down)
                }

                //显示第一页商品信息
                loadMore = false
                page = 1
                loadCommodities()
            }

            // The display-type and filter controls are made INVISIBLE rather than GONE, so they
            // keep their space in the toolbar while the store tab is shown.
            R.id.tv_shop -> {
                //商家信息的显示
                tv_commodity.setTextColor(resources.getColor(R.color.black99))
                iv_1.visibility = View.INVISIBLE
                tv_shop.setTextColor(resources.getColor(R.color.orange))
                iv_2.visibility = View.VISIBLE
                ll_displayType.visibility = View.INVISIBLE
                ll_filter.visibility = View.INVISIBLE

                rv_commodity.visibility = View.GONE
                rv_store.visibility = View.VISIBLE
                if (allItemsShown) {
                    allItemsShown = false
                    ll_allItem.visibility = View.GONE
                    iv_triangle.setImageResource(R.mipmap.iv_triangle_down)
                }
                storeLoadMore=false
                storePage=1
                loadStores()
            }

            // The first tap only opens the sort dropdown. A second tap closes it and reloads page
            // 1 of the active tab with listType and storeType unchanged. Both paging states are
            // reset whichever tab is active.
            R.id.ll_comprehensive -> {
                //综合排序
                comprehensiveSort = true
                if (allItemsShown) {

                    allItemsShown = false
                    ll_allItem.visibility = View.GONE
                    iv_triangle.setImageResource(R.mipmap.iv_triangle_down)
                    loadMore = false
                    page = 1
                    storeLoadMore = false
                    storePage = 1
                    // The tab is inferred from the indicator under the commodity tab, and the
                    // matching list is made visible before loading.
                    if (iv_1.visibility == View.VISIBLE) {
                        rv_commodity.visibility = View.VISIBLE
                        rv_store.visibility = View.GONE
                        loadCommodities()
                    } else {
                        rv_commodity.visibility = View.GONE
                        rv_store.visibility = View.VISIBLE
                        loadStores()
                    }
                } else {
                    allItemsShown = true
                    ll_allItem.visibility = View.VISIBLE
                    iv_triangle.setImageResource(R.mipmap.iv_triangle_up)
                }
                tv_comprehensive.setTextColor(resources.getColor(R.color.orange))
                tv_sales.setTextColor(resources.getColor(R.color.black99))
            }

            // Choosing an item copies its label onto the sort button. The pairs are item1 →
            // listType 0 / storeType 1, which match the initial defaults, item2 → 2 / 3, item3 → 1
            // / 2, and sales → 4 / 5.
            R.id.ll_item1 -> {
                //全部第一项
                tv_item1.setTextColor(resources.getColor(R.color.orange))
                iv_item1.visibility = View.VISIBLE
                tv_item2.setTextColor(resources.getColor(R.color.black33))
                iv_item2.visibility = View.INVISIBLE
                tv_item3.setTextColor(resources.getColor(R.color.black33))
                iv_item3.visibility = View.INVISIBLE
                // The label shown on the sort button is taken from the chosen item's text, so the
                // button always names the current sort.
                tv_comprehensive.text = tv_item1.text.toString()
                allItemsShown = false
                ll_allItem.visibility = View.GONE
                iv_triangle.setImageResource(R.mipmap.iv_triangle_down)

                //设置商品和商家的排序方式
                listType = 0
                loadMore = false
                page = 1
                storeType = 1
                storeLoadMore = false
                storePage = 1
                if (iv_1.visibility == View.VISIBLE) {
                    rv_commodity.visibility = View.VISIBLE
                    rv_store.visibility = View.GONE
                    loadCommodities()
                } else {
                    rv_commodity.visibility = View.GONE
                    rv_store.visibility = View.VISIBLE
                    loadStores()
                }
            }

            // Same flow as item1, but selects the second sort: listType 2 for commodities and
            // storeType 3 for stores.
            R.id.ll_item2 -> {
                //全部第二项
                tv_item1.setTextColor(resources.getColor(R.color.black33))
                iv_item1.visibility = View.INVISIBLE
                tv_item2.setTextColor(resources.getColor(R.color.orange))
                iv_item2.visibility = View.VISIBLE
                tv_item3.setTextColor(resources.getColor(R.color.black33))
                iv_item3.visibility = View.INVISIBLE
                tv_comprehensive.text = tv_item2.text.toString()
                allItemsShown = false
                ll_allItem.visibility = View.GONE
                iv_triangle.setImageResource(R.mipmap.iv_triangle_down)

                //设置商品和商家的排序方式
                listType = 2
                loadMore = false
                page = 1
                storeType = 3
                storeLoadMore = false
                storePage = 1

                if (iv_1.visibility == View.VISIBLE) {
                    rv_commodity.visibility = View.VISIBLE
                    rv_store.visibility = View.GONE
                    loadCommodities()
                } else {
                    rv_commodity.visibility = View.GONE
                    rv_store.visibility = View.VISIBLE
                    loadStores()
                }
            }

            // Same flow as item1, but selects the third sort: listType 1 and storeType 2. The
            // commodity and store codes are paired differently from the item order.
            R.id.ll_item3 -> {
                //全部第三项
                tv_item1.setTextColor(resources.getColor(R.color.black33))
                iv_item1.visibility = View.INVISIBLE
                tv_item2.setTextColor(resources.getColor(R.color.black33))
                iv_item2.visibility = View.INVISIBLE
                tv_item3.setTextColor(resources.getColor(R.color.orange))
                iv_item3.visibility = View.VISIBLE
                tv_comprehensive.text = tv_item3.text.toString()
                allItemsShown = false
                ll_allItem.visibility = View.GONE
                iv_triangle.setImageResource(R.mipmap.iv_triangle_down)

                //设置商品和商家的排序方式
                listType = 1
                loadMore = false
                page = 1
                storeType = 2
                storeLoadMore = false
                storePage = 1
                if (iv_1.visibility == View.VISIBLE) {
                    rv_commodity.visibility = View.VISIBLE
                    rv_store.visibility = View.GONE
                    loadCommodities()
                } else {
                    rv_commodity.visibility = View.GONE
                    rv_store.visibility = View.VISIBLE
                    loadStores()
                }
            }

            // Clearing comprehensiveSort makes the display-type handler keep the gray triangle
            // rather than the down arrow, until the sort button is tapped again.
            R.id.tv_sales -> {
                //显示销量
                comprehensiveSort = false
                allItemsShown = false
                ll_allItem.visibility = View.GONE
                iv_triangle.setImageResource(R.mipmap.iv_triangle_gray)
                tv_comprehensive.setTextColor(resources.getColor(R.color.black99))
                tv_sales.setTextColor(resources.getColor(R.color.orange))

                //设置商品和商家的排序方式
                listType = 4
                loadMore = false
                page = 1
                storeType = 5
                storeLoadMore = false
                storePage = 1
                if (iv_1.visibility == View.VISIBLE) {
                    rv_commodity.visibility = View.VISIBLE
                    rv_store.visibility = View.GONE
                    loadCommodities()
                } else {
                    rv_commodity.visibility = View.GONE
                    rv_store.visibility = View.VISIBLE
                    loadStores()
                }
            }

            // Always switches to the commodity list, then flips singleRow and rebuilds the
            // recycler with a new layout manager and adapter. setupCommodityRecycler then reloads
            // page 1, because loadMore and page are reset just before it.
            R.id.ll_displayType -> {
                //显示类型
                allItemsShown = false
                ll_allItem.visibility = View.GONE
                if (comprehensiveSort) {
                    iv_triangle.setImageResource(R.mipmap.iv_triangle_down)
                } else {
                    iv_triangle.setImageResource(R.mipmap.iv_triangle_gray)
                }
                rv_commodity.visibility = View.VISIBLE
                rv_store.visibility = View.GONE
                // The icon is set to the mode just entered: iv_single_row after switching to one
                // column, iv_double_row after switching back to two.
                if (singleRow) {
                    singleRow = false
                    iv_row.setImageResource(R.mipmap.iv_double_row)
                } else {
                    singleRow = true
                    iv_row.setImageResource(R.mipmap.iv_single_row)
                }
                loadMore = false
                page = 1
                setupCommodityRecycler()
            }

            // The drawer is locked open, so swiping cannot dismiss it. Only tv_sure closes it and
            // locks it closed again.
            R.id.ll_filter -> {
                //筛选项
                drawer.openDrawer(Gravity.RIGHT)
                drawer.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_OPEN)
                if (allItemsShown) {
                    allItemsShown = false
                    ll_allItem.visibility = View.GONE
                    iv_triangle.setImageResource(R.mipmap.iv_triangle_down)
                }
            }

            // Sets both filters to "%", the same value loadCommodities sends for an empty keyword,
            // and clears every selection flag. It neither reloads nor closes the drawer, so the
            // cleared filters apply on the next confirm.
            R.id.tv_reset -> {
                //重置选项

                //风格
                filterCode = "%"
                val styleCount = styleList.size
                for (i in 0 until styleCount) {
                    val productStyleBean = styleList[i]
                    productStyleBean.selected = false
                }
                styleAdapter!!.notifyDataSetChanged()

                //材质
                material = "%"
                val materialCount = materialList.size
                for (i in 0 until materialCount) {
                    val materialBean = materialList[i]
                    materialBean.selected = false
                }
                materialAdapter!!.notifyDataSetChanged()
            }

            // Takes the first selected style id and the first selected material name. If nothing
            // is selected, the previous value stays, for example "%" after a reset or the value
            // from the intent. Tapping an item already writes these fields, so this loop confirms
            // the same choice.
            R.id.tv_sure -> {
                //确定选项

                //风格
                val styleCount = styleList.size
                for (i in 0 until styleCount) {
                    if (styleList[i].selected) {
                        filterCode = styleList[i].id
                        break
                    }
                }

                //材质
                val materialCount = materialList.size
                for (i in 0 until materialCount) {
                    if (materialList[i].selected) {
                        material = materialList[i].name
                        break
                    }
                }

                //关闭
                drawer.closeDrawer(Gravity.RIGHT)
                drawer.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED)

                //显示第一页商品信息
                loadMore = false
                page = 1
                // The filters apply only to commodities, so only the commodity list is reloaded,
                // from page 1, replacing the current items.
                loadCommodities()
            }

        }
    }

    /**
     * Handles only the keyboard's search action: it stores the typed keyword, resets both paging
     * states and reloads the active tab. Returning true consumes the action, and any other action
     * returns false so default handling continues.
     */
    override fun onEditorAction(v: TextView?, actionId: Int, event: KeyEvent?): Boolean {
        if (actionId == EditorInfo.IME_ACTION_SEARCH) {
            keyword = et_content.text.toString()
            hideKeyboard()
            loadMore = false
            page = 1
            storeLoadMore = false
            storePage = 1
            if (iv_1.visibility == View.VISIBLE) {
                loadCommodities()
            } else {
                loadStores()
            }
            return true
        }

        return false
    }

    /**
     * 获取风格列表
     */
    private fun loadCommodityTypes() {
        // Without a network no request is made and styleList stays empty, so rv_style never
        // receives an adapter.
        if (NetworkChecker.isNetworkUnavailable(this)) {
            return
        }

        OkHttpUtils
                .get()
                .url("http://203.0.113.10:8091/goodsType/getAll")
                .build().execute(object : StringCallback() {
                    // Keeps only the entries whose goodsType is 3 and turns each into an
                    // unselected ProductStyleBean. Entries are appended to styleList, so the list
                    // assumes this method runs once.
                    override fun onResponse(response: String?, id: Int) {
                        val commodityTypeBean = GsonHelper.instance.gson.fromJson(response, CommodityTypeBean::class.java)
                        if (commodityTypeBean.status == 200) {
                            val commodityTypeList = ArrayList<CommodityTypeBean.CommodityTypeModel>()
                            for (i in commodityTypeBean.data!!.indices) {
                                if (commodityTypeBean.data!![i].goodsType == 3) {
                                    commodityTypeList.add(commodityTypeBean.data!![i])
                                }
                            }
                            for (i in commodityTypeList.indices) {
                                val productStyleBean = ProductStyleBean()
                                productStyleBean.id = commodityTypeList[i].id
                                productStyleBean.detail = commodityTypeList[i].detail
                                productStyleBean.logo = commodityTypeList[i].logo
                                productStyleBean.selected = false
                                styleList.add(productStyleBean)
                            }
                            rv_style.adapter = styleAdapter
                        }
                    }

                    override fun onError(call: Call?, e: Exception?, id: Int) {
                        e.toString()
                    }
                })
    }

    /**
     * 获取材质列表
     */
    private fun loadMaterials() {
        if (NetworkChecker.isNetworkUnavailable(this)) {
            return
        }

        OkHttpUtils
                .get()
                .url("http://203.0.113.10:8091/goods/getCz")
                .build().execute(object : StringCallback() {
                    override fun onResponse(response: String?, id: Int) {
                        // The response data is a list of plain names, and each name becomes one
                        // unselected MaterialBean. The adapter is attached only when at least one
                        // name arrives.
                        val queryMaterialBean = GsonHelper.instance.gson.fromJson(response, QueryMaterialBean::class.java)
                        if (queryMaterialBean.status == 200) {
                            if (queryMaterialBean.data != null) {
                                if (queryMaterialBean.data!!.isNotEmpty()) {
                                    for (i in queryMaterialBean.data!!.indices) {
                                        val materialBean = MaterialBean()
                                        materialBean.name = queryMaterialBean.data!![i]
                                        materialBean.selected = false
                                        materialList.add(materialBean)
                                    }
                                    rv_material.adapter = materialAdapter
                                }
                            }
                        }
                    }

                    override fun onError(call: Call?, e: Exception?, id: Int) {
                        e.toString()
                    }
                })
    }

    /**
     * 加载商品
     */
    private fun loadCommodities() {
        // A missing network returns without a request. When called from onLoadMore, page has
        // already been increased and is not rolled back on this path.
        if (NetworkChecker.isNetworkUnavailable(this)) {
            return
        }

        // An empty keyword is sent as "%". The filters are sent as they stand, and size asks for
        // 16 items per 1-based page.
        OkHttpUtils
                .get()
                .url("http://203.0.113.10:8091/goods/findGoods")
                .addParams("word", if (keyword.isEmpty()) "%" else keyword)
                .addParams("CZ", material)//材质
                .addParams("FG", filterCode)//风格
                .addParams("otherCode", otherCode)//其他查询关键字
                .addParams("other", otherFlag.toString())//其他查询类型
                .addParams("listType", listType.toString())
                .addParams("page", page.toString())
                .addParams("size", "16")
                .build().execute(object : StringCallback() {
                    override fun onResponse(response: String?, id: Int) {
                        val homeCommoditiesBean = GsonHelper.instance.gson.fromJson(response, HomeCommoditiesBean::class.java)
                        if (homeCommoditiesBean.status == 200) {
                            // commodityList holds only the page just received. Each call to
                            // updateList or updateCommodities passes that page together with
                            // loadMore.
                            commodityList = homeCommoditiesBean.data
                            // Load-more is enabled again after every successful response and
                            // disabled only by an empty first page below.
                            refreshLayout.setEnableLoadMore(true)
                            if (commodityList != null && commodityList!!.size > 0) {
                                if (singleRow) {
                                    singleRowAdapter!!.updateCommodities(commodityList!!, loadMore)
                                    singleRowAdapter!!.notifyDataSetChanged()
                                } else {
                                    commodityAdapter!!.updateList(commodityList!!, loadMore)
                                    commodityAdapter!!.notifyDataSetChanged()
                                }
                            } else {
                                // An empty later page changes nothing. An empty first page clears
                                // whichever adapter is active, shows a no-results message and
                                // disables load-more, so the user cannot page past zero results.
                                if (page == 1) {
                                    if (singleRow) singleRowAdapter!!.updateCommodities(ArrayList(), false) else commodityAdapter!!.updateList(ArrayList(), false)
                                    // rv_commodity.adapter is the adapter last attached by
                                    // setupCommodityRecycler, so it is the one just cleared.
                                    rv_commodity.adapter!!.notifyDataSetChanged()
                                    val messageDialog = MessageDialog(this@CommoditiesListAty)
                                    messageDialog.showMessage("\u6682\u65e0\u8be5\u7b5b\u9009\u6761\u4ef6\u7684\u5546\u54c1", R.mipmap.iv_exclamatory_mark)
                                    messageDialog.cancel()
                                    refreshLayout.setEnableLoadMore(false)
                                }
                            }
                        }
                    }

                    override fun onError(call: Call?, e: Exception?, id: Int) {
                        e.toString()
                        // Undoes the page++ from onLoadMore, so the next load-more asks for the
                        // same page again. For example, if page 3 fails, page goes back to 2 and
                        // the next attempt requests 3.
                        if (loadMore) page--
                    }
                })
    }

    /**
     * 加载商家
     */
    private fun loadStores() {
        if (NetworkChecker.isNetworkUnavailable(this)) {
            return
        }

        // Stores are searched by keyword only, with "%" when it is empty. type carries storeType,
        // and pages hold 10 items.
        OkHttpUtils
                .get()
                .url("http://203.0.113.10:8091/shop/find")
                .addParams("shop", if (keyword.isEmpty()) "%" else keyword)
                .addParams("type", storeType.toString())
                .addParams("page", storePage.toString())
                .addParams("size", "10")
                .build().execute(object : StringCallback() {
                    override fun onResponse(response: String?, id: Int) {
                        val collectStoreListBean = GsonHelper.instance.gson.fromJson(response, CollectStoreListBean::class.java)
                        if (collectStoreListBean.status == 200) {
                            storeList = collectStoreListBean.data
                            // A non-empty page is handed over with storeLoadMore. An empty first
                            // page clears the list, and an empty later page is ignored. Unlike
                            // commodities, load-more is never disabled here.
                            if (storeList != null && storeList!!.size > 0) {
                                storeAdapter!!.setItems(collectStoreListBean.data!!, storeLoadMore)
                                storeAdapter!!.notifyDataSetChanged()
                            } else if (storePage == 1) {
                                storeAdapter!!.setItems(ArrayList(), false)
                                storeAdapter!!.notifyDataSetChanged()
                            }
                        }
                    }

                    override fun onError(call: Call?, e: Exception?, id: Int) {
                        e.toString()
                        // Rolls back the storePage++ from onLoadMore so the failed page is
                        // requested again next time.
                        if (storeLoadMore) storePage--
                    }
                })
    }

    /**
     * 设置商品列表的显示
     */
    private fun setupCommodityRecycler() {
        // Builds either a vertical list or a 2-column grid, each with a new adapter whose item
        // click opens CommodityDetailsAty. It ends with loadCommodities, so callers must set page
        // and loadMore beforehand. initView relies on the initial values, page 1 and no append.
        if (singleRow) {
            //单列显示商品信息
            val linearLayoutManager = LinearLayoutManager(this, RecyclerView.VERTICAL, false)
            rv_commodity.layoutManager = linearLayoutManager
            // The single-column list gets the same Glide pause and resume on scroll as the store
            // list.
            rv_commodity.addOnScrollListener(object : RecyclerView.OnScrollListener() {
                override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                    if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                        //恢复Glide的加载
                        Glide.with(this@CommoditiesListAty).resumeRequests()
                    } else {
                        //暂停Glide的加载
                        Glide.with(this@CommoditiesListAty).pauseRequests()
                    }
                }
            })

            singleRowAdapter = HomeCommodityAdapter(this)
            rv_commodity.adapter = singleRowAdapter

            singleRowAdapter!!.setOnItemClickListener(object : HomeCommodityAdapter.OnItemClickListener {
                override fun onItemClick(position: Int, model: HomeCommoditiesBean.HomeCommoditiesModel) {
                    // Passes the commodity id and image, with an empty store value. The two-column
                    // branch passes the same extras.
                    this@CommoditiesListAty.startActivity<CommodityDetailsAty>(
                            "commodityId" to model.id,
                            "commodityHead" to model.img,
                            "store" to "")
                }
            })
        } else {
            //双列显示商品信息
            val gridLayoutManager = GridLayoutManager(this, 2)
            rv_commodity.layoutManager = gridLayoutManager

            // The two-column grid also pauses Glide while scrolling and resumes when idle.
            rv_commodity.addOnScrollListener(object : RecyclerView.OnScrollListener() {
                override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                    if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                        //恢复Glide的加载
                        Glide.with(this@CommoditiesListAty).resumeRequests()
                    } else {
                        //暂停Glide的加载
                        Glide.with(this@CommoditiesListAty).pauseRequests()
                    }
                }
            })

            commodityAdapter = CommodityAdapter(this)
            rv_commodity.adapter = commodityAdapter

            commodityAdapter!!.setOnItemClickListener(object : CommodityAdapter.ItemClickListener{
                override fun onItemClick(position: Int, model: HomeCommoditiesBean.HomeCommoditiesModel) {
                    this@CommoditiesListAty.startActivity<CommodityDetailsAty>(
                            "commodityId" to model.id,
                            "commodityHead" to model.img,
                            "store" to "")
                }
            })
        }

        //加载商品信息
        loadCommodities()
    }

    /**
     * Ends the refresh animation at once, before the request returns, then reloads page 1 of the
     * active tab in replace mode.
     */
    override fun onRefresh(refreshLayout: com.scwang.smartrefresh.layout.api.RefreshLayout) {
        refreshLayout.finishRefresh(true)
        if (iv_1.visibility == View.VISIBLE) {
            loadMore = false
            page = 1
            loadCommodities()
        } else {
            storeLoadMore = false
            storePage = 1
            loadStores()
        }
    }

    override fun onLoadMore(refreshLayout: com.scwang.smartrefresh.layout.api.RefreshLayout) {
        // Ends the load-more indicator after 2000 ms, independent of when the request finishes.
        refreshLayout.finishLoadMore(2000)
        if (iv_1.visibility == View.VISIBLE) {
            loadMore = true
            // The counter is raised before the request so that loadCommodities sends the next
            // page; onError lowers it again on failure.
            page++
            loadCommodities()
        } else {
            storeLoadMore = true
            // Same pre-increment for stores; loadStores' onError lowers it on failure.
            storePage++
            loadStores()
        }
    }

    /**
     * 获取用户信息
     * @param userId 用户id
     */
    private fun fetchUserInfo(userId: String, index: Int, conversationCount: Int) {
        // Without a network nothing is requested, and for the last index the conversation list is
        // not opened either.
        if (NetworkChecker.isNetworkUnavailable(this)) {
            return
        }

        //最后一个会话的用户信息返回后打开会话列表，取不到也打开
        val openListAfterLast = {
            if (index == conversationCount - 1) {
                val map = HashMap<String, Boolean>()
                map[Conversation.ConversationType.PRIVATE.value.toString()] = false
                RongIM.getInstance().startConversationList(this@CommoditiesListAty, map)
            }
        }
        // Builds the per-user request with userId in the URL path and no body parameters.
        OkHttpUtils
                .post()
                .url("http://203.0.113.10:8091/sysInformation/getUser/$userId")
                .build().execute(object : StringCallback() {
                    // On a successful lookup, the fetched user is registered as the user-info
                    // provider and pushed into RongIM's cache. openListAfterLast runs whether or
                    // not either status is 200.
                    override fun onResponse(response: String?, id: Int) {
                        val rcUserInfoBean = GsonHelper.instance.gson.fromJson(response, RCUserInfoBean::class.java)
                        if (rcUserInfoBean.status == 200) {
                            if (rcUserInfoBean.data!!.code == 200) {
                                val userName = rcUserInfoBean.data!!.userName
                                val userPortrait = Uri.parse(rcUserInfoBean.data!!.userPortrait)

                                val rcUserInfo = UserInfo(userId, userName, userPortrait)
                                // The provider answers only for this one user id and returns null
                                // for every other id.
                                RongIM.setUserInfoProvider(CommodityUserInfoProvider(rcUserInfo), true)
                                RongIM.getInstance().refreshUserInfoCache(rcUserInfo)
                            }
                        }
                        openListAfterLast()
                    }

                    override fun onError(call: Call?, e: Exception?, id: Int) {
                        e.toString()
                        // A failed request still opens the conversation list if this was the last
                        // index, so the screen opens even without profiles.
                        openListAfterLast()
                    }
                })
    }

    /**
     * 风格显示适配器
     */
    inner class StyleAdapter(private val context: Context) : RecyclerView.Adapter<StyleAdapter.ViewHolder>() {

        /**
         * The background shows whether the item is selected. A tap makes a single choice: every
         * flag is cleared, this item is set and filterCode is written at once, then the whole grid
         * is redrawn. The position used is the one captured at bind time.
         */
        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            holder.textView.text = styleList[position].detail
            if (styleList[position].selected) {
                holder.textView.background = resources.getDrawable(R.drawable.shape_filterstyle_bac15)
            } else {
                holder.textView.background = resources.getDrawable(R.drawable.shape_background_bac15)
            }
            holder.textView.setOnClickListener {
                //单选当前风格
                val styleCount = styleList.size
                for (i in 0 until styleCount) {
                    styleList[i].selected = false
                }
                styleList[position].selected = true
                filterCode = styleList[position].id
                notifyDataSetChanged()
            }
        }

        override fun getItemCount(): Int {
            return styleList.size
        }

        /**
         * Both filter adapters inflate item_filterstyle and read its tv text view.
         */
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            val view = LayoutInflater.from(context).inflate(R.layout.item_filterstyle, parent, false)
            return ViewHolder(view)
        }

        inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            val textView: TextView = itemView.findViewById(R.id.tv)
        }
    }

    /**
     * 材质显示适配器
     */
    inner class MaterialAdapter(private val context: Context) : RecyclerView.Adapter<MaterialAdapter.ViewHolder>() {

        /**
         * Mirrors StyleAdapter for materials, except that a tap writes the material name, not an
         * id, into material.
         */
        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            holder.textView.text = materialList[position].name
            if (materialList[position].selected) {
                holder.textView.background = resources.getDrawable(R.drawable.shape_filterstyle_bac15)
            } else {
                holder.textView.background = resources.getDrawable(R.drawable.shape_background_bac15)
            }
            holder.textView.setOnClickListener {
                //单选当前材质
                val materialCount = materialList.size
                for (i in 0 until materialCount) {
                    materialList[i].selected = false
                }
                materialList[position].selected = true
                material = materialList[position].name
                notifyDataSetChanged()
            }
        }

        override fun getItemCount(): Int {
            return materialList.size
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            val view = LayoutInflater.from(context).inflate(R.layout.item_filterstyle, parent, false)
            return ViewHolder(view)
        }

        inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            val textView: TextView = itemView.findViewById(R.id.tv)
        }
    }
}
