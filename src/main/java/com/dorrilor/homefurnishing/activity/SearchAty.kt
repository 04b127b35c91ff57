/*
 * Search screen that shows a fixed set of keyword tags, a search box and a four-column grid of
 * commodity types fetched from the server. initView builds the tags in the FlowLayout and the grid
 * layout manager, then calls loadCommodityTypes, which fills the grid asynchronously. initData
 * attaches the cancel, delete-history and editor listeners. The IME search action and taps on grid
 * items both open CommoditiesListAty with different extras, except the trailing "more" tile, which
 * opens MoreAty.
 */
package com.dorrilor.homefurnishing.activity

import android.content.Context
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.dorrilor.homefurnishing.R
import com.dorrilor.homefurnishing.base.BaseAty
import com.dorrilor.homefurnishing.bean.CommodityTypeBean
import com.dorrilor.homefurnishing.view.FlowLayout
import com.zhy.http.okhttp.OkHttpUtils
import com.zhy.http.okhttp.callback.StringCallback

import java.util.ArrayList

import okhttp3.Call
import org.jetbrains.anko.dip
import org.jetbrains.anko.startActivity

import unnamed.BaseDialog
import unnamed.CommodityTypeAdapter
import unnamed.GsonHelper
import unnamed.NetworkChecker
import unnamed.ViewIds

class SearchAty : BaseAty(), TextView.OnEditorActionListener {

    private val layoutId = R.layout.aty_search

    override fun initView() {
        // The tag texts are fixed here and not loaded from anywhere.
        val list = ArrayList<String>()
        list.add("Android")
        list.add("Java")
        list.add("iOS")
        list.add("Python")
        list.add("沙发")
        list.add("床")
        list.add("多功能床")
        list.add("鞋柜")

        // One LayoutParams object is shared by every tag; its margins are raw pixels, while the
        // padding below is converted with dip.
        val lp = LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        lp.setMargins(15, 10, 15, 10)
        // Clears any existing tags first, so a repeated initView does not duplicate them.
        if (findViewById<View>(ViewIds.flowLayout) != null) {
            findViewById<FlowLayout>(ViewIds.flowLayout).removeAllViews()
        }
        (0 until list.size).forEach {
            val textView = TextView(this)
            textView.setPadding(dip(12), dip(3), dip(12), dip(3))
            textView.text = list[it]
            // Single line with a 16-em cap keeps each tag on one row inside the flow layout.
            textView.maxEms = 16
            textView.setSingleLine()
            textView.setBackgroundResource(R.drawable.shape_background_bac15)
            textView.layoutParams = lp
            findViewById<FlowLayout>(ViewIds.flowLayout).addView(textView, lp)
        }

        // Four columns, so seven types plus the "more" tile fill exactly two rows.
        val gridLayoutManager = GridLayoutManager(this, 4)
        findViewById<RecyclerView>(ViewIds.rv_type).layoutManager = gridLayoutManager
        loadCommodityTypes()
    }

    override fun getLayoutId(): Int {
        return layoutId
    }

    override fun onClick(v: View) {
        when (v.id) {
            R.id.tv_cancel -> finish()
            R.id.iv_delete -> DeleteHistoryDialog(this).show()
        }
    }

    /**
     * Only the IME search action is handled and consumed; any other action returns false so
     * default handling runs.
     */
    override fun onEditorAction(v: TextView?, actionId: Int, event: KeyEvent?): Boolean {
        when (actionId) {
            EditorInfo.IME_ACTION_SEARCH -> {
                hideKeyboard()
                // Every '%' is removed from the typed word, e.g. "50%" becomes "50", while CZ, FG
                // and otherCode are passed as "%" and other as 0.
                startActivity<CommoditiesListAty>("word" to findViewById<EditText>(ViewIds.et_content).text.toString().replace("%", ""), "CZ" to "%", "FG" to "%", "otherCode" to "%", "other" to 0)
                return true
            }
        }
        return false
    }

    override fun initData() {
        findViewById<TextView>(ViewIds.tv_cancel).setOnClickListener(this)
        findViewById<ImageView>(ViewIds.iv_delete).setOnClickListener(this)
        findViewById<EditText>(ViewIds.et_content).setOnEditorActionListener(this)
    }

    /**
     * Returns silently without a network, and shows no loading dialog.
     */
    private fun loadCommodityTypes() {
        if (NetworkChecker.isNetworkUnavailable(this)) {
            return
        }
        OkHttpUtils.get().url("http://203.0.113.1:8091/goodsType/getAll").build().execute(object : StringCallback() {
            override fun onResponse(response: String?, id: Int) {
                val bean = GsonHelper.instance.gson.fromJson(response, CommodityTypeBean::class.java)
                if (bean.status == 200) {
                    val list = ArrayList<CommodityTypeBean.CommodityTypeModel>()
                    // Collect at most 7 types with goodsType 1
                    for (i in 0 until bean.data!!.size) {
                        // The size check runs before each add, so at most seven types with
                        // goodsType 1 are kept and the loop stops as soon as seven are found.
                        if (list.size == 7) {
                            break
                        }
                        if (bean.data!![i].goodsType == 1) {
                            list.add(bean.data!![i])
                        }
                    }
                    // The "more" tile is appended only when exactly seven types were kept, which
                    // places it at index 7; with fewer types there is no tile.
                    if (list.size == 7) {
                        val commodityTypeModel = CommodityTypeBean.CommodityTypeModel()
                        commodityTypeModel.id = "more"
                        commodityTypeModel.goodsType = -1
                        commodityTypeModel.detail = "更多"
                        commodityTypeModel.logo = "more"
                        list.add(commodityTypeModel)
                    }
                    val typeAdapter = CommodityTypeAdapter(this@SearchAty, list, "no")
                    findViewById<RecyclerView>(ViewIds.rv_type).adapter = typeAdapter
                    typeAdapter.setOnItemClickListener(object : CommodityTypeAdapter.OnItemClickListener {
                        override fun onItemClick(position: Int, model: CommodityTypeBean.CommodityTypeModel) {
                            // Position 7 can only be the appended "more" tile, because at most
                            // seven real types sit at indices 0 to 6.
                            if (position == 7) {
                                this@SearchAty.startActivity<MoreAty>("MoreAty" to "search")
                            } else {
                                // A type tap searches with an empty word, the type's id as
                                // otherCode and other set to 2.
                                this@SearchAty.startActivity<CommoditiesListAty>("word" to "", "CZ" to "%", "FG" to "%", "otherCode" to model.id.toString(), "other" to 2)
                            }
                        }
                    })
                }
            }

            override fun onError(call: Call?, e: Exception?, id: Int) {
                e.toString()
            }
        })
    }

    /**
     * Fills the shared dialog_center layout with a prompt and two button labels; each button
     * closes the dialog.
     */
    private inner class DeleteHistoryDialog(context: Context) : BaseDialog(context) {
        override fun getLayoutId(): Int = R.layout.dialog_center

        override fun initViews() {
            findViewById<TextView>(ViewIds.tv_dialog_tips).text = "是否删除历史记录"
            findViewById<TextView>(ViewIds.tv_dialog_bt1).text = "取消"
            findViewById<TextView>(ViewIds.tv_dialog_bt2).text = "删除"
            findViewById<TextView>(ViewIds.tv_dialog_bt1).setOnClickListener { dismiss() }
            findViewById<TextView>(ViewIds.tv_dialog_bt2).setOnClickListener { dismiss() }
        }
    }
}
