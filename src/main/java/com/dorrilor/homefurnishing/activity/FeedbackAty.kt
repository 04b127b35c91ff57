/*
 * Sends free-text feedback to the server. onClick requires non-empty content before it calls
 * submitFeedback. submitFeedback posts a JSON body with the text, a fixed id of "0" and the stored
 * USER_ID. A loading dialog covers the request and is dismissed in both callbacks. Only a 200
 * status with data "true" shows a success message, and the screen then closes after a short delay.
 */
package com.dorrilor.homefurnishing.activity

import android.os.Handler
import android.view.View
import android.widget.Toast
import com.dorrilor.homefurnishing.R
import com.dorrilor.homefurnishing.base.BaseAty
import com.dorrilor.homefurnishing.bean.SingleDataBean
import com.zhy.http.okhttp.OkHttpUtils
import com.zhy.http.okhttp.callback.StringCallback
import kotlinx.android.synthetic.main.aty_feedback.*
import org.json.JSONObject
import unnamed.GsonHelper
import unnamed.MessageDialog
import unnamed.NetworkChecker
import okhttp3.Call
import okhttp3.MediaType.Companion.toMediaType

class FeedbackAty : BaseAty() {
    override fun getLayoutId() = R.layout.aty_feedback

    override fun initView() {

    }

    override fun onClick(v: View) {
        when (v.id) {
            R.id.ll_back -> finish()
            R.id.tv_submit -> {
                if (et_content.text.toString().isEmpty()) {
                    Toast.makeText(this, "请输入问题描述或意见反馈", Toast.LENGTH_SHORT).show()
                    return
                }
                submitFeedback()
            }
        }
    }

    override fun initData() {
        ll_back.setOnClickListener(this)
        tv_submit.setOnClickListener(this)
    }

    private fun submitFeedback() {
        // Returns without any message or loading dialog when there is no network.
        if (NetworkChecker.isNetworkUnavailable(this)) {
            return
        }
        val body = JSONObject()
        body.put("info", et_content.text.toString())
        body.put("id", "0")
        // The user id is read from presenter with an empty-string default and placed in a string
        // template, so the field is always a string.
        body.put("user", "${presenter!!.get("USER_ID", "")}")
        showLoadingDialog()
        OkHttpUtils
                .postString()
                .url("http://203.0.113.10:8091/sysInfo/add")
                .content(body.toString())
                .mediaType("application/json".toMediaType())
                .build().execute(object : StringCallback() {
                    override fun onResponse(response: String?, id: Int) {
                        dismissLoadingDialog()
                        // Success needs status 200 and data equal to the text "true"; any other
                        // reply leaves the screen open with no message.
                        val bean = GsonHelper.instance.gson.fromJson(response, SingleDataBean::class.java)
                        if (bean.status == 200) {
                            if (bean.data == true.toString()) {
                                var messageDialog = MessageDialog(this@FeedbackAty)
                                messageDialog.showMessage("提交成功，我们会尽快处理", R.mipmap.iv_success)
                                messageDialog.cancel()
                                // The 2000 ms delay keeps the success message visible before the
                                // activity finishes.
                                Handler().postDelayed({
                                    finish()
                                }, 2000)
                            }
                        }
                    }

                    // On a failed request the only effect is closing the loading dialog, so the
                    // user can submit again.
                    override fun onError(call: Call?, e: Exception?, id: Int) {
                        dismissLoadingDialog()
                        e.toString()
                    }
                })
    }
}
