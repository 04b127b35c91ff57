package com.dorrilor.homefurnishing.activity

import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.gyf.immersionbar.ImmersionBar
import com.dorrilor.homefurnishing.R
import com.dorrilor.homefurnishing.base.BaseAty
import com.dorrilor.homefurnishing.bean.MillionSubsidiesBean
import com.scwang.smartrefresh.layout.SmartRefreshLayout
import com.zhy.http.okhttp.OkHttpUtils
import com.zhy.http.okhttp.callback.StringCallback
import unnamed.LoadMoreListener
import unnamed.RefreshListener
import unnamed.RefreshLayoutHandle
import unnamed.HttpCall
import unnamed.MillionSubsidiesAdapter
import unnamed.GsonHelper
import unnamed.ImageLoader
import unnamed.CornerTransformation
import unnamed.ImageOptions
import unnamed.dpToPx
import unnamed.Checker
import unnamed.ActivityStarter

class MillionSubsidiesAty : BaseAty(), RefreshListener, LoadMoreListener {
    private var goodsList = ArrayList<MillionSubsidiesBean.MillionSubsidiesEntry>()
    private var adapter: MillionSubsidiesAdapter? = null
    private val layoutId = R.layout.aty_million_subsidies
    private var loading = false
    private var pageNumber = 1

    override fun getLayoutId(): Int {
        return layoutId
    }

    override fun initData() {
        findViewById<SmartRefreshLayout>(R.id.refreshLayout)!!.a(this as RefreshListener)
        findViewById<SmartRefreshLayout>(R.id.refreshLayout)!!.a(this as LoadMoreListener)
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
                presenter!!.save("MillionSubsidies", "MillionSubsidies")
                ActivityStarter.start(this@MillionSubsidiesAty, CommodityDetailsAty::class.java,
                        "commodityId" to model.id,
                        "commodityHead" to model.img,
                        "store" to "")
            }

        })
        showLoadingDialogCompat()
        loadBannerAndGoods()
    }

    override fun onClick(v: View) {
        when (v.id) {
            R.id.ll_back -> finish()
        }
    }

    //加载下一页商品
    fun loadGoods() {
        if (Checker.shouldSkipRequest(this)) {
            return
        }
        OkHttpUtils.get().url("http://203.0.113.10:8091/sysHhrPt/zGetGoods")
                .addParams("page", pageNumber.toString())
                .addParams("size", "16").build().execute(object : StringCallback() {
            override fun onResponse(response: String?, id: Int) {
                val bean = GsonHelper.getInstance().getGson().fromJson(response, MillionSubsidiesBean::class.java)
                if (bean.status == 200) {
                    goodsList = bean.data!!.goods!!
                    if (goodsList != null) {
                        if (goodsList.size < 16) {
                            findViewById<SmartRefreshLayout>(R.id.refreshLayout)!!.h(false)
                        } else {
                            findViewById<SmartRefreshLayout>(R.id.refreshLayout)!!.h(true)
                        }
                        adapter!!.setGoods(goodsList, loading)
                        adapter!!.notifyDataSetChanged()
                    } else {
                        findViewById<SmartRefreshLayout>(R.id.refreshLayout)!!.h(false)
                    }
                }
            }

            override fun onError(call: HttpCall?, e: Exception?, id: Int) {
                e.toString()
            }
        })
    }

    //加载横幅和第一页商品，第一个商品单独展示
    fun loadBannerAndGoods() {
        if (Checker.shouldSkipRequest(this)) {
            return
        }
        OkHttpUtils.get().url("http://203.0.113.10:8091/sysHhrPt/zGetGoods")
                .addParams("page", pageNumber.toString())
                .addParams("size", "17").build().execute(object : StringCallback() {
            override fun onResponse(response: String?, id: Int) {
                dismissLoadingDialogCompat()
                val bean = GsonHelper.getInstance().getGson().fromJson(response, MillionSubsidiesBean::class.java)
                if (bean.status == 200) {
                    ImageLoader.with(this@MillionSubsidiesAty!!)
                            .load(bean.data!!.banner)
                            .placeholder(R.mipmap.iv_logo)
                            .transform(ImageOptions.options(CornerTransformation(dpToPx(this@MillionSubsidiesAty, 4)))).into(findViewById<ImageView>(R.id.iv_top))
                    if (bean.data!!.goods!=null&&bean.data!!.goods!!.size>0){
                        findViewById<RelativeLayout>(R.id.rl_middle)!!.visibility = View.VISIBLE
                    findViewById<RecyclerView>(R.id.rv_goods)!!.visibility = View.VISIBLE
                    ImageLoader.with(this@MillionSubsidiesAty!!)
                            .load(bean.data!!.goods!![0].img)
                            .placeholder(R.mipmap.iv_logo)
                            .into(findViewById<ImageView>(R.id.iv_middle))
                    findViewById<TextView>(R.id.tv_title)!!.text = bean.data!!.goods!![0].name
                    //1.逗号隔开的
                    //2.中文逗号隔开的 ，
                    if (bean.data!!.goods!![0].teDian.split(",", "，").size == 1) {
                        findViewById<TextView>(R.id.tv_label1)!!.visibility = View.VISIBLE
                        findViewById<TextView>(R.id.tv_label2)!!.visibility = View.INVISIBLE
                        findViewById<TextView>(R.id.tv_label1)!!.text = bean.data!!.goods!![0].teDian.split(",", "，")[0]
                    } else if (bean.data!!.goods!![0].teDian.split(",", "，").size >= 2) {
                        findViewById<TextView>(R.id.tv_label1)!!.visibility = View.VISIBLE
                        findViewById<TextView>(R.id.tv_label2)!!.visibility = View.VISIBLE
                        findViewById<TextView>(R.id.tv_label1)!!.text = bean.data!!.goods!![0].teDian.split(",", "，")[0]
                        findViewById<TextView>(R.id.tv_label2)!!.text = bean.data!!.goods!![0].teDian.split(",", "，")[1]
                    } else {
                        findViewById<TextView>(R.id.tv_label1)!!.visibility = View.INVISIBLE
                        findViewById<TextView>(R.id.tv_label2)!!.visibility = View.INVISIBLE
                    }
                    findViewById<TextView>(R.id.tv_money)!!.text = bean.data!!.goods!![0].price

                    val b = bean.data!!.goods!![0].id
                    val d = bean.data!!.goods!![0].img
                    findViewById<RelativeLayout>(R.id.rl_middle)!!.setOnClickListener(object : View.OnClickListener {
                        override fun onClick(v: View?) {
                            presenter!!.save("MillionSubsidies", "MillionSubsidies")
                            ActivityStarter.start(this@MillionSubsidiesAty, CommodityDetailsAty::class.java,
                                    "commodityId" to b,
                                    "commodityHead" to d,
                                    "store" to "")
                        }
                    })
                    goodsList = bean.data!!.goods!!
                    goodsList.removeAt(0)
                    if (goodsList.size < 16) {
                        findViewById<SmartRefreshLayout>(R.id.refreshLayout)!!.h(false)
                    } else {
                        findViewById<SmartRefreshLayout>(R.id.refreshLayout)!!.h(true)
                    }
                    adapter!!.setGoods(goodsList, loading)
                    adapter!!.notifyDataSetChanged()
                    }else{
                        if (pageNumber == 1) {
                            findViewById<RelativeLayout>(R.id.rl_middle)!!.visibility = View.GONE
                            findViewById<RecyclerView>(R.id.rv_goods)!!.visibility = View.GONE
                        }
                        findViewById<SmartRefreshLayout>(R.id.refreshLayout)!!.h(false)

                    }
                }
            }

            override fun onError(call: HttpCall?, e: Exception?, id: Int) {
                e.toString()
                dismissLoadingDialogCompat()
            }
        })
    }

    override fun onLoadMore(refreshLayout: RefreshLayoutHandle) {
        refreshLayout.finishLoadMore(true)
        loading = true
        pageNumber++
        loadGoods()
    }

    override fun onRefresh(refreshLayout: RefreshLayoutHandle) {
        refreshLayout.finishRefresh(true)
        loading = false
        pageNumber = 1
        loadBannerAndGoods()
    }

}
