/*
 * Shows a subsidy goods page with a banner, one featured goods entry and a two-column grid of the
 * rest, all from the same paged goods endpoint. On start, initView sets up the grid and calls
 * loadBannerAndGoods, which asks for page one with seventeen entries. It draws the banner and the
 * first entry in the featured area, and hands the remaining entries to the adapter.
 * Pull-to-refresh resets pageNumber to 1 and repeats that request. Load-more increments pageNumber
 * and calls loadGoods, which asks for sixteen entries per page. Both requests keep load-more on
 * only while a full page of sixteen arrives.
 */
package com.dorrilor.homefurnishing.activity

import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.bitmap.RoundedCorners
import com.bumptech.glide.request.RequestOptions
import com.gyf.immersionbar.ImmersionBar
import com.dorrilor.homefurnishing.R
import com.dorrilor.homefurnishing.base.BaseAty
import com.dorrilor.homefurnishing.bean.MillionSubsidiesBean
import com.scwang.smartrefresh.layout.SmartRefreshLayout
import com.zhy.http.okhttp.OkHttpUtils
import com.zhy.http.okhttp.callback.StringCallback
import com.scwang.smartrefresh.layout.listener.OnLoadMoreListener
import com.scwang.smartrefresh.layout.listener.OnRefreshListener
import com.scwang.smartrefresh.layout.api.RefreshLayout
import okhttp3.Call
import unnamed.MillionSubsidiesAdapter
import unnamed.GsonHelper
import unnamed.DensityUtils
import unnamed.NetworkChecker
import unnamed.ActivityNavigator

class MillionSubsidiesAty : BaseAty(), OnRefreshListener, OnLoadMoreListener {
    /**
     * Holds only the latest page given to the adapter, not an accumulated list; it is the same
     * list instance as the parsed response's goods, so removals also change that response.
     */
    private var goodsList = ArrayList<MillionSubsidiesBean.MillionSubsidiesEntry>()
    private var adapter: MillionSubsidiesAdapter? = null
    private val layoutId = R.layout.aty_million_subsidies
    /**
     * True after load-more and false after refresh; it is passed to setGoods along with each page.
     */
    private var loading = false
    /**
     * Page number sent with the next request; 1 is the page fetched by loadBannerAndGoods, and
     * higher values come from onLoadMore.
     */
    private var pageNumber = 1

    override fun getLayoutId(): Int {
        return layoutId
    }

    override fun initData() {
        // Both pull gestures report to this activity's onRefresh and onLoadMore below.
        findViewById<SmartRefreshLayout>(R.id.refreshLayout)!!.setOnRefreshListener(this)
        findViewById<SmartRefreshLayout>(R.id.refreshLayout)!!.setOnLoadMoreListener(this)
        findViewById<LinearLayout>(R.id.ll_back)!!.setOnClickListener(this)
    }

    override fun initView() {
        ImmersionBar.with(this)
                .reset()
                .fitsSystemWindows(true)
                .statusBarColor(R.color.blueDeep)
                .statusBarDarkFont(false)
                .navigationBarColor(R.color.black33)
                .init()
        findViewById<RecyclerView>(R.id.rv_goods)!!.layoutManager = GridLayoutManager(this, 2)
        adapter = MillionSubsidiesAdapter(this)
        findViewById<RecyclerView>(R.id.rv_goods)!!.adapter = adapter
        adapter!!.setOnItemClickListener(object : MillionSubsidiesAdapter.OnItemClickListener {
            override fun onGoodsClick(pos: Int, model: MillionSubsidiesBean.MillionSubsidiesEntry) {
                // Stores the MillionSubsidies marker through presenter before opening the details
                // screen; the featured-entry click does the same.
                presenter!!.put("MillionSubsidies", "MillionSubsidies")
                // Passes the tapped entry's id and image, with an empty store value.
                ActivityNavigator.startActivity(this@MillionSubsidiesAty, CommodityDetailsAty::class.java,
                        "commodityId" to model.id,
                        "commodityHead" to model.img,
                        "store" to "")
            }

        })
        // The dialog stays until loadBannerAndGoods gets a response or an error, and both of those
        // paths dismiss it.
        showLoadingDialog()
        loadBannerAndGoods()
    }

    override fun onClick(v: View) {
        when (v.id) {
            R.id.ll_back -> finish()
        }
    }

    //加载下一页商品
    fun loadGoods() {
        if (NetworkChecker.isNetworkUnavailable(this)) {
            return
        }
        OkHttpUtils.get().url("http://203.0.113.10:8091/sysHhrPt/zGetGoods")
                .addParams("page", pageNumber.toString())
                .addParams("size", "16").build().execute(object : StringCallback() {
            override fun onResponse(response: String?, id: Int) {
                val bean = GsonHelper.instance.gson.fromJson(response, MillionSubsidiesBean::class.java)
                if (bean.status == 200) {
                    goodsList = bean.data!!.goods!!
                    if (goodsList != null) {
                        // Load-more stays on only for a full page: 16 entries enable it, and 15 or
                        // fewer turn it off. The count is taken before the repeated entry on page
                        // two is dropped, so a full page two shows 15 new entries.
                        if (goodsList.size < 16) {
                            findViewById<SmartRefreshLayout>(R.id.refreshLayout)!!.setEnableLoadMore(false)
                        } else {
                            findViewById<SmartRefreshLayout>(R.id.refreshLayout)!!.setEnableLoadMore(true)
                        }
                        // the first load took seventeen, so page two's first goods is shown already
                        if (pageNumber == 2 && goodsList.isNotEmpty()) goodsList.removeAt(0)
                        // Only the newly received page is passed here, together with the loading
                        // flag.
                        adapter!!.setGoods(goodsList, loading)
                        adapter!!.notifyDataSetChanged()
                    } else {
                        findViewById<SmartRefreshLayout>(R.id.refreshLayout)!!.setEnableLoadMore(false)
                    }
                }
            }

            override fun onError(call: Call?, e: Exception?, id: Int) {
                e.toString()
                // Undoes the increment from onLoadMore, so the next load-more asks for the same
                // page again.
                pageNumber--
            }
        })
    }

    //加载横幅和第一页商品，第一个商品单独展示
    fun loadBannerAndGoods() {
        if (NetworkChecker.isNetworkUnavailable(this)) {
            return
        }
        OkHttpUtils.get().url("http://203.0.113.10:8091/sysHhrPt/zGetGoods")
                .addParams("page", pageNumber.toString())
                .addParams("size", "17").build().execute(object : StringCallback() {
            override fun onResponse(response: String?, id: Int) {
                // Closes the dialog opened in initView before the response is parsed.
                dismissLoadingDialog()
                val bean = GsonHelper.instance.gson.fromJson(response, MillionSubsidiesBean::class.java)
                if (bean.status == 200) {
                    Glide.with(this@MillionSubsidiesAty)
                            .load(bean.data!!.banner)
                            .placeholder(R.mipmap.iv_logo)
                            .apply(RequestOptions.bitmapTransform(RoundedCorners(DensityUtils.dpToPx(this@MillionSubsidiesAty, 4)))).into(findViewById<ImageView>(R.id.iv_top))
                    // The featured area and the grid are shown only when at least one entry
                    // arrived.
                    if (bean.data!!.goods!=null&&bean.data!!.goods!!.size>0){
                        findViewById<RelativeLayout>(R.id.rl_middle)!!.visibility = View.VISIBLE
                    findViewById<RecyclerView>(R.id.rv_goods)!!.visibility = View.VISIBLE
                    Glide.with(this@MillionSubsidiesAty)
                            .load(bean.data!!.goods!![0].img)
                            .placeholder(R.mipmap.iv_logo)
                            .into(findViewById<ImageView>(R.id.iv_middle))
                    findViewById<TextView>(R.id.tv_title)!!.text = bean.data!!.goods!![0].name
                    //1.逗号隔开的
                    //2.中文逗号隔开的 ，
                    if (bean.data!!.goods!![0].TeDian.split(",", "，").size == 1) {
                        findViewById<TextView>(R.id.tv_label1)!!.visibility = View.VISIBLE
                        findViewById<TextView>(R.id.tv_label2)!!.visibility = View.INVISIBLE
                        findViewById<TextView>(R.id.tv_label1)!!.text = bean.data!!.goods!![0].TeDian.split(",", "，")[0]
                    } else if (bean.data!!.goods!![0].TeDian.split(",", "，").size >= 2) {
                        findViewById<TextView>(R.id.tv_label1)!!.visibility = View.VISIBLE
                        findViewById<TextView>(R.id.tv_label2)!!.visibility = View.VISIBLE
                        findViewById<TextView>(R.id.tv_label1)!!.text = bean.data!!.goods!![0].TeDian.split(",", "，")[0]
                        findViewById<TextView>(R.id.tv_label2)!!.text = bean.data!!.goods!![0].TeDian.split(",", "，")[1]
                    } else {
                        findViewById<TextView>(R.id.tv_label1)!!.visibility = View.INVISIBLE
                        findViewById<TextView>(R.id.tv_label2)!!.visibility = View.INVISIBLE
                    }
                    findViewById<TextView>(R.id.tv_money)!!.text = bean.data!!.goods!![0].price

                    // Copied out now because removeAt(0) below mutates this same list, so reading
                    // goods[0] later in the click would give the second entry.
                    val goodsId = bean.data!!.goods!![0].id
                    val goodsImg = bean.data!!.goods!![0].img
                    findViewById<RelativeLayout>(R.id.rl_middle)!!.setOnClickListener(object : View.OnClickListener {
                        override fun onClick(v: View?) {
                            presenter!!.put("MillionSubsidies", "MillionSubsidies")
                            ActivityNavigator.startActivity(this@MillionSubsidiesAty, CommodityDetailsAty::class.java,
                                    "commodityId" to goodsId,
                                    "commodityHead" to goodsImg,
                                    "store" to "")
                        }
                    })
                    // The first entry is dropped because the featured area already shows it, so
                    // the grid starts with the second.
                    goodsList = bean.data!!.goods!!
                    goodsList.removeAt(0)
                    // Checked after the featured entry is removed: 17 received leaves 16 and keeps
                    // load-more on, while 12 received leaves 11 and turns it off.
                    if (goodsList.size < 16) {
                        findViewById<SmartRefreshLayout>(R.id.refreshLayout)!!.setEnableLoadMore(false)
                    } else {
                        findViewById<SmartRefreshLayout>(R.id.refreshLayout)!!.setEnableLoadMore(true)
                    }
                    adapter!!.setGoods(goodsList, loading)
                    adapter!!.notifyDataSetChanged()
                    }else{
                        // With nothing returned for the first page, the featured area and the grid
                        // are hidden, leaving only the banner.
                        if (pageNumber == 1) {
                            findViewById<RelativeLayout>(R.id.rl_middle)!!.visibility = View.GONE
                            findViewById<RecyclerView>(R.id.rv_goods)!!.visibility = View.GONE
                        }
                        findViewById<SmartRefreshLayout>(R.id.refreshLayout)!!.setEnableLoadMore(false)

                    }
                }
            }

            override fun onError(call: Call?, e: Exception?, id: Int) {
                e.toString()
                dismissLoadingDialog()
            }
        })
    }

    override fun onLoadMore(refreshLayout: RefreshLayout) {
        // Ends the footer animation at once; the request started below finishes later and does not
        // report back to the footer.
        refreshLayout.finishLoadMore(true)
        loading = true
        // Incremented before loadGoods reads it, so the first load-more asks for page 2.
        pageNumber++
        loadGoods()
    }

    override fun onRefresh(refreshLayout: RefreshLayout) {
        refreshLayout.finishRefresh(true)
        loading = false
        // Restarts paging, so a later load-more requests page 2 again and the banner and featured
        // entry are redrawn.
        pageNumber = 1
        loadBannerAndGoods()
    }

}
