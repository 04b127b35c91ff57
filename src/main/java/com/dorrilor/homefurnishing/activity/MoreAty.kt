/*
 * Shows four grids of commodity types fetched in one network request, and opens a filtered
 * commodity list when an item is tapped. initView reads which page launched the screen, gives each
 * of the four RecyclerViews a four-column grid, then starts the load. The response callback splits
 * the returned types by their goodsType code into category, scene, style and market lists, each
 * with its own adapter and click handler. The launching page, stored in fromPage, decides what the
 * search bar does, and initData routes the back and search bars to onClick.
 */
package com.dorrilor.homefurnishing.activity

import android.view.View
import androidx.recyclerview.widget.GridLayoutManager
import com.dorrilor.homefurnishing.R
import com.dorrilor.homefurnishing.base.BaseAty
import com.dorrilor.homefurnishing.bean.CommodityTypeBean
import com.zhy.http.okhttp.OkHttpUtils
import com.zhy.http.okhttp.callback.StringCallback
import kotlinx.android.synthetic.main.aty_more.*
import okhttp3.Call
import unnamed.ActivityNavigator
import unnamed.CommodityTypeAdapter
import unnamed.GsonHelper
import unnamed.NetworkChecker

class MoreAty : BaseAty() {
    override fun getLayoutId(): Int = R.layout.aty_more

    /**
     * Set from the "MoreAty" intent extra; onClick compares it with "home" and "search", and any
     * other value leaves the search bar doing nothing.
     */
    private var fromPage = ""
    override fun initView() {
        if (intent != null) {
            fromPage = intent.getStringExtra("MoreAty")
        }
        // Each grid gets its own manager because one RecyclerView layout manager cannot be
        // attached to two views at once; every grid shows four columns per row.
        val categoryLayoutManager: GridLayoutManager = GridLayoutManager(this@MoreAty, 4)
        val sceneLayoutManager: GridLayoutManager = GridLayoutManager(this@MoreAty, 4)
        val styleLayoutManager: GridLayoutManager = GridLayoutManager(this@MoreAty, 4)
        val marketLayoutManager: GridLayoutManager = GridLayoutManager(this@MoreAty, 4)
        rv_category.layoutManager = categoryLayoutManager
        rv_scene.layoutManager = sceneLayoutManager
        rv_style.layoutManager = styleLayoutManager
        rv_market.layoutManager = marketLayoutManager
        // Adapters are only assigned later inside the response callback, so the grids stay empty
        // until the request succeeds.
        loadCommodityTypes()
    }

    override fun onClick(v: View) {
        when (v.id) {
            // From home, the search bar opens SearchAty and closes this screen; from search,
            // closing alone returns to the previous screen.
            R.id.ll_search -> if (fromPage == "home") {
                ActivityNavigator.startActivity(this@MoreAty, SearchAty::class.java)
                finish()
            } else if (fromPage == "search") {
                finish()
            }
            R.id.ll_back -> finish()
        }
    }

    override fun initData() {
        // Both bars send their taps to this activity's onClick, which tells them apart by view id.
        ll_back.setOnClickListener(this)
        ll_search.setOnClickListener(this)
    }

    private fun loadCommodityTypes() {
        // When offline, the request is skipped entirely, so all four grids stay empty and no
        // loading dialog is shown.
        if (NetworkChecker.isNetworkUnavailable(this)) {
            return
        }
        showLoadingDialog()
        OkHttpUtils.get().url("http://203.0.113.10:8091/goodsType/getAll").build().execute(object : StringCallback() {
            override fun onResponse(response: String?, id: Int) {
                // The dialog is dismissed before the status check, so it closes whatever the
                // status is; a status other than 200 leaves the grids empty.
                dismissLoadingDialog()
                val commodityTypeBean = GsonHelper.instance.gson.fromJson(response, CommodityTypeBean::class.java)
                if (commodityTypeBean.status == 200) {
                    val AllCategory: ArrayList<CommodityTypeBean.CommodityTypeModel> = ArrayList<CommodityTypeBean.CommodityTypeModel>()
                    val AllScene: ArrayList<CommodityTypeBean.CommodityTypeModel> = ArrayList<CommodityTypeBean.CommodityTypeModel>()
                    val AllStyle: ArrayList<CommodityTypeBean.CommodityTypeModel> = ArrayList<CommodityTypeBean.CommodityTypeModel>()
                    val AllMarket: ArrayList<CommodityTypeBean.CommodityTypeModel> = ArrayList<CommodityTypeBean.CommodityTypeModel>()
                    // goodsType 1 to 4 selects the grid, and each item lands in at most one list:
                    // types [1, 3, 1, 5] give two category entries and one style entry, and the
                    // type-5 item is dropped.
                    for (i in commodityTypeBean.data!!.indices) {
                        if (commodityTypeBean.data!![i].goodsType == 1) {
                            AllCategory.add(commodityTypeBean.data!![i])
                        }
                        if (commodityTypeBean.data!![i].goodsType == 2) {
                            AllScene.add(commodityTypeBean.data!![i])
                        }
                        if (commodityTypeBean.data!![i].goodsType == 3) {
                            AllStyle.add(commodityTypeBean.data!![i])
                        }
                        if (commodityTypeBean.data!![i].goodsType == 4) {
                            AllMarket.add(commodityTypeBean.data!![i])
                        }
                    }
                    // The third argument is "no" only for the category grid and "yes" for the
                    // other three; its effect lies inside CommodityTypeAdapter.
                    val categoryAdapter: CommodityTypeAdapter = CommodityTypeAdapter(this@MoreAty, AllCategory, "no")
                    val sceneAdapter: CommodityTypeAdapter = CommodityTypeAdapter(this@MoreAty, AllScene, "yes")
                    val styleAdapter: CommodityTypeAdapter = CommodityTypeAdapter(this@MoreAty, AllStyle, "yes")
                    val marketAdapter: CommodityTypeAdapter = CommodityTypeAdapter(this@MoreAty, AllMarket, "yes")
                    rv_category.adapter = categoryAdapter
                    // Each click handler opens CommoditiesListAty with an empty word and "%" for
                    // the fields it does not filter on; category, scene and market pass the type
                    // id as otherCode, with other set to 2, 1 and 3 respectively.
                    categoryAdapter.setOnItemClickListener(object : CommodityTypeAdapter.OnItemClickListener {
                        override fun onItemClick(position: Int, model: CommodityTypeBean.CommodityTypeModel) {
                            ActivityNavigator.startActivity(this@MoreAty, CommoditiesListAty::class.java,
                                    "word" to "",
                                    "CZ" to "%",
                                    "FG" to "%",
                                    "otherCode" to model.id.toString(),
                                    "other" to 2)
                        }
                    })
                    rv_scene.adapter = sceneAdapter
                    sceneAdapter.setOnItemClickListener(object : CommodityTypeAdapter.OnItemClickListener {
                        override fun onItemClick(position: Int, model: CommodityTypeBean.CommodityTypeModel) {
                            ActivityNavigator.startActivity(this@MoreAty, CommoditiesListAty::class.java,
                                    "word" to "",
                                    "CZ" to "%",
                                    "FG" to "%",
                                    "otherCode" to model.id.toString(),
                                    "other" to 1)
                        }
                    })
                    rv_style.adapter = styleAdapter
                    styleAdapter.setOnItemClickListener(object : CommodityTypeAdapter.OnItemClickListener {
                        override fun onItemClick(position: Int, model: CommodityTypeBean.CommodityTypeModel) {
                            // Style differs from the other three grids: the id goes in FG,
                            // otherCode becomes "%", and other is 0.
                            ActivityNavigator.startActivity(this@MoreAty, CommoditiesListAty::class.java,
                                    "word" to "",
                                    "CZ" to "%",
                                    "FG" to model.id.toString(),
                                    "otherCode" to "%",
                                    "other" to 0)
                        }
                    })
                    rv_market.adapter = marketAdapter
                    marketAdapter.setOnItemClickListener(object : CommodityTypeAdapter.OnItemClickListener {
                        override fun onItemClick(position: Int, model: CommodityTypeBean.CommodityTypeModel) {
                            ActivityNavigator.startActivity(this@MoreAty, CommoditiesListAty::class.java,
                                    "word" to "",
                                    "CZ" to "%",
                                    "FG" to "%",
                                    "otherCode" to model.id.toString(),
                                    "other" to 3)
                        }
                    })
                }
            }

            // On failure only the dialog is dismissed; the grids stay empty and no retry is made.
            override fun onError(call: Call?, e: Exception?, id: Int) {
                e.toString()
                dismissLoadingDialog()
            }
        })
    }
}
