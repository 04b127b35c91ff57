/*
 * Shows the current user's buy-request records in a vertical list and lets each one be deleted.
 * initView sets up the list and calls loadRecords, which fetches one page of records by the stored
 * user id. A status-200 response with data becomes a RecordAdapter; an empty list or any other
 * status shows ll_empty instead. Each row shows an avatar, text, a four-column image grid that
 * opens a full-screen preview, and a delete button. The delete button opens DeleteConfirmDialog,
 * which calls deleteRecord, and a confirmed server delete removes the row from the same list the
 * adapter holds.
 */
package com.dorrilor.homefurnishing.activity

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.bitmap.CircleCrop
import com.bumptech.glide.request.RequestOptions
import com.dorrilor.homefurnishing.R
import com.dorrilor.homefurnishing.base.BaseAty
import com.dorrilor.homefurnishing.bean.BuyingLeadsBean
import com.dorrilor.homefurnishing.bean.SingleDataBean
import com.zhy.http.okhttp.OkHttpUtils
import com.zhy.http.okhttp.callback.StringCallback

import kotlinx.android.synthetic.main.aty_buyingrecords.*
import kotlinx.android.synthetic.main.dialog_center.*

import okhttp3.Call
import unnamed.BaseDialog
import unnamed.ImageGridAdapter
import unnamed.ImagePreview
import unnamed.MessageDialog
import unnamed.NetworkChecker
import unnamed.GsonHelper

/**
 * Suppresses the deprecation warning for Resources.getDrawable(int), which the delete button
 * background uses.
 */
@Suppress("DEPRECATION")
class BuyingRecordsAty : BaseAty() {

    /**
     * Layout that supplies the synthetic views rv_record, ll_empty and ll_back used below.
     */
    override fun getLayoutId() = R.layout.aty_buyingrecords

    /**
     * Only the back row is handled, and it closes the screen; clicks on any other view match no
     * branch.
     */
    override fun onClick(view: View) {
        when (view.id) {
            R.id.ll_back -> finish()
        }
    }

    override fun initView() {
        rv_record.layoutManager = LinearLayoutManager(this, RecyclerView.VERTICAL, false)
        // Pauses Glide while the list is dragged or settling and resumes it once idle, so images
        // for rows flung past are not fetched mid-scroll.
        rv_record.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    Glide.with(this@BuyingRecordsAty).resumeRequests()
                } else {
                    Glide.with(this@BuyingRecordsAty).pauseRequests()
                }
            }
        })

        // Loads records only after the layout manager and scroll listener are set.
        loadRecords()
    }


    override fun initData() {
        ll_back.setOnClickListener(this)
    }


    /**
     * 加载列表
     */
    private fun loadRecords() {
        // When offline it returns before the loading dialog appears, so the views keep their
        // layout defaults.
        if (NetworkChecker.isNetworkUnavailable(this)) return
        showLoadingDialog()
        // Asks for page 1 with up to 200 entries and type 1, so only that one page is ever
        // fetched.
        OkHttpUtils.get().url("http://203.0.113.10:8091/qiugou/getAll/" + presenter!!.get("USER_ID", ""))
                .addParams("type", "1")
                .addParams("page", "1")
                .addParams("size", "200")
                .build()
                .execute(object : StringCallback() {
                    override fun onResponse(response: String?, id: Int) {

                        // The loading dialog is closed first, so it closes whatever the body
                        // holds.
                        dismissLoadingDialog()

                        val mBuyingLeadsBean = GsonHelper.instance.gson.fromJson(response, BuyingLeadsBean::class.java)

                        // Any status other than 200 is shown the same way as an empty result.
                        if (mBuyingLeadsBean.status == 200) {

                            val mList = mBuyingLeadsBean.data
                            if (mList != null && mList.size > 0) {

                                rv_record.visibility = View.VISIBLE
                                ll_empty.visibility = View.GONE

                                // A new adapter is built on each successful load, and it keeps
                                // this list itself, so later removals change what it shows.
                                rv_record.adapter = RecordAdapter(this@BuyingRecordsAty, mList)
                            } else {
                                rv_record.visibility = View.GONE
                                ll_empty.visibility = View.VISIBLE
                            }
                        } else {
                            rv_record.visibility = View.GONE
                            ll_empty.visibility = View.VISIBLE
                        }

                    }

                    // A failed request only closes the loading dialog, and the list and empty view
                    // stay as they were.
                    override fun onError(call: Call?, e: Exception?, id: Int) {
                        dismissLoadingDialog()
                        e.toString()
                    }
                })


    }


    /**
     * Inner class, so it can reach the activity's loading dialog, rv_record and ll_empty.
     */
    internal inner class RecordAdapter
    constructor(private val context: Context, private val mList: ArrayList<BuyingLeadsBean.BuyingLeadsModel>) : RecyclerView.Adapter<RecordAdapter.RecordViewHolder>() {
        override fun getItemCount() = mList.size

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecordViewHolder {
            return RecordViewHolder(LayoutInflater.from(context).inflate(R.layout.item_buyingleads, parent, false))
        }

        override fun onBindViewHolder(holder: RecordViewHolder, position: Int) {

            val model = mList[position]

            // Avatar is cropped to a circle, with the default head shown until it loads.
            Glide.with(context).load(model.userImg)
                    .placeholder(R.mipmap.iv_default_head)
                    .apply(RequestOptions.bitmapTransform(CircleCrop()))
                    .into(holder.icon)

            holder.name.text = model.nickname
            holder.info.text = model.info

            // The row's nested grid lays out the record's images four per row.
            holder.recyclerView.layoutManager = GridLayoutManager(context, 4)
            holder.recyclerView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
                override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                    if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                        Glide.with(context).resumeRequests()
                    } else {
                        Glide.with(context).pauseRequests()
                    }
                }
            })

            // model.img must be non-null here, because the !! throws for a record without an image
            // list.
            val mAdapter = ImageGridAdapter(context, model.img!!)
            holder.recyclerView.adapter = mAdapter
            mAdapter.setOnItemClickListener(object : ImageGridAdapter.OnItemClickListener {
                // This position is the tapped image's index in this record, and the preview opens
                // at it over the full image list.
                override fun onItemClick(position: Int) {
                    val previewIntent = ImagePreview.getInstance()
                    previewIntent.setContext(context)
                    previewIntent.setIndex(position)
                    previewIntent.setImages(model.img!!)
                    previewIntent.setShowIndicator(true)
                    previewIntent.setFullScreen(true)
                    previewIntent.show()
                }
            })

            holder.time.text = model.build

            //占位
            holder.advisory.visibility = View.INVISIBLE

            //删除
            holder.phone.text = "删除"
            holder.phone.background = context.resources.getDrawable(R.drawable.shape_black_bac20)

            // The position is captured at bind time, and after a removal notifyDataSetChanged
            // rebinds every row, so the captured positions match the shortened list again.
            holder.phone.setOnClickListener {
                DeleteConfirmDialog(context, mList[position].id, position).show()
            }

        }

        inner class RecordViewHolder(view: View) : RecyclerView.ViewHolder(view) {
            internal val icon: ImageView = itemView.findViewById(R.id.iv)
            internal val name: TextView = itemView.findViewById(R.id.name)
            internal val info: TextView = itemView.findViewById(R.id.info)
            internal val recyclerView: RecyclerView = itemView.findViewById(R.id.rv)
            internal val time: TextView = itemView.findViewById(R.id.time)
            internal val advisory: TextView = itemView.findViewById(R.id.advisory)
            internal val phone: TextView = itemView.findViewById(R.id.phone)
        }

        // Sends the delete for one record and, on confirmed success, removes it from the list at
        // the given position.
        private fun deleteRecord(id: String, position: Int) {
            if (NetworkChecker.isNetworkUnavailable(context)) return
            showLoadingDialog()

            OkHttpUtils.delete().url("http://203.0.113.10:8091/qiugou/delete/$id").build()
                    .execute(object : StringCallback() {
                        override fun onResponse(response: String?, id: Int) {
                            dismissLoadingDialog()

                            val bean = GsonHelper.instance.gson.fromJson(response, SingleDataBean::class.java)


                            // Success requires both status 200 and the data field being exactly
                            // the string "true"; in any other case the list is left unchanged and
                            // no message appears.
                            if (bean.status == 200 && "true" == bean.data) {

                                MessageDialog(context).let {
                                    it.showMessage("删除成功", R.mipmap.iv_success)
                                    it.cancel()
                                }

                                mList.removeAt(position)
                                // If rows remain, all of them are rebound. Removing the last row
                                // hides the list and shows the empty view instead.
                                if (mList != null && mList.size != 0) {
                                    notifyDataSetChanged()
                                } else {
                                    rv_record.visibility = View.GONE
                                    ll_empty.visibility = View.VISIBLE
                                }
                            }
                        }

                        // On a failed request the dialog closes and the row stays.
                        override fun onError(call: Call?, e: Exception?, id: Int) {
                            dismissLoadingDialog()
                            e.toString()

                        }
                    })
        }

        // Confirmation dialog built on the dialog_center layout. It is an inner class of the
        // adapter so its confirm button can call deleteRecord.
        private inner class DeleteConfirmDialog
        constructor(context: Context, private val id: String, private val position: Int) : BaseDialog(context) {
            override fun getLayoutId(): Int {
                return R.layout.dialog_center
            }

            override fun initViews() {
                tv_dialog_tips.text = "是否确定删除该求购信息"
                tv_dialog_bt1.text = "再想想~"
                tv_dialog_bt2.text = "确定"

                tv_dialog_bt1.setOnClickListener { dismiss() }

                // The dialog is dismissed before the request starts, so the loading dialog is not
                // covered by it.
                tv_dialog_bt2.setOnClickListener {
                    dismiss()
                    deleteRecord(id, position)
                }
            }

        }


    }

}
