/*
 * Lists partners fetched from the server ten per page, with pull-to-refresh, load-more and a name
 * search. Every path goes through loadPartners. It sends the shared page counter with the user id
 * and optional name, time and id filters. On success it replaces the rows for page 1 and appends
 * rows for later pages. Refresh and search reset page to 1 before loading, while load-more
 * increments it first. Failed loads step it back, so the next try asks for the same page. A tapped
 * row opens PartnerDetailAty with that row's model.
 */
package com.dorrilor.homefurnishing.activity

import android.view.View
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.RecyclerView
import com.gyf.immersionbar.ImmersionBar
import com.dorrilor.homefurnishing.R
import com.dorrilor.homefurnishing.base.BaseAty
import com.dorrilor.homefurnishing.bean.PartnerDetailBean
import com.zhy.http.okhttp.OkHttpUtils
import com.zhy.http.okhttp.builder.GetBuilder
import com.zhy.http.okhttp.callback.StringCallback
import kotlinx.android.synthetic.main.aty_partner.*
import okhttp3.Call
import unnamed.ActivityNavigator
import unnamed.GsonHelper
import unnamed.NetworkChecker
import com.scwang.smartrefresh.layout.listener.OnLoadMoreListener
import com.scwang.smartrefresh.layout.listener.OnRefreshListener
import unnamed.PartnerAdapter
import com.scwang.smartrefresh.layout.api.RefreshLayout

class PartnerAty : BaseAty(), OnRefreshListener, OnLoadMoreListener {
    private val layoutId = R.layout.aty_partner
    private lateinit var partnerAdapter: PartnerAdapter
    private lateinit var currentDetail: PartnerDetailBean
    /**
     * 1-based page number shared by all loads; it is changed before a request and rolled back when
     * the request fails.
     */
    private var page: Int = 1
    private lateinit var userId: String

    override fun initView() {
        // User id read through presenter under "USER_ID" and sent with every request.
        userId = presenter!!.get("USER_ID","").toString()
        ImmersionBar.with(this)
            .reset()
            .fitsSystemWindows(true)
            .statusBarColor(R.color.white)
            .statusBarDarkFont(true)
            .navigationBarColor(R.color.black33)
            .init()
        refreshLayout.setOnRefreshListener(this)
        refreshLayout.setOnLoadMoreListener(this)
        partnerAdapter = PartnerAdapter(this)
        recyclerview.adapter = partnerAdapter
        val divider = DividerItemDecoration(this, RecyclerView.VERTICAL)
        divider.setDrawable(resources.getDrawable(R.drawable.bg_divider_color))
        recyclerview.addItemDecoration(divider)
        partnerAdapter.setOnItemClickListener(object : PartnerAdapter.OnPartnerItemClickListener {
            override fun onItemClick(
                position: Int,
                model: PartnerDetailBean.PeopleList
            ) {
                ActivityNavigator.startActivity(
                    this@PartnerAty
                    , PartnerDetailAty::class.java, "model" to model
                )
            }
        })
        // The first load uses the fixed time filter "202009" and no name.
        loadPartners("", "", "202009")
    }

    override fun getLayoutId(): Int {
        return layoutId
    }

    override fun onClick(view: View?) {
        when (view?.getId()) {
            R.id.ll_back -> finish()
            R.id.tv_search -> {
                val sUserName: String = if(edit_name.getText().toString().isNotEmpty()){
                    edit_name.getText().toString()
                }else{
                    ""
                }
                page = 1
                // Search restarts at page 1 and sends no time filter, unlike refresh and
                // load-more.
                loadPartners("", sUserName, "")
            }
            else -> {}
        }
    }

    override fun initData() {
        ll_back.setOnClickListener(this)
        tv_search.setOnClickListener(this)
    }

    override fun onLoadMore(refreshLayout: RefreshLayout) {
        // The load-more footer is finished before the request starts, not when it returns.
        refreshLayout.finishLoadMore(true)
        page++
        loadPartners("", edit_name.text.toString(), "202009")
    }

    private fun loadPartners(
        id: String,
        keyWord: String,
        time: String
    ) {
        // Offline, a load-more is undone, so page again names the last page actually shown.
        if(NetworkChecker.isNetworkUnavailable(this)){
            if(page > 1) page--
            return
        }
        showLoadingDialog()
        val getBuilder: GetBuilder = OkHttpUtils.get().url("http://203.0.113.1:8091/sysHhrPt/BjjdHhr").addParams("page","$page")
        val builder: GetBuilder = getBuilder.addParams("user", userId).addParams("size", "10")
        // An empty string leaves that filter out of the query entirely.
        if(keyWord.isNotEmpty()) {
            builder.addParams("name", keyWord)
        }
        if(time.isNotEmpty()) {
            builder.addParams("time", time)
        }
        if(id.isNotEmpty()) {
            builder.addParams("id", id)
        }
        builder.build()
            .execute(object : StringCallback() {
                override fun onError(call: Call?, e: Exception?, id: Int) {
                    e.toString()
                    dismissLoadingDialog()
                    // A failed load-more is rolled back; page 1 stays at 1.
                    if(page > 1) page--
                }

                override fun onResponse(response: String?, id: Int) {
                    dismissLoadingDialog()
                    currentDetail = GsonHelper.instance.gson.fromJson(
                        response,
                        PartnerDetailBean::class.java
                    )
                    if (currentDetail.status == 200 && currentDetail.data != null) {
                        // When data.people is false, the list is left untouched and the detail
                        // screen opens without a model.
                        if (currentDetail.data!!.people) {
                            currentDetail.data?.peopleList?.let {
                                // The second argument is false only for page 1, which
                                // distinguishes a fresh list from a following page.
                                partnerAdapter.setData(
                                    it,
                                    !(page == 1)
                                )
                            }
                            partnerAdapter.notifyDataSetChanged()
                            // Load-more stays enabled only while a page comes back full: 10 rows
                            // keep it on, while 7 rows or a null list turn it off.
                            refreshLayout.setEnableLoadMore((currentDetail.data?.peopleList?.size ?: 0)>=10)
                        } else {
                            ActivityNavigator.startActivity(this@PartnerAty,PartnerDetailAty::class.java)
                        }
                    } else if (page > 1) {
                        page--
                    }
                }
            })
    }

    override fun onRefresh(refreshLayout: RefreshLayout) {
        // Resets to the first page with the same fixed time filter as the initial load, dropping
        // any searched name.
        refreshLayout.finishRefresh(true)
        page = 1
        loadPartners("","","202009")
    }
}
