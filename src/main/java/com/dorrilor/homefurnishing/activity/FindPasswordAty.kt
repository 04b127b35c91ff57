/*
 * Runs the password-recovery screen: the user enters a phone number, requests an SMS code, enters
 * it, and is sent on to the password-change screen with that phone number. Two text watchers keep
 * the next button enabled only while both fields hold text. sendVerifyCode asks the server for a
 * code, and on success starts a 60-second resend countdown and stores the returned message in
 * code. The next step compares the typed code against that stored value, so it cannot pass until a
 * request has succeeded.
 */
package com.dorrilor.homefurnishing.activity

import android.os.CountDownTimer
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.Toast

import com.gyf.immersionbar.ImmersionBar
import com.dorrilor.homefurnishing.R
import com.dorrilor.homefurnishing.base.BaseAty
import com.dorrilor.homefurnishing.bean.BaseBean
import com.zhy.http.okhttp.OkHttpUtils
import com.zhy.http.okhttp.callback.StringCallback

import kotlinx.android.synthetic.main.aty_findpassword.*


import okhttp3.Call
import org.json.JSONObject

import unnamed.ActivityNavigator
import unnamed.DateUtil
import unnamed.GsonHelper
import unnamed.MessageDialog
import unnamed.NetworkChecker

//找回密码
class FindPasswordAty : BaseAty() {
    override fun getLayoutId(): Int {
        return R.layout.aty_findpassword
    }

    override fun initView() {
        ImmersionBar.with(this)
            .reset()
            .fitsSystemWindows(true)
            .statusBarColor(R.color.white)
            .statusBarDarkFont(true)
            .navigationBarColor(R.color.black33)
            .init()
        // Both watchers run the same check, so an edit in either field re-evaluates the button. An
        // empty field turns it gray and unclickable; with text in both it turns orange and
        // clickable.
        et_phone.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable) {
                if (et_phone.text.toString().length > 0 && et_code.text.toString().length > 0) {
                    tv_next.background = resources.getDrawable(R.drawable.shape_orange_bac25)
                    tv_next.isClickable = true
                } else {
                    tv_next.background = resources.getDrawable(R.drawable.shape_gray_bac25)
                    tv_next.isClickable = false
                }
            }

            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {}
        })
        et_code.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable) {
                if (et_phone.text.toString().length > 0 && et_code.text.toString().length > 0) {
                    tv_next.background = resources.getDrawable(R.drawable.shape_orange_bac25)
                    tv_next.isClickable = true
                } else {
                    tv_next.background = resources.getDrawable(R.drawable.shape_gray_bac25)
                    tv_next.isClickable = false
                }
            }

            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {}
        })
    }


    override fun onClick(v: View) {
        when (v.id) {
            R.id.ll_back -> {
                finish()
            }
            R.id.tv_getCode -> {
                // A number is accepted only if it is exactly 11 characters and also passes
                // NetworkChecker.isValidPhone. Otherwise a toast is shown and no request is sent.
                if (et_phone.text.toString().length != 11 || !NetworkChecker.isValidPhone(et_phone.text.toString())) {
                    Toast.makeText(this@FindPasswordAty, "手机号码输入错误", Toast.LENGTH_SHORT).show()
                    return
                }
                sendVerifyCode()
            }
            R.id.tv_next -> {
                if (et_phone.text.toString().length != 11 || !NetworkChecker.isValidPhone(et_phone.text.toString())) {
                    Toast.makeText(this@FindPasswordAty, "手机号码输入错误", Toast.LENGTH_SHORT).show()
                    return
                }
                // code stays empty until a request succeeds, so before that the length-6 check
                // alone rejects every input. After success the typed value must equal the server's
                // message exactly.
                if (et_code.text.toString().length != 6 || et_code.text.toString() != code) {
                    Toast.makeText(this@FindPasswordAty, "验证码输入错误", Toast.LENGTH_SHORT).show()
                    return
                }
                // The validated phone number is passed under the key "phone", and this screen
                // closes so back does not return to it.
                ActivityNavigator.startActivity(
                    this@FindPasswordAty, ModifyPsdAty::class.java,
                    "phone" to et_phone.text.toString()
                )
                finish()
            }
            else -> {
            }
        }
    }

    /**发送验证码 */
    private fun sendVerifyCode() {
        // When the network is unavailable it returns without a toast or loading dialog.
        if (NetworkChecker.isNetworkUnavailable(this)) {
            return
        }
        val date = DateUtil.formatMillis(System.currentTimeMillis(), "yyyy-MM-dd HH:mm")
        // Stripping the spaces, dashes and colons turns the formatted minute into 12 digits in
        // yyyyMMddHHmm order.
        val timeStamp = date.replace(" ", "").replace("-", "").replace(":", "")

        // The JSON carries the timestamp, the phone and the encrypted device id. The whole JSON
        // string is then encrypted again and sent as the "c" parameter, next to the plain phone
        // number, which also appears in the URL path.
        val params = JSONObject()
        params.put("date", timeStamp)
        params.put("phone", et_phone.text.toString())
        params.put("code", NetworkChecker.encrypt(NetworkChecker.deviceId(this@FindPasswordAty)))

        // The loading dialog is dismissed in both onResponse and onError, so it is closed
        // whichever way the request ends.
        showLoadingDialog()
        OkHttpUtils.get()
            .url("http://203.0.113.10:8091/sysUser/note/${et_phone.text}")
            .addParams("phone", et_phone.text.toString())
            .addParams("c", NetworkChecker.encrypt(params.toString()))
            .build()
            .execute(object : StringCallback() {
                override fun onResponse(response: String, id: Int) {
                    dismissLoadingDialog()
                    val bean = GsonHelper.instance.gson.fromJson(response, BaseBean::class.java)
                    if (bean.status == 200) {
                        // The timer fires every 1000 ms over 60000 ms, so the button shows 59s,
                        // 58s and so on and stays unclickable. onFinish makes it clickable again
                        // with a retry label.
                        timer = object : CountDownTimer(60 * 1000, 1 * 1000) {
                            override fun onTick(millisUntilFinished: Long) {
                                tv_getCode.isClickable = false
                                tv_getCode.text = "${millisUntilFinished / 1000}s"
                            }

                            override fun onFinish() {
                                tv_getCode.isClickable = true
                                tv_getCode.text = "重新获取"
                            }
                        }.start()
                        hideKeyboard()
                        // The server's message field is kept as the expected code for the
                        // next-button check.
                        code = bean.message
                    } else {
                        // Any status other than 200 shows the server's message in a MessageDialog
                        // and does not start the countdown.
                        val messageDialog = MessageDialog(this@FindPasswordAty)
                        messageDialog.showMessage(bean.message, -1)
                        messageDialog.cancel()
                    }
                }

                override fun onError(call: Call, e: Exception?, id: Int) {
                    dismissLoadingDialog()
                }
            })
    }

    /**
     * Holds the running countdown so onDestroy can cancel it before its callbacks touch views
     * after the screen is gone.
     */
    private var timer: CountDownTimer? = null
    private var code: String = ""//验证码
    override fun onDestroy() {
        super.onDestroy()
        timer?.cancel()
        timer = null
    }

    override fun initData() {
        // All three views share this activity's onClick, which branches on the view id.
        ll_back.setOnClickListener(this)
        tv_getCode.setOnClickListener(this)
        tv_next.setOnClickListener(this)
    }
}
