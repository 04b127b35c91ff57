/*
 * Lets the user replace the account phone number in two server steps that share the same local
 * checks. Tapping tv_getCode requires the old-number field to equal the value stored under
 * "PHONE", the new number to be 11 characters and pass NetworkChecker.isValidPhone, and the two
 * numbers to differ. sendVerifyCode then requests a code and, on status 200, keeps the returned
 * message in verifyCode and locks the button for a 60 second countdown. Tapping tv_sure repeats
 * those checks and also requires the typed code to match verifyCode. changePhone then saves the
 * new number under "PHONE" and returns result code 400.
 */
package com.dorrilor.homefurnishing.activity

import android.content.Intent
import android.os.CountDownTimer
import android.os.Handler
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import com.dorrilor.homefurnishing.R
import com.dorrilor.homefurnishing.base.BaseAty
import com.dorrilor.homefurnishing.bean.BaseBean
import okhttp3.Call
import unnamed.DateUtil
import unnamed.GsonHelper
import unnamed.NetworkChecker
import unnamed.MessageDialog
import com.zhy.http.okhttp.OkHttpUtils
import com.zhy.http.okhttp.callback.StringCallback
import org.json.JSONObject

class ModifyPhoneNumberAty : BaseAty() {
    /**
     * Holds the code from the last successful request. It stays empty until then, so the
     * six-character check on tv_sure rejects every attempt made before a code was sent.
     */
    private var verifyCode = ""
    override fun initView() {

    }

    override fun getLayoutId(): Int {
        return R.layout.aty_modifyphonenumber
    }

    override fun onClick(v: View) {
        when (v.id) {
            R.id.ll_back -> finish()
            R.id.tv_sure -> {
                // Each failed check shows a toast and returns, so only input that passes all of
                // them reaches changePhone. Only the first problem found, in this order, is
                // reported.
                if (findViewById<EditText>(R.id.et_oldPhone).text.toString() != presenter!!.get("PHONE", "").toString()) {
                    Toast.makeText(this, "旧手机号码与账户登录手机号码不一致", Toast.LENGTH_SHORT).show()
                    return
                }
                if (findViewById<EditText>(R.id.et_newPhone).text.toString().length != 11 || !NetworkChecker.isValidPhone(findViewById<EditText>(R.id.et_newPhone).text.toString())) {
                    Toast.makeText(this, "请输入正确的新手机号码", Toast.LENGTH_SHORT).show()
                    return
                }
                if (findViewById<EditText>(R.id.et_newPhone).text.toString() == findViewById<EditText>(R.id.et_oldPhone).text.toString()) {
                    Toast.makeText(this, "新手机号码不能与旧手机号码重复", Toast.LENGTH_SHORT).show()
                    return
                }
                // Both the length and the exact text must match what sendVerifyCode stored. For
                // example, typing "12345" fails on length before the comparison is reached.
                if (findViewById<EditText>(R.id.et_code).text.toString().length != 6 || findViewById<EditText>(R.id.et_code).text.toString() != verifyCode) {
                    Toast.makeText(this, "验证码输入错误", Toast.LENGTH_SHORT).show()
                    return
                }
                changePhone()
            }
            R.id.tv_getCode -> {
                // These are the same first three checks as tv_sure, so no code is requested for a
                // number that could not later be confirmed.
                if (findViewById<EditText>(R.id.et_oldPhone).text.toString() != presenter!!.get("PHONE", "").toString()) {
                    Toast.makeText(this, "旧手机号码与账户登录手机号码不一致", Toast.LENGTH_SHORT).show()
                    return
                }
                if (findViewById<EditText>(R.id.et_newPhone).text.toString().length != 11 || !NetworkChecker.isValidPhone(findViewById<EditText>(R.id.et_newPhone).text.toString())) {
                    Toast.makeText(this, "请输入正确的新手机号码", Toast.LENGTH_SHORT).show()
                    return
                }
                if (findViewById<EditText>(R.id.et_newPhone).text.toString() == findViewById<EditText>(R.id.et_oldPhone).text.toString()) {
                    Toast.makeText(this, "新手机号码不能与旧手机号码重复", Toast.LENGTH_SHORT).show()
                    return
                }
                sendVerifyCode()
            }
        }
    }

    override fun initData() {
        findViewById<LinearLayout>(R.id.ll_back).setOnClickListener(this)
        findViewById<TextView>(R.id.tv_getCode).setOnClickListener(this)
        findViewById<TextView>(R.id.tv_sure).setOnClickListener(this)
    }

    private var countDownTimer: CountDownTimer? = null

    /**
     * 发送短信验证码
     */
    private fun sendVerifyCode() {
        // With no network the request is skipped, and no countdown starts.
        if (NetworkChecker.isNetworkUnavailable(this)) {
            return
        }

        //获取当前时间
        var dateCurrent = DateUtil.formatMillis(System.currentTimeMillis(), "yyyy-MM-dd HH:mm")
        // Removing the space, dashes and colon turns the "yyyy-MM-dd HH:mm" text into a 12-digit
        // yyyyMMddHHmm stamp, which is sent as "date".
        dateCurrent = dateCurrent.replace(" ", "")
        dateCurrent = dateCurrent.replace("-", "")
        dateCurrent = dateCurrent.replace(":", "")

        val jsonObjectC = JSONObject()
        jsonObjectC.put("date", dateCurrent)
        jsonObjectC.put("phone", findViewById<EditText>(R.id.et_newPhone).text.toString())
        // This JSON object is sent as the "c" parameter, with the device id passed through
        // NetworkChecker.encrypt under "code".
        jsonObjectC.put("code", NetworkChecker.encrypt(NetworkChecker.deviceId(this)))

        showLoadingDialog()
        OkHttpUtils
                .get()
                .url("http://203.0.113.10:8091/sysUser/note/" + findViewById<EditText>(R.id.et_newPhone).text.toString())
                .addParams("phone", findViewById<EditText>(R.id.et_newPhone).text.toString())
                .addParams("c", jsonObjectC.toString())
                .build()
                .execute(object : StringCallback() {
                    // A failure only closes the loading dialog. No message is shown and verifyCode
                    // is left unchanged.
                    override fun onError(call: Call?, e: java.lang.Exception?, id: Int) {
                        e.toString()
                        dismissLoadingDialog()
                    }

                    override fun onResponse(response: String?, id: Int) {
                        dismissLoadingDialog()
                        // Gson maps the body onto BaseBean; status 200 counts as success, and
                        // message carries the code.
                        val result = GsonHelper.instance.gson.fromJson(response, BaseBean::class.java)
                        if (result.status == 200) {
                            // Counts 60000 ms in 1000 ms steps, and each tick shows whole seconds
                            // by integer division, so 42500 ms shows "42s". tv_getCode stays
                            // unclickable during the ticks until onFinish re-enables it and
                            // changes its text.
                            countDownTimer = object : CountDownTimer(60 * 1000, 1000) {
                                override fun onFinish() {
                                    findViewById<TextView>(R.id.tv_getCode).isClickable = true
                                    findViewById<TextView>(R.id.tv_getCode).text = "重新获取"
                                }

                                override fun onTick(millisUntilFinished: Long) {
                                    findViewById<TextView>(R.id.tv_getCode).isClickable = false
                                    findViewById<TextView>(R.id.tv_getCode).text = "${millisUntilFinished / 1000}s"
                                }
                            }.start()
                            hideKeyboard()
                            // The server's message becomes the expected code that tv_sure compares
                            // against.
                            verifyCode = result.message
                        } else {
                            // Any other status shows the server message through MessageDialog, and
                            // no countdown starts.
                            val tipDialog = MessageDialog(this@ModifyPhoneNumberAty)
                            tipDialog.showMessage(result.message, -1)
                            tipDialog.cancel()
                        }
                    }

                })
    }

    /**
     * 更改用户手机信息
     */
    private fun changePhone() {
        if (NetworkChecker.isNetworkUnavailable(this)) {
            return
        }

        showLoadingDialog()
        // Sends key "4", the new number as value, and the old number as phone.
        OkHttpUtils
                .post()
                .url("http://203.0.113.10:8091/sysUser/changeUserInfo")
                .addParams("key", "4")
                .addParams("value", findViewById<EditText>(R.id.et_newPhone).text.toString())
                .addParams("phone", findViewById<EditText>(R.id.et_oldPhone).text.toString())
                .build()
                .execute(object : StringCallback() {
                    override fun onError(call: Call?, e: java.lang.Exception?, id: Int) {
                        e.toString()
                        dismissLoadingDialog()
                    }

                    // Only status 200 is handled; any other status just closes the loading dialog.
                    override fun onResponse(response: String?, id: Int) {
                        dismissLoadingDialog()
                        val result = GsonHelper.instance.gson.fromJson(response, BaseBean::class.java)
                        if (result.status == 200) {
                            // Storing the new number under "PHONE" makes later old-number checks
                            // compare against it.
                            presenter!!.put("PHONE", findViewById<EditText>(R.id.et_newPhone).text.toString())
                            val tipDialog = MessageDialog(this@ModifyPhoneNumberAty)
                            tipDialog.showMessage("手机号码更改成功", R.mipmap.iv_success)
                            tipDialog.cancel()
                            // After 1500 ms, sets result code 400 with extra "modify" = "phone"
                            // and closes the screen.
                            Handler().postDelayed(object : Runnable {
                                override fun run() {
                                    val intent = Intent()
                                    intent.putExtra("modify", "phone")
                                    setResult(400, intent)
                                    finish()
                                }
                            }, 1500)
                        }
                    }
                })
    }
}
