/*
 * Shows a paged list of commission records for the stored user in a pull-to-refresh list. A shared
 * page counter is set by onRefresh (reset to 1) or onLoadMore (incremented) before loadRecords
 * fetches that page in pages of 10. The response handler hands the records to WithdrawAdapter and
 * switches between the list and the empty-record layout. Whenever a request for a later page
 * cannot be sent or fails, the counter is stepped back so the next load-more asks for the same
 * page again.
 */
package com.dorrilor.homefurnishing.activity

import android.view.View
import android.widget.LinearLayout
import android.widget.RelativeLayout
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.RecyclerView
import com.gyf.immersionbar.ImmersionBar
import com.dorrilor.homefurnishing.R
import com.dorrilor.homefurnishing.base.BaseAty
import com.dorrilor.homefurnishing.bean.WithdrawListBean
import com.scwang.smartrefresh.layout.SmartRefreshLayout
import com.zhy.http.okhttp.OkHttpUtils
import com.zhy.http.okhttp.callback.StringCallback
import okhttp3.Call
import unnamed.GsonHelper
import unnamed.NetworkChecker
import com.scwang.smartrefresh.layout.listener.OnLoadMoreListener
import com.scwang.smartrefresh.layout.listener.OnRefreshListener
import com.scwang.smartrefresh.layout.api.RefreshLayout
import unnamed.WithdrawAdapter

class CommissionRecordAty : BaseAty(), OnRefreshListener,OnLoadMoreListener {
    lateinit var userId: String
    lateinit var adapter: WithdrawAdapter

    /**
     * The 1-based number of the page last requested. loadRecords reads it, and its failure paths
     * decrement it only while it is above 1.
     */
    var page = 1
    override fun initView() {
        // Read from the presenter with an empty-string default, so a missing id still yields a
        // string and is appended to the request path as is.
        userId = presenter!!["USER_ID", ""].toString()

        ImmersionBar.with(this).reset()
                .fitsSystemWindows(true).statusBarColor(R.color.white)
                .statusBarDarkFont(true).navigationBarColor(R.color.black33)
                .init()
        findViewById<SmartRefreshLayout>(R.id.refreshLayout).setOnRefreshListener(this)
        findViewById<SmartRefreshLayout>(R.id.refreshLayout).setOnLoadMoreListener(this)
        // Must be assigned before loadRecords runs, because the response handler writes into this
        // adapter.
        adapter = WithdrawAdapter(this)
        findViewById<RecyclerView>(R.id.recyclerview).adapter = adapter

        val divider = DividerItemDecoration(this, DividerItemDecoration.VERTICAL)
        divider.setDrawable(resources.getDrawable(R.drawable.bg_divider_color_2))
        findViewById<RecyclerView>(R.id.recyclerview).addItemDecoration(
            divider
        )

        //获取列表
        loadRecords()
    }

    override fun getLayoutId(): Int {
        return   R.layout.aty_commission_record
    }


    override fun onClick(v: View?) {
        when(v?.id){
            R.id.ll_back->{
                finish()
            }
        }
    }

    override fun initData() {
        findViewById<LinearLayout>(R.id.ll_back).setOnClickListener(this)
        findViewById<SmartRefreshLayout>(R.id.refreshLayout).setOnRefreshListener(this)
    }

    fun loadRecords(){
        if(NetworkChecker.isNetworkUnavailable(this)){
            // No request is sent here. Undoing the increment from onLoadMore keeps the counter on
            // the last page that loaded, e.g. 3 goes back to 2.
            if(page>1) page--
        }else {
            OkHttpUtils
                .get().url("http://203.0.113.10:8091/sysHhrPt/getYjList/"+userId)
                .addParams("page",page.toString())
                .addParams("size","10")
                .build().execute(object : StringCallback(){
                    override fun onResponse(response: String?, id: Int) {
                        dismissLoadingDialog()
                        val bean =  GsonHelper.instance.gson.fromJson(response,WithdrawListBean::class.java)
                        if(bean.status == 200){
                            if(null != bean.data){
                                // The second argument is false only for page 1 and true for every
                                // later page.
                                adapter.updateItems(bean.data!!,page!=1)
                            }
                            adapter.notifyDataSetChanged()
                            // Only an empty or null first page shows the empty-record layout; an
                            // empty later page leaves the list as it is. The return skips the
                            // lines below, which would make the list visible again.
                            if(page==1){
                                if(bean.data.isNullOrEmpty()){
                                    findViewById<RecyclerView>(R.id.recyclerview).visibility = View.GONE
                                    findViewById<RelativeLayout>(R.id.layout_empty_record).visibility = View.VISIBLE
                                    return
                                }
                            }
                            findViewById<RecyclerView>(R.id.recyclerview).visibility = View.VISIBLE
                            findViewById<RelativeLayout>(R.id.layout_empty_record).visibility = View.GONE
                        }else if(page>1){
                            // A non-200 status on a later page rolls the counter back, as an error
                            // does; on page 1 nothing changes.
                            page--
                        }
                    }

                    override fun onError(call: Call?, e: Exception?, id: Int) {
                        e.toString()
                        dismissLoadingDialog()
                        // On page 1 a failed request hides the list and shows the empty-record
                        // layout, even if records were displayed before.
                        if(page==1){
                            findViewById<RecyclerView>(R.id.recyclerview).visibility = View.GONE
                            findViewById<RelativeLayout>(R.id.layout_empty_record).visibility = View.VISIBLE
                        }
                        if(page>1) page--
                    }
                })
        }
    }

    override fun onRefresh(refreshLayout: RefreshLayout) {
        // The refresh indicator is closed at once, before the request is sent, not when the
        // response arrives.
        refreshLayout.finishRefresh(true)
        page = 1
        loadRecords()
    }

    override fun onLoadMore(refreshLayout: RefreshLayout) {
        refreshLayout.finishLoadMore(true)
        // Example: with page 2 loaded, this asks for page 3; if that request fails, the counter
        // returns to 2.
        page++
        loadRecords()
    }
}
