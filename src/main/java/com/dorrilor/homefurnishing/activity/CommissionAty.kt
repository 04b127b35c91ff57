/*
 * Shows the user's commission figures and offers a withdrawal. initView styles the system bars and
 * calls loadCommission, which fetches the totals by the stored user id and fills two text views on
 * status 200. The withdraw button calls withdraw, which requests a withdrawal. Any response,
 * success or failure, then opens CommissionRecordAty, and a non-200 status also shows a failure
 * message first. A transport error only shows the message.
 */
package com.dorrilor.homefurnishing.activity

import android.text.Html
import android.view.View

import com.gyf.immersionbar.ImmersionBar
import com.dorrilor.homefurnishing.R
import com.dorrilor.homefurnishing.base.BaseAty
import com.dorrilor.homefurnishing.bean.BaseBean
import com.dorrilor.homefurnishing.bean.CommissionBean
import com.zhy.http.okhttp.OkHttpUtils
import com.zhy.http.okhttp.callback.StringCallback

import kotlinx.android.synthetic.main.aty_commission.*

import okhttp3.Call
import unnamed.ActivityNavigator
import unnamed.GsonHelper
import unnamed.MessageDialog
import unnamed.NetworkChecker

/**
 * Suppresses the deprecation warning for the single-argument Html.fromHtml call.
 */
@Suppress("DEPRECATION")
class CommissionAty : BaseAty() {
    override fun getLayoutId() = R.layout.aty_commission

    /**
     * view is nullable, and a null view has a null id, which matches no branch.
     */
    override fun onClick(view: View?) {
        when (view?.id) {
            R.id.ll_back -> finish()
            R.id.tv_withdraw -> {
                withdraw()
            }
        }
    }

    override fun initView() {
        ImmersionBar.with(this)
                .reset() //重置所有参数
                .fitsSystemWindows(true)     //解决状态栏和布局重叠问题
                .statusBarColor(R.color.white)
                .statusBarDarkFont(true)     //状态栏字体是深色，不写默认为亮色
                .navigationBarColor(R.color.black33)
                .init()  //必须调用方可应用以上所配置的参数


        loadCommission()
    }


    override fun initData() {
        ll_back.setOnClickListener(this)
        tv_withdraw.setOnClickListener(this)
    }

    /**
     * 提现
     */
    private fun withdraw() {
        // When offline it returns without a request or any message.
        if (NetworkChecker.isNetworkUnavailable(this)) return

        OkHttpUtils.get().url("http://203.0.113.10:8091/sysHhrPt/getYjTx/${presenter!!.get("USER_ID", "")}")
                .build()
                .execute(object : StringCallback() {
                    override fun onResponse(response: String?, id: Int) {
                        dismissLoadingDialog()

                        val mBaseBean = GsonHelper.instance.gson.fromJson(response, BaseBean::class.java)

                        // Both branches end on the commission record list; only a non-200 status
                        // adds the failure message before it.
                        if (mBaseBean.status == 200) {
                            //跳转列表
                            ActivityNavigator.startActivity(this@CommissionAty, CommissionRecordAty::class.java)
                        } else {
                            MessageDialog(this@CommissionAty).let {
                                it.showMessage("提现失败", R.mipmap.iv_exclamatory_mark)
                                it.cancel()
                            }
                            ActivityNavigator.startActivity(this@CommissionAty, CommissionRecordAty::class.java)
                        }
                    }

                    // A transport failure shows the failure message and stays on this screen.
                    override fun onError(call: Call?, e: Exception?, id: Int) {
                        dismissLoadingDialog()
                        e.toString()
                        MessageDialog(this@CommissionAty).let {
                            it.showMessage("提现失败", R.mipmap.iv_exclamatory_mark)
                            it.cancel()
                        }
                    }
                })
    }


    /**
     * 加载佣金
     */
    private fun loadCommission() {
        if (NetworkChecker.isNetworkUnavailable(this)) return

        OkHttpUtils.get().url("http://203.0.113.10:8091/sysHhrPt/getYj/${presenter!!.get("USER_ID", "")}")
                .build()
                .execute(object : StringCallback() {
                    override fun onResponse(response: String?, id: Int) {
                        dismissLoadingDialog()

                        val mCommissionBean = GsonHelper.instance.gson.fromJson(response, CommissionBean::class.java)

                        // Only status 200 fills the views; any other status leaves their layout
                        // text.
                        if (mCommissionBean.status == 200) {
                            total_commission.text = "￥" + mCommissionBean.data?.total
                            // "+" is prefixed to MTotal before it goes into the text_current_comm
                            // format string. For example, an MTotal of 12.5 inserts "+12.5", and
                            // the result is parsed as HTML so markup in the resource styles it.
                            current_comm_dec.text = Html.fromHtml(String.format(resources.getString(R.string.text_current_comm), "+" + mCommissionBean.data?.MTotal))
                        }
                    }

                    // On failure both figures keep their layout text.
                    override fun onError(call: Call?, e: Exception?, id: Int) {
                        e.toString()
                    }
                })
    }
}
