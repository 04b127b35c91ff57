/*
 * Shows the current user's group records as a paged list with pull-to-refresh and load-more.
 * initView reads the stored USER_ID, wires the refresh layout and the adapter, then loads the
 * first page. The page field is shared by loadRecords, onRefresh and onLoadMore, so each gesture
 * sets it before the request goes out. Tapping a record opens GroupStatusAty with that record and
 * type 4.
 */
package com.dorrilor.homefurnishing.activity

import android.view.View
import com.gyf.immersionbar.ImmersionBar
import com.dorrilor.homefurnishing.R
import com.dorrilor.homefurnishing.base.BaseAty
import com.dorrilor.homefurnishing.bean.RecordListBean
import com.zhy.http.okhttp.OkHttpUtils
import com.zhy.http.okhttp.callback.StringCallback
import kotlinx.android.synthetic.main.aty_group_record.*
import okhttp3.Call
import unnamed.ActivityNavigator
import unnamed.GroupRecordAdapter
import unnamed.GsonHelper
import unnamed.NetworkChecker
import com.scwang.smartrefresh.layout.listener.OnLoadMoreListener
import com.scwang.smartrefresh.layout.listener.OnRefreshListener
import com.scwang.smartrefresh.layout.api.RefreshLayout

class GroupRecordsAty : BaseAty(), OnRefreshListener, OnLoadMoreListener {
    override fun getLayoutId(): Int = R.layout.aty_group_record

    /**
     * Read once in initView from the presenter's "USER_ID" entry, with an empty string when none
     * is stored, and sent as the user parameter.
     */
    private lateinit var userId: String
    /**
     * One-based page number sent to the server; 1 means the reply replaces the list, and any
     * higher page appends to it.
     */
    private var page = 1
    lateinit var mAdapter: GroupRecordAdapter
    override fun initView() {
        userId = presenter!!["USER_ID", ""].toString()
        ImmersionBar.with(this)
            .reset()
            .fitsSystemWindows(true)
            .statusBarColor(R.color.white)
            .statusBarDarkFont(true)
            .navigationBarColor(R.color.black33)
            .init()
        refreshLayout.setOnRefreshListener(this)
        refreshLayout.setOnLoadMoreListener(this)
        mAdapter = GroupRecordAdapter(this)
        recyclerview.adapter = mAdapter
        // Type 4 makes GroupStatusAty build its goods model from the record and join that record's
        // room.
        mAdapter.setOnItemClickListener(object : GroupRecordAdapter.GroupRecordOnItemClickListener {
            override fun onItemClick(position: Int, model: RecordListBean.RecordListModel) {
                ActivityNavigator.startActivity(this@GroupRecordsAty, GroupStatusAty::class.java,
                    "record" to model,
                    "type" to 4)
            }

        })
        showLoadingDialog()
        loadRecords()
    }

    override fun initData() {
        ll_back.setOnClickListener(this)
        refreshLayout.setOnRefreshListener(this)
    }

    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.ll_back -> this.finish()
        }
    }

    private fun loadRecords() {
        // With no network nothing is requested, and the dialog opened in initView is dismissed so
        // it does not stay up.
        if (NetworkChecker.isNetworkUnavailable(this)) {
            dismissLoadingDialog()
            return
        }
        val builder = OkHttpUtils.get()
            .url("http://203.0.113.10:8091/gb/C1_PtList")
            .addParams("page", page.toString())
            .addParams("size", "10")
        builder.addParams("user", userId)
            .build()
            .execute(object : StringCallback() {
                override fun onResponse(response: String?, id: Int) {
                    dismissLoadingDialog()
                    val bean = GsonHelper.instance.gson.fromJson(response, RecordListBean::class.java)
                    // Only a status of 200 changes the list; any other status leaves the shown
                    // records as they were.
                    if (bean.status == 200) {
                        // the first page replaces the list, later pages are appended
                        bean.data?.let { mAdapter.setRecords(it, page != 1) }
                        mAdapter.notifyDataSetChanged()
                    }
                }

                override fun onError(call: Call?, e: Exception?, id: Int) {
                    e.toString()
                    dismissLoadingDialog()
                }
            })
    }

    override fun onRefresh(refreshLayout: RefreshLayout) {
        // The refresh indicator is closed at once, before the request returns, and the page is
        // reset to 1 so the reply replaces the list.
        refreshLayout.finishRefresh(true)
        page = 1
        loadRecords()
    }

    override fun onLoadMore(refreshLayout: RefreshLayout) {
        refreshLayout.finishLoadMore(true)
        // For example, from page 1 this asks for page 2 with size 10, and that reply is appended
        // because page is no longer 1.
        page++
        loadRecords()
    }
}
