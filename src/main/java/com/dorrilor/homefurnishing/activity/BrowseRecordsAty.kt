/*
 * Lists the user's browse records as date groups, each group holding a nested list of goods, with
 * pull-to-refresh, paged load-more, per-item delete and a clear-all dialog. Every action sets the
 * shared page and isLoadMore fields and then calls loadRecords. Its response tells RecordsAdapter
 * either to replace its groups or to append to them. Each group row is bound to a
 * ChildRecordsAdapter, whose delete button calls deleteRecord. The clear dialog also calls
 * deleteRecord, and a successful delete reloads from page 1. The loading dialog is shown before
 * requests, and every response, error or no-network path dismisses it.
 */
package com.dorrilor.homefurnishing.activity

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.dorrilor.homefurnishing.R
import com.dorrilor.homefurnishing.base.BaseAty
import com.dorrilor.homefurnishing.bean.BrowseRecordsBean
import com.dorrilor.homefurnishing.bean.BrowseRecordsBean.BrowseRecordsModel
import com.dorrilor.homefurnishing.bean.SingleDataBean
import com.scwang.smartrefresh.layout.SmartRefreshLayout
import com.zhy.http.okhttp.OkHttpUtils
import com.zhy.http.okhttp.callback.StringCallback
import okhttp3.Call
import unnamed.BaseDialog
import unnamed.DensityUtils
import unnamed.GsonHelper
import unnamed.NetworkChecker
import unnamed.ViewIds.ll_back
import unnamed.ViewIds.ll_empty
import unnamed.ViewIds.refreshLayout
import unnamed.ViewIds.rv_records
import unnamed.ViewIds.tv_dialog_bt1
import unnamed.ViewIds.tv_dialog_bt2
import unnamed.ViewIds.tv_dialog_tips
import unnamed.ViewIds.tv_empty
import com.scwang.smartrefresh.layout.listener.OnLoadMoreListener
import com.bumptech.glide.request.RequestOptions
import com.scwang.smartrefresh.layout.listener.OnRefreshListener
import com.bumptech.glide.Glide
import com.scwang.smartrefresh.layout.api.RefreshLayout
import com.bumptech.glide.load.resource.bitmap.RoundedCorners

class BrowseRecordsAty : BaseAty(), OnRefreshListener, OnLoadMoreListener{
    override fun initView() {
        val manager = LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false)//是否翻转
        findViewById<RecyclerView>(rv_records).layoutManager=manager
        findViewById<RecyclerView>(rv_records).addOnScrollListener(object : RecyclerView.OnScrollListener(){
            // Image loads are paused while the list is dragged or flinging and resumed once it is
            // idle, so fast scrolling does not start a load for every row that flashes past.
            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                //按滚动状态切换图片加载
                when(newState){
                    RecyclerView.SCROLL_STATE_IDLE->{
                        Glide.with(this@BrowseRecordsAty).resumeRequests()
                    }else->{
                        Glide.with(this@BrowseRecordsAty).pauseRequests()
                    }
                }
            }
        })
        // The adapter must exist before the first request, because the response callback
        // dereferences recordsAdapter with !!.
        recordsAdapter = RecordsAdapter(this)
        findViewById<RecyclerView>(rv_records).adapter = recordsAdapter
        showLoadingDialog()
        loadRecords()
    }

    private val layoutId: Int = R.layout.aty_browserecords
    override fun getLayoutId(): Int {
        return layoutId
    }
    override fun onClick(v: View) {
        when(v.id){
            R.id.ll_back->{
                finish()
            }
            R.id.tv_empty->{
                ClearRecordsDialog(this).show()
            }
            else->
                return
        }
    }

    override fun initData() {
        findViewById<SmartRefreshLayout>(refreshLayout).setOnRefreshListener(this)
        findViewById<SmartRefreshLayout>(refreshLayout).setOnLoadMoreListener(this)
        findViewById<LinearLayout>(ll_back).setOnClickListener(this)
        findViewById<TextView>(tv_empty).setOnClickListener(this)
    }
    /**
     * Set by onRefresh, onLoadMore and deleteRecord just before they call loadRecords, this flag
     * decides whether the response appends to the adapter's groups or replaces them.
     */
    var isLoadMore:Boolean = false
    /**
     * This holds only the groups from the latest response. The adapter's groups list is the one
     * that accumulates across pages.
     */
    var records:ArrayList<ArrayList<BrowseRecordsModel>> = ArrayList()
    var recordsAdapter: RecordsAdapter?=null
    /**
     * 1-based page index, sent with a fixed size of 10.
     */
    var page:Int = 1
    fun loadRecords(){
        if (NetworkChecker.isNetworkUnavailable(this)){dismissLoadingDialog();return}
        // The user id read from presenter goes into the URL path, while page and size go as query
        // parameters.
        OkHttpUtils.get().url("http://203.0.113.10:8091/sysUserAdminFootLl/lljl/"+ presenter!!.get("USER_ID","")).addParams("page", page.toString()).addParams("size","10").build().execute(object : StringCallback(){
            override fun onResponse(response: String?, id: Int) {
                dismissLoadingDialog()
                val bean = GsonHelper.instance.gson.fromJson(response,BrowseRecordsBean::class.java)
                // Example: a refresh (isLoadMore false) that returns an empty list falls to the
                // else branch and shows the empty view. A load-more that returns an empty list
                // enters this branch but fails the inner check, so the rows already shown stay as
                // they are.
                if (bean.status==200 && (isLoadMore || !bean.data.isNullOrEmpty())){
                    val data = bean.data
                    if (data!=null&& data.size>0){
                        findViewById<RecyclerView>(rv_records).visibility=View.VISIBLE
                        findViewById<LinearLayout>(ll_empty).visibility=View.GONE
                        records = data
                        // updateData does not notify the view itself, so the full notify below is
                        // required for the change to show.
                        recordsAdapter!!.updateData(records,isLoadMore)
                        recordsAdapter!!.notifyDataSetChanged()
                        // Fewer than 10 groups in this response means there is no further page, so
                        // load-more is turned off. Any larger count keeps it on.
                        if (records.size<10){
                            findViewById<SmartRefreshLayout>(refreshLayout).setEnableLoadMore(false)
                        }else{
                            findViewById<SmartRefreshLayout>(refreshLayout).setEnableLoadMore(true)
                        }
                    }
                }else{
                    // A non-200 status lands here too, hiding the list and showing the empty view
                    // even when earlier pages were visible.
                    findViewById<SmartRefreshLayout>(refreshLayout).setEnableLoadMore(false)
                    findViewById<RecyclerView>(rv_records).visibility=View.GONE
                    findViewById<LinearLayout>(ll_empty).visibility=View.VISIBLE
                }
            }
            // A failed request only closes the dialog, so the list and the paging state stay
            // unchanged.
            override fun onError(call: Call?, e: Exception, id: Int) {
                dismissLoadingDialog()
            }
        })
    }
    override fun onLoadMore(refreshLayout: RefreshLayout) {
        // The load-more indicator is closed after 2000 ms whatever the response does. The page is
        // advanced before the request is made.
        refreshLayout.finishLoadMore(2000)
        isLoadMore = true
        page++
        loadRecords()
    }

    override fun onRefresh(refreshLayout: RefreshLayout) {
        // The refresh indicator is closed at once, before the reload starts.
        refreshLayout.finishRefresh(true)
        isLoadMore = false
        page = 1
        loadRecords()
    }

    /**
     * Posts the goods id and the user id. Only a 200 status whose data is exactly "true" triggers
     * a full reload from page 1 in replace mode. Any other reply, and any error, leaves the list
     * as it is. The clear dialog calls this with "0".
     */
    fun deleteRecord(goodsId:String){
        if (NetworkChecker.isNetworkUnavailable(this)){return}
        showLoadingDialog()
        OkHttpUtils.post().url("http://203.0.113.10:8091/sysUserAdminFootLl/delLljl").addParams("goodsId",goodsId).addParams("id", presenter!!.get("USER_ID","").toString()).build().execute(object : StringCallback(){
            override fun onResponse(response: String?, id: Int) {
                dismissLoadingDialog()
                val bean = GsonHelper.instance.gson.fromJson(response,SingleDataBean::class.java)
                if (bean.status==200){
                    val data = bean.data
                    if (data!=null&& data.length>0){
                        if (data.equals("true")){
                           isLoadMore = false
                            page = 1
                            loadRecords()
                        }
                    }
                }
            }
            override fun onError(call: Call?, e: Exception, id: Int) {
                dismissLoadingDialog()
            }
        })
    }

    /**
     * Shows one row per group, with the first record's time as the row header and the group's
     * records in a nested vertical list.
     */
    inner class RecordsAdapter(val context: Context): RecyclerView.Adapter<RecordsAdapter.GroupViewHolder>(){
        override fun getItemCount(): Int {
            return groups.size
        }
        /**
         * In replace mode the adapter keeps the passed list object itself, so later appends add
         * into that same object.
         */
        fun updateData(newGroups:ArrayList<ArrayList<BrowseRecordsModel>>,isLoadMore:Boolean){
            if (isLoadMore){
               groups.addAll(newGroups)
            }else{
                groups = newGroups
            }
        }
        var groups:ArrayList<ArrayList<BrowseRecordsModel>> = ArrayList()
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): GroupViewHolder {
            return GroupViewHolder(LayoutInflater.from(context).inflate(R.layout.item_browserecords,parent,false))
        }
        override fun onBindViewHolder(holder: GroupViewHolder, position: Int) {
            // An empty group hides the whole list and shows the empty view, not just this row.
            if (groups[position]!=null&&groups[position].size>0){
                holder.timeView.text = groups[position].get(0).time
                // A fresh layout manager and child adapter are created on every bind, so a
                // recycled row never keeps the previous group's items.
                holder.childList.layoutManager = LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false)
                holder.childList.adapter = ChildRecordsAdapter(context,groups[position])
            }else{
                findViewById<RecyclerView>(rv_records).visibility=View.GONE
                findViewById<LinearLayout>(ll_empty).visibility=View.VISIBLE
            }
        }
        inner class GroupViewHolder(itemView: View): RecyclerView.ViewHolder(itemView){
            val timeView = itemView.findViewById<TextView>(R.id.time)
            val childList = itemView.findViewById<RecyclerView>(R.id.rv)
        }
    }
    /**
     * Binds the records of a single group. Each delete button sends that record's goodsId to the
     * outer deleteRecord.
     */
    inner class ChildRecordsAdapter(val context: Context,val items:ArrayList<BrowseRecordsModel>): RecyclerView.Adapter<ChildRecordsAdapter.ChildViewHolder>(){
        override fun getItemCount(): Int {
            return items.size
        }

        override fun onBindViewHolder(holder: ChildViewHolder, position: Int) {
            Glide.with(context).load(items[position].goodsImg)
                .placeholder(R.mipmap.iv_logo)
                .apply(RequestOptions.bitmapTransform(RoundedCorners(DensityUtils.dpToPx(context,4))))
                .into(holder.imageView)
            holder.nameView.text = items[position].name
            holder.priceView.text = items[position].price
            // The listener is replaced on every bind and captures the position it was bound at.
            holder.deleteView.setOnClickListener(object : View.OnClickListener{
                override fun onClick(view: View) {
                    deleteRecord(items[position].goodsId)
                }
            })
        }
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ChildViewHolder {
            return ChildViewHolder(LayoutInflater.from(context).inflate(R.layout.item_browsechild,null,false))
        }
        inner class ChildViewHolder(itemView: View):RecyclerView.ViewHolder(itemView){
            val imageView = itemView.findViewById<ImageView>(R.id.iv)
            val nameView = itemView.findViewById<TextView>(R.id.name)
            val priceView = itemView.findViewById<TextView>(R.id.money)
            val deleteView = itemView.findViewById<TextView>(R.id.delete)
        }
    }
    /**
     * Confirm dialog for clearing the records: the first button only dismisses the dialog, and the
     * second dismisses it and then requests the delete.
     */
    inner class ClearRecordsDialog(context: Context): BaseDialog(context) {
        private val layoutId: Int = R.layout.dialog_center
        override fun getLayoutId(): Int {
            return layoutId
        }
        override fun initViews() {
            findViewById<TextView>(tv_dialog_tips).text = "确定清空浏览记录"
            findViewById<TextView>(tv_dialog_bt1).text = "取消"
            findViewById<TextView>(tv_dialog_bt2).text = "删除"
            findViewById<TextView>(tv_dialog_bt1).setOnClickListener(object : View.OnClickListener{
                override fun onClick(view: View) {
                    dismiss()
                }
            })
            findViewById<TextView>(tv_dialog_bt2).setOnClickListener(object : View.OnClickListener{
                override fun onClick(view: View) {
                    dismiss()
                    // The dialog is dismissed before the request starts, so the loading dialog
                    // that deleteRecord shows is not stacked under it.
                    deleteRecord("0")
                }
            })
        }
    }
}
