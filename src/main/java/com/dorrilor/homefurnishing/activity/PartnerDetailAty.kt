/*
 * Shows one partner's sales detail for a chosen month. initView reads the partner passed in the
 * intent, sets the month to the current one and starts the first request. loadData fetches a page
 * of payment records plus the month's commission and sales totals. The month picker,
 * pull-to-refresh and load-more all lead into loadData and share the page counter and timePick,
 * which each caller sets before the call. The settings link forwards the partner's user value to
 * PartnerSetAty.
 */
package com.dorrilor.homefurnishing.activity

import android.view.View
import androidx.recyclerview.widget.DividerItemDecoration
import com.gyf.immersionbar.ImmersionBar
import com.dorrilor.homefurnishing.R
import com.dorrilor.homefurnishing.base.BaseAty
import com.dorrilor.homefurnishing.bean.PartnerDetailBean
import com.zhy.http.okhttp.OkHttpUtils
import com.zhy.http.okhttp.builder.GetBuilder
import com.zhy.http.okhttp.callback.StringCallback
import java.util.Date
import kotlinx.android.synthetic.main.aty_partner_detail.*
import okhttp3.Call
import unnamed.ActivityNavigator
import unnamed.DateUtil
import unnamed.GsonHelper
import unnamed.NetworkChecker
import com.scwang.smartrefresh.layout.listener.OnLoadMoreListener
import com.scwang.smartrefresh.layout.listener.OnRefreshListener
import unnamed.OnTimeSelectListener
import unnamed.PayMsgAdapter
import com.scwang.smartrefresh.layout.api.RefreshLayout
import unnamed.TimePickerBuilder

class PartnerDetailAty : BaseAty(), OnRefreshListener, OnLoadMoreListener {
    override fun getLayoutId(): Int = R.layout.aty_partner_detail

    lateinit var partnerBean: PartnerDetailBean.PeopleList
    lateinit var adapter: PayMsgAdapter
    lateinit var userId: String

    private var page = 1
    private lateinit var currentDetailBean: PartnerDetailBean

    override fun initView() {
        // The string template turns whatever the presenter stored under this key into a String,
        // with an empty string as the default.
        userId = "${presenter!!.get("USER_ID", "")}"
        // timePick holds the year and month as "yyyyMM" and is the month sent with every request;
        // it has to be set here because loadData at the end of initView reads it.
        timePick = DateUtil.formatEpoch(System.currentTimeMillis(), "yyyyMM")
        // Date.month is zero-based, so in March it gives 2 and the label gets "3", which matches
        // the month inside timePick.
        setMonthText((Date().month + 1).toString())
        ImmersionBar.with(this)
                .reset()
                .fitsSystemWindows(true)
                .statusBarColor(R.color.white)
                .statusBarDarkFont(true)
                .navigationBarColor(R.color.black33)
                .init()

        // If the "model" extra is missing or has another type, a fresh PeopleList is used instead,
        // so the screen still opens rather than failing on the cast.
        partnerBean = intent.getSerializableExtra("model") as? PartnerDetailBean.PeopleList ?: PartnerDetailBean.PeopleList()
        partner_name.text = partnerBean.name
        adapter = PayMsgAdapter(this)
        recyclerview.adapter = adapter
        // 设置分隔线
        val divider = DividerItemDecoration(this, DividerItemDecoration.VERTICAL)
        // 设置分隔线的样式资源
        divider.setDrawable(resources.getDrawable(R.drawable.bg_divider_color))
        // 添加ItemDecoration
        recyclerview.addItemDecoration(divider)

        adapter.setOnItemClickListener(PayMsgItemClickListener())
        float_action_month.setOnClickListener {
            val pvTime = TimePickerBuilder(this@PartnerDetailAty, object : OnTimeSelectListener {
                override fun onTimeSelect(date: Date, v: View?) { //选中事件回调
                    timePick = DateUtil.formatEpoch(date.getTime(), "yyyyMM")
                    setMonthText((date.month + 1).toString())
                    // Choosing a new month starts paging again, so that month's list is requested
                    // from page 1.
                    page = 1
                    loadData(partnerBean.user.toString(), "", timePick)
                }
            })
                    .setType(booleanArrayOf(true, true, false, false, false, false)) //只显示年、月
                    .setCancelText("取消") //取消按钮文字
                    .setSubmitText("确定") //确认按钮文字
                    .setLabel("", "", "", "", "", "") //隐藏单位提示
                    .build()
            pvTime.show()
        }
        // This is the first load, for the current month set above.
        loadData(partnerBean.user.toString(), "", timePick)
    }

    override fun initData() {
        ll_back.setOnClickListener(this)
        tv_setting.setOnClickListener(this)
    }


    /**
     * Clicks registered in initData arrive here, because this activity is passed as the listener.
     */
    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.ll_back -> finish()
            R.id.tv_setting -> {
                // The partner's user value is sent under the key "partnerId"; PartnerSetAty reads
                // it under that key and uses it as the partner to rename.
                ActivityNavigator.startActivity(this@PartnerDetailAty, PartnerSetAty::class.java,
                        "partnerId" to partnerBean.user.toString())
            }
        }
    }

    override fun onRefresh(refreshLayout: RefreshLayout) {
        // The refresh indicator closes at once, whatever the request's outcome.
        refreshLayout.finishRefresh(true)
        page = 1
        loadData(partnerBean.user.toString(), "", timePick)
    }

    override fun onLoadMore(refreshLayout: RefreshLayout) {
        refreshLayout.finishLoadMore(true)
        // Each load-more asks for the next page of 100 records, with the same month and partner.
        page += 1
        loadData(partnerBean.user.toString(), "", timePick)
    }

    /**
     * An empty value would leave the time filter out of loadData, but initView overwrites it
     * before the first request.
     */
    private var timePick: String = ""
    private fun setMonthText(month: String) {
        month_comm.text = "${month}月佣金"
        month_total_comm.text = "${month}月销售总额"
    }

    /**
     * id is the partner being viewed, name is a filter and time is the yyyyMM month; empty values
     * are left out of the query. Every call in this class passes an empty name, so no name is
     * sent. The user parameter is the signed-in id from initView, and page is the shared counter.
     */
    private fun loadData(id: String, name: String, time: String) {
        // With no network it returns before the loading dialog appears, so there is nothing to
        // dismiss.
        if (NetworkChecker.isNetworkUnavailable(this)) return

        showLoadingDialog()
        var builder: GetBuilder = OkHttpUtils.get()
                .url("http://203.0.113.10:8091/sysHhrPt/BjjdHhr")
                .addParams("page", "$page")
                .addParams("user", "$userId")
                .addParams("size", "100")
        if (name.isNotEmpty()) {
            builder.addParams("name", name)
        }
        if (time.isNotEmpty()) {
            builder.addParams("time", time)
        }
        if (id.isNotEmpty()) {
            builder.addParams("id", id)
        }
        builder.build()
                .execute(object : StringCallback() {
                    override fun onResponse(response: String, id: Int) {
                        dismissLoadingDialog()

                        currentDetailBean = GsonHelper.instance.gson.fromJson(response, PartnerDetailBean::class.java)
                        // Any other status leaves the list and totals as they were; the dialog has
                        // already been dismissed above.
                        if (currentDetailBean.status == 200) {
                            // The flag is false only for page 1, so the adapter can tell a fresh
                            // load from a further page.
                            currentDetailBean.data?.payMsg?.let { it -> adapter.addItems(it, page != 1) }
                            adapter.notifyDataSetChanged()
                            month_commission.text = "￥${currentDetailBean.data?.commissionTotal}"
                            total_sales.text = "￥${currentDetailBean.data?.totalPrice}"
                        }
                    }

                    // On a failed request only the dialog is closed; no message is shown and the
                    // list keeps its old contents.
                    override fun onError(call: Call, e: Exception, id: Int) {
                        e.toString()
                        dismissLoadingDialog()
                    }
                })

    }
}
