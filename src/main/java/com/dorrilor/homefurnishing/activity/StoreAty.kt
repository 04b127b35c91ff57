/*
 * Store page: from a "shopId" intent extra it loads the store profile and a paged two-column
 * product grid from an HTTP service, and fills the banner, header and counters. The fields shopId,
 * page and loadingMore drive every product request. Pull-to-refresh resets to page 1 and reloads
 * both parts, while load-more advances the page and appends. The favorite button is synced by
 * checkCollected once the details arrive, and toggling it posts an add or delete request. Tapping
 * the phone number opens a confirm dialog that asks for CALL_PHONE before opening the dialer.
 */
package com.dorrilor.homefurnishing.activity

import android.Manifest
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.Toast

import androidx.core.widget.NestedScrollView
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.bitmap.CircleCrop
import com.bumptech.glide.request.RequestOptions
import com.gyf.immersionbar.ImmersionBar
import com.hjq.permissions.OnPermission
import com.hjq.permissions.XXPermissions
import com.dorrilor.homefurnishing.R
import com.dorrilor.homefurnishing.base.BaseAty
import com.dorrilor.homefurnishing.bean.HomeCommoditiesBean
import com.dorrilor.homefurnishing.bean.SingleDataBean
import com.dorrilor.homefurnishing.bean.StoreDetailsBean
import com.dorrilor.homefurnishing.view.likebutton.LikeButton
import com.dorrilor.homefurnishing.view.likebutton.OnLikeListener
import com.scwang.smartrefresh.layout.api.RefreshLayout
import com.scwang.smartrefresh.layout.listener.OnLoadMoreListener
import com.scwang.smartrefresh.layout.listener.OnRefreshListener
import com.zhpan.bannerview.BannerViewPager
import com.zhy.http.okhttp.OkHttpUtils
import com.zhy.http.okhttp.callback.StringCallback

import kotlinx.android.synthetic.main.aty_store.*
import kotlinx.android.synthetic.main.dialog_center.*

import okhttp3.Call
import okhttp3.MediaType.Companion.toMediaType

import org.json.JSONObject

import unnamed.ActivityNavigator
import com.zhpan.bannerview.holder.ViewHolder
import com.zhpan.bannerview.holder.HolderCreator
import unnamed.BaseDialog
import unnamed.CommodityAdapter
import unnamed.DensityUtils
import unnamed.GsonHelper
import unnamed.ImagePreview
import unnamed.NetworkChecker
import okhttp3.FormBody

/**
 * The activity is its own refresh, load-more, banner-holder and like listener, so it passes `this`
 * wherever one of these is needed.
 */
class StoreAty : BaseAty(), OnRefreshListener, OnLoadMoreListener, HolderCreator<StoreAty.StoreBannerHolder>, OnLikeListener {
    private lateinit var bannerView: BannerViewPager<String, StoreBannerHolder>
    private var adapter: CommodityAdapter? = null
    /**
     * When true, the next product response is handed to updateList as an addition rather than a
     * replacement, and a failed request rolls page back.
     */
    private var loadingMore = false

    /**
     * Stays empty unless the intent supplies it; with an empty id the first loads are skipped.
     */
    private var shopId = ""
    /**
     * Holds only the items from the most recent response, not the full list the adapter shows.
     */
    private var commodities: ArrayList<HomeCommoditiesBean.HomeCommoditiesModel>? = ArrayList()
    /**
     * Page numbers start at 1 and are sent as the "page" query parameter.
     */
    private var page = 1

    override fun getLayoutId(): Int = R.layout.aty_store

    override fun initView() {
        ImmersionBar.with(this)
            .reset()
            .fitsSystemWindows(false)
            .statusBarDarkFont(true)
            .navigationBarColor(R.color.black33)
            .init()
        // fitsSystemWindows(false) lets content draw under the status bar, so the back bar's top
        // margin is the status bar height plus 12 dp to keep it clear.
        ll_back.layoutParams = RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply {
            topMargin = ImmersionBar.getStatusBarHeight(this@StoreAty) + DensityUtils.dpToPx(this@StoreAty, 12)
        }
        if (intent != null) {
            // Every request below is keyed by this id, as a path segment or a parameter.
            shopId = intent.getStringExtra("shopId")
        }
        // 返回顶部按钮显示隐藏
        scrollView.setOnScrollChangeListener(NestedScrollView.OnScrollChangeListener { _, _, _, _, _ ->
            scrollView.scrollY.toString()
            // The back-to-top button shows only after scrolling 4000 px or more, and it hides
            // again below that.
            if (scrollView.scrollY >= 4000) {
                iv_top.visibility = View.VISIBLE
            } else {
                iv_top.visibility = View.GONE
            }
        })
        //获取banner
        bannerView = findViewById(R.id.bannerView)
        val gridLayoutManager = GridLayoutManager(this, 2)
        rv_commodity.layoutManager = gridLayoutManager
        rv_commodity.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                // Glide requests are paused while the grid moves and resumed when it is idle, so
                // image loads wait until scrolling stops.
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    //滚动结束
                    Glide.with(this@StoreAty).resumeRequests()
                } else {
                    //正在滚动
                    Glide.with(this@StoreAty).pauseRequests()
                }
            }
        })
        adapter = CommodityAdapter(this)
        rv_commodity.adapter = adapter
        adapter!!.setOnItemClickListener(object : CommodityAdapter.ItemClickListener {
            override fun onItemClick(position: Int, model: HomeCommoditiesBean.HomeCommoditiesModel) {
                // Opens the product detail screen with its id and image, plus a "store" marker.
                ActivityNavigator.startActivity(
                    this@StoreAty,
                    CommodityDetailsAty::class.java,
                        "commodityId" to model.id,
                        "commodityHead" to model.img,
                        "store" to "store"
                )
            }
        })
        // Both requests start here, before initData attaches the refresh listeners.
        if (shopId.isNotEmpty()) {
            loadStoreDetails()
            loadCommodities()
        }
    }

    override fun initData() {
        refreshLayout.setOnRefreshListener(this)
        refreshLayout.setOnLoadMoreListener(this)
        // The activity is the click listener, and onClick dispatches on the view id.
        ll_back.setOnClickListener(this)
        tv_phone.setOnClickListener(this)
        bt_collection.setOnLikeListener(this)
        iv_top.setOnClickListener(this)
    }

    override fun onClick(v: View) {
        when (v.id) {
            //拨打电话
            R.id.tv_phone -> {
                val tel = tv_phone.text.toString()
                // Uses the number currently shown, which loadStoreDetails sets.
                CallPhoneDialog(this, tel).show()
            }
            R.id.iv_top -> {
                // Scrolls to y = 20, which is below the 4000 px threshold, so the scroll listener
                // hides the button again.
                scrollView.smoothScrollTo(0, 20)
            }

            R.id.ll_back -> finish()
        }
    }

    /**
     * 创建banner
     */
    override fun createViewHolder(): StoreBannerHolder = StoreBannerHolder()

    /**
     * banner
     */
    inner class StoreBannerHolder : ViewHolder<String> {
        override fun getLayoutId(): Int = R.layout.item_banner

        // Loads one banner URL into the item's ImageView with a placeholder; MATRIX scaling draws
        // the image from the top-left without fitting it.
        override fun onBind(view: View?, data: String?, position: Int, size: Int) {
            val img = view!!.findViewById<ImageView>(R.id.iv)
            img.scaleType = ImageView.ScaleType.MATRIX
            Glide.with(this@StoreAty).load(data).placeholder(R.mipmap.iv_commodity_empty).into(img)
        }
    }

    //刷新
    override fun onRefresh(refreshLayout: RefreshLayout) {
        // The spinner is closed at once, without waiting for the requests to return.
        refreshLayout.finishRefresh(true)
        loadingMore = false
        // Resetting to page 1 with loadingMore false makes the next product response replace the
        // list.
        page = 1
        loadStoreDetails()
        loadCommodities()
    }

    //加载更多
    override fun onLoadMore(refreshLayout: RefreshLayout) {
        // The page is advanced before the request; onError in loadCommodities undoes this if the
        // request fails.
        refreshLayout.finishLoadMore(true)
        loadingMore = true
        page += 1
        loadCommodities()
    }

    /**
     * Liking sends an add request, and unliking sends a delete; the button state is set locally
     * before the server answers.
     */
    override fun liked(likeButton: LikeButton) {
        addCollect()
    }

    override fun unLiked(likeButton: LikeButton) {
        cancelCollect()
    }

    /**
     * 加载店铺详情
     */
    private fun loadStoreDetails() {
        // With no network nothing is requested and the screen keeps its current content.
        if (NetworkChecker.isNetworkUnavailable(this)) return
        OkHttpUtils.get().url("http://203.0.113.10:8091/shop/getOne/" + shopId)
            .build().execute(object : StringCallback() {
                override fun onResponse(s: String?, i: Int) {
                    val response = GsonHelper.instance.gson.fromJson(s, StoreDetailsBean::class.java)
                    // Nothing on screen changes unless the status is 200 and data is present.
                    if (response.status == 200 && response.data != null) {
                        //banner
                        if (response.data!!.banner != null && response.data!!.banner!!.size > 0) {
                            bannerView.apply {
                                setAutoPlay(true)
                                setCanLoop(true)
                                // Pages advance every 3000 ms, and each slide animates over 1200
                                // ms.
                                setInterval(3000)
                                setPageStyle(0)
                                setScrollDuration(1200)
                                setIndicatorStyle(4)
                                setIndicatorGap(DensityUtils.dpToPx(this@StoreAty, 8))
                                setIndicatorGravity(0)
                                setIndicatorOrientation(0)
                                setIndicatorSlideMode(0)
                                setIndicatorRadius(DensityUtils.dpToPx(this@StoreAty, 4))
                                // Tapping a page opens a full-screen preview of the same image
                                // list, starting at the tapped index.
                                setOnPageClickListener(BannerViewPager.OnPageClickListener { position ->
                                    ImagePreview.getInstance().run {
                                        setContext(this@StoreAty)
                                        setIndex(position)
                                        setImages(response.data!!.banner!!)
                                        setFullScreen(true)
                                        setShowIndicator(true)
                                        show()
                                    }
                                })
                                setIndicatorSliderColor(
                                    this@StoreAty.resources.getColor(R.color.white),
                                    this@StoreAty.resources.getColor(R.color.orange)
                                )
                                setIndicatorSliderWidth(
                                    DensityUtils.dpToPx(this@StoreAty, 8),
                                    DensityUtils.dpToPx(this@StoreAty, 15)
                                )
                                // setHolderCreator comes before create, so the pages are built
                                // with StoreBannerHolder.
                                setHolderCreator(this@StoreAty)
                                create(response.data!!.banner)
                            }
                        }
                        Glide.with(this@StoreAty).load(response.data!!.headImg)
                            .placeholder(R.mipmap.iv_default_head)
                            .apply(RequestOptions.bitmapTransform(CircleCrop()))
                            .into(iv_head)
                        tv_name.text = response.data!!.name
                        tv_phone.text = response.data!!.phone
                        tv_scan.text = "${response.data!!.ll}人浏览"
                        tv_advisory.text = "${response.data!!.zx}人咨询"
                        tv_collect.text = "${response.data!!.sc}人收藏"
                        tv_info.text = response.data!!.info
                        if (response.data!!.log.length > 0 && response.data!!.lat.length > 0) {
                            //位置信息暂不处理
                        }
                        // The favorite state is fetched only after the details load, so a failed
                        // details request leaves the button at its default.
                        checkCollected()
                    }
                }

                override fun onError(call: Call?, e: Exception?, i: Int) {
                    e.toString()
                }
            })
    }

    /**
     * 加载商品
     */
    private fun loadCommodities() {
        if (NetworkChecker.isNetworkUnavailable(this)) return
        // Sends the current page with a fixed size of 16, the same number used below to detect the
        // last page.
        OkHttpUtils.get().url("http://203.0.113.10:8091/goods/getByShop/" + shopId)
            .addParams("page", page.toString())
            .addParams("size", "16")
            .build().execute(object : StringCallback() {
                override fun onResponse(s: String?, i: Int) {
                    val response = GsonHelper.instance.gson.fromJson(s, HomeCommoditiesBean::class.java)
                    if (response.status == 200) {
                        commodities = response.data
                        if (commodities != null && commodities!!.size > 0) {
                            rv_commodity.visibility = View.VISIBLE
                            ll_empty.visibility = View.GONE
                            // A short page marks the end. With 40 items, pages 1 and 2 return 16
                            // each and page 3 returns 8, which turns load-more off. A page of
                            // exactly 16 keeps load-more on, and the next, empty page turns it off
                            // in the else branch.
                            if (commodities!!.size < 16) {
                                refreshLayout.setEnableLoadMore(false)
                            } else {
                                refreshLayout.setEnableLoadMore(true)
                            }
                            // loadingMore tells the adapter whether to add these items to the list
                            // or replace it, and the whole grid is then redrawn.
                            adapter!!.updateList(commodities!!, loadingMore)
                            adapter!!.notifyDataSetChanged()
                        } else {
                            // The empty view appears only when the first page is empty; an empty
                            // later page keeps the items already shown.
                            if (page == 1) {
                                rv_commodity.visibility = View.GONE
                                ll_empty.visibility = View.VISIBLE
                            }
                            refreshLayout.setEnableLoadMore(false)
                        }
                    } else {
                        // Any non-200 status hides the grid and shows the empty view, whatever the
                        // page.
                        rv_commodity.visibility = View.GONE
                        ll_empty.visibility = View.VISIBLE
                    }
                }

                override fun onError(call: Call?, e: Exception?, i: Int) {
                    e.toString()
                    // Only a failed load-more moves the page back, so the next attempt asks for
                    // the same page again; a failed refresh leaves page at 1.
                    if (loadingMore) page -= 1
                }
            })
    }

    /**
     * 是否收藏
     */
    private fun checkCollected() {
        if (NetworkChecker.isNetworkUnavailable(this)) return
        // The user id comes from the presenter with "" as its default and goes into the path; the
        // store id and type "2" are posted as form fields.
        OkHttpUtils.post().url("http://203.0.113.10:8091/sysUser/isSC/" + presenter!!.get("USER_ID", "").toString())
            .addParams("id", shopId)
            .addParams("type", "2")
            .build().execute(object : StringCallback() {
                override fun onResponse(s: String?, i: Int) {
                    val response = GsonHelper.instance.gson.fromJson(s, SingleDataBean::class.java)
                    if (response.status == 200) {
                        // Only an exact "true" marks the store as liked, and any other value
                        // unmarks it.
                        bt_collection.isLiked = response.data == "true"
                    }
                }

                override fun onError(call: Call?, e: Exception?, i: Int) {
                    e.toString()
                }
            })
    }

    /**
     * 添加收藏
     */
    private fun addCollect() {
        if (NetworkChecker.isNetworkUnavailable(this)) return
        val json = JSONObject()
        // The JSON keys carry the store id under "enum" and the user id under "user", with the
        // same "2" sent as type in checkCollected and as code in cancelCollect.
        json.put("id", "0")
        json.put("code", "2")
        json.put("user", presenter!!.get("USER_ID", "").toString())
        json.put("enum", shopId)
        OkHttpUtils.postString().url("http://203.0.113.10:8091/sysUserCol/add")
            .content(json.toString())
            .mediaType("application/json".toMediaType())
            .build().execute(AddCollectCallback())
    }

    /**
     * 取消收藏
     */
    private fun cancelCollect() {
        if (NetworkChecker.isNetworkUnavailable(this)) return
        // The store id travels in a form body on the DELETE request, while the user id goes into
        // the path.
        val body = FormBody.Builder().run {
            add("code", "2")
            add("id", shopId)
            build()
        }
        OkHttpUtils.delete().url("http://203.0.113.10:8091/sysUserCol/delete/" + presenter!!.get("USER_ID", "").toString())
            .requestBody(body)
            .build().execute(DeleteCollectCallback())
    }

    /**
     * 拨打电话Dialog
     */
    inner class CallPhoneDialog(context: Context, private val phone: String) : BaseDialog(context) {
        /**
         * A confirm dialog that holds the number to dial and asks for the permission only when the
         * call button is pressed.
         */
        override fun getLayoutId(): Int = R.layout.dialog_center

        override fun initViews() {
            tv_dialog_tips.text = "是否确定拨打电话"
            tv_dialog_bt1.text = "关闭"
            tv_dialog_bt2.text = "呼叫"

            tv_dialog_bt1.setOnClickListener { dismiss() }
            tv_dialog_bt2.setOnClickListener {
                // CALL_PHONE is requested at tap time, and the outcome decides whether the dialer
                // opens.
                XXPermissions.with(this@StoreAty)
                    .constantRequest()
                    .permission(Manifest.permission.CALL_PHONE)
                    .request(object : OnPermission {
                        override fun hasPermission(granted: List<String>?, isAll: Boolean) {
                            // Only when every requested permission is granted does ACTION_DIAL
                            // open the dialer with the number filled in. Hyphens are removed
                            // first, so "010-1234" becomes "tel:0101234".
                            if (isAll) {
                                val intent = Intent(
                                    Intent.ACTION_DIAL,
                                    Uri.parse("tel:" + phone.replace("-", ""))
                                )
                                // NEW_TASK is set on the dialer intent before it is started from
                                // the activity.
                                intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                                this@StoreAty.startActivity(intent)
                            }
                            // The dialog closes after the grant callback even if not all
                            // permissions were granted; on denial it stays open.
                            dismiss()
                        }

                        override fun noPermission(denied: List<String>?, quick: Boolean) {
                            // When quick is true, the toast points the user to the permission
                            // settings; otherwise it only reports the failure.
                            if (quick) {
                                Toast.makeText(
                                    this@StoreAty, "权限获取失败，前往权限设置进行开启",
                                    Toast.LENGTH_SHORT
                                ).show()
                            } else {
                                Toast.makeText(this@StoreAty, "权限获取失败", Toast.LENGTH_SHORT)
                                    .show()
                            }
                        }
                    })
            }
        }
    }
}
