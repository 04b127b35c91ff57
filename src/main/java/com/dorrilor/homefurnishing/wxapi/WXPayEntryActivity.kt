/*
 * Receives the WeChat SDK's result through handleIntent in both onCreate and onNewIntent, and
 * turns it into one preference key that the paying screen reads later. A successful pay response
 * is confirmed with the backend using the stored OrderNumber. Any other response, a failed
 * confirmation or a request error goes to the failure key. paymentEnded writes that key and then
 * finishes the activity.
 */
package com.dorrilor.homefurnishing.wxapi

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import com.dorrilor.homefurnishing.MyApplication
import com.dorrilor.homefurnishing.bean.ConfirmPaymentBean
import com.tencent.mm.opensdk.constants.ConstantsAPI
import com.tencent.mm.opensdk.modelbase.BaseReq
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler
import com.zhy.http.okhttp.OkHttpUtils
import com.zhy.http.okhttp.callback.StringCallback
import okhttp3.Call
import unnamed.GsonHelper
import unnamed.PreferenceStore

/**
 * WeChat's pay callback. The paying screen stored OrderNumber and Payment_Place; this screen asks the backend
 * to confirm the payment, leaves the result in the preferences for the paying screen to read when it
 * resumes, then finishes.
 */
class WXPayEntryActivity : Activity(), IWXAPIEventHandler {
    private lateinit var presenter: PreferenceStore

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        presenter = PreferenceStore(this)
        MyApplication.wxApi!!.handleIntent(intent, this)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Keeps getIntent current, so later reads see the newest callback intent.
        setIntent(intent)
        MyApplication.wxApi!!.handleIntent(intent, this)
    }

    override fun onReq(req: BaseReq?) {}

    override fun onResp(resp: BaseResp) {
        // Only a pay-type response with ERR_OK leads to the backend check; a cancelled or failed
        // payment, or any other command type, counts as not paid.
        if (resp.type == ConstantsAPI.COMMAND_PAY_BY_WX && resp.errCode == BaseResp.ErrCode.ERR_OK) {
            confirmPayment()
        } else {
            paymentEnded(false)
        }
    }

    private fun confirmPayment() {
        OkHttpUtils.get().url("http://203.0.113.10:8091/sysPay/confirmPayment")
                .addParams("orderId", presenter["OrderNumber", ""].toString())
                .build().execute(object : StringCallback() {
                    override fun onResponse(response: String?, id: Int) {
                        val bean = GsonHelper.instance.gson.fromJson(response, ConfirmPaymentBean::class.java)
                        // Any status other than 200 is treated as having no data, and so as not
                        // paid.
                        val data = if (bean.status == 200) bean.data else null
                        // Stores lotteryId only when data.lottery is true, before the result key
                        // is written.
                        if (data != null && data.lottery) presenter.put("LOTTERY_ID", data.lotteryId)
                        paymentEnded(data != null && data.msg)
                    }

                    override fun onError(call: Call?, e: Exception?, id: Int) {
                        paymentEnded(false)
                    }
                })
    }

    private fun paymentEnded(paid: Boolean) {
        when {
            !paid -> presenter.put("WX_Payment_Failed", "WX_Payment_Failed")
            // 2: paid from an order list or a pending order's details, each waiting for its own key
            presenter["Payment_Place", 0] != 2 -> presenter.put("WX_Payment_Success", "WX_Payment_Success")
            // Within the place-2 case, the OrderFragment marker chooses refreshOrderList; without
            // it, the Details key is written.
            presenter["OrderFragment", ""] == "OrderFragment" -> presenter.put("refreshOrderList", "refreshOrderList")
            else -> presenter.put("Details", "Details")
        }
        finish()
    }
}
