/*
 * Runs the account-cancellation check: it reads the stored phone, asks the server to text a
 * verification code to it, then posts that phone, the typed code and the stored user id to cancel
 * the account. initView triggers the first code request, and initData wires the buttons and the
 * input watcher. The send and logout steps each run an asynchronous request whose callback updates
 * the screen. A successful send starts a one-minute countdown on the get-code button, and a
 * successful cancellation opens LogoutResultAty and closes this screen.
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
import com.dorrilor.homefurnishing.bean.LoginBean
import com.zhy.http.okhttp.OkHttpUtils
import com.zhy.http.okhttp.callback.StringCallback

import kotlinx.android.synthetic.main.aty_logout_verify.*

import org.json.JSONObject

import unnamed.DateUtil
import unnamed.GsonHelper
import unnamed.MessageDialog
import unnamed.NetworkChecker
import okhttp3.Call
import org.jetbrains.anko.internals.AnkoInternals

class LogoutVerifyAty : BaseAty() {

    /**
     * Created anew on each successful code send; while it runs, the get-code button stays
     * unclickable.
     */
    private var countDownTimer: CountDownTimer? = null

    private var message: String = ""

    /**
     * Read once in initView from the presenter store under PHONE; both requests send it.
     */
    private var phone: String? = null

    override fun getLayoutId(): Int {
        return R.layout.aty_logout_verify
    }

    override fun initView() {

        ImmersionBar.with(this)
            .reset()
            .fitsSystemWindows(true)
            .statusBarColor(R.color.white)
            .statusBarDarkFont(true)
            .navigationBarColor(R.color.black33)
            .init()

        phone = presenter!!.get("PHONE", "").toString()

        // With an empty stored phone no code is requested automatically, though the tip is still
        // filled in.
        if (phone!!.isNotEmpty())
        {
            sendVerifyCode()
        }

        tips.text = resources.getString(R.string.input_verify_code_tip, phone)

    }

    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.ll_back -> finish()
            R.id.tv_get_code -> sendVerifyCode()
            R.id.tv_complete -> {
                // Only emptiness of the input is checked here; the server decides whether the code
                // matches.
                if (et_phone.text.toString().isNotEmpty())
                    logout()
                else
                    Toast.makeText(this, "验证码输入错误", Toast.LENGTH_SHORT).show()
            }
        }
    }

    override fun initData() {
        ll_back.setOnClickListener(this)
        tv_get_code.setOnClickListener(this)
        tv_complete.setOnClickListener(this)
        et_phone.addTextChangedListener(object : TextWatcher {
                override fun afterTextChanged(s: Editable?) {
                    // The complete button looks selected and accepts clicks only while the input
                    // has text.
                    tv_complete.isSelected = et_phone.text.toString().isNotEmpty()
                    tv_complete.isClickable = et_phone.text.toString().isNotEmpty()
                }

                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            })
    }

    private fun sendVerifyCode()
    {
        if (NetworkChecker.isNetworkUnavailable(this))
            return

        /**
         * 获取时间戳
         */
        val date = DateUtil.formatMillis(System.currentTimeMillis(), "yyyy-MM-dd HH:mm")
        // Stripping spaces, dashes and colons turns the yyyy-MM-dd HH:mm form into twelve digits
        // in yyyyMMddHHmm order, so the stamp has minute precision.
        val timeStamp = date.replace(" ", "").replace("-", "").replace(":", "")

        /**
         * 拼接明文
         */
        val json = JSONObject()
        json.put("date", timeStamp)
        json.put("phone", phone)
        // The device id is encrypted on its own here, and then the whole JSON text is encrypted
        // again on the next step.
        json.put("code", NetworkChecker.encrypt(NetworkChecker.deviceId(this)))

        //开始加密
        val content = NetworkChecker.encrypt(json.toString())

        showLoadingDialog()

        // The phone travels both in the path and as a query parameter, next to the encrypted
        // payload c.
        OkHttpUtils.get().url("http://203.0.113.1:8091/sysUser/note/$phone").addParams("phone", phone)
            .addParams("c", content).build().execute(object : StringCallback(){
                override fun onResponse(response: String?, id: Int) {
                    dismissLoadingDialog()
                    val  bean =
                        GsonHelper.instance.gson.fromJson(response, BaseBean::class.java)
                    if (bean.status == 200) {
                        // The timer runs sixty seconds with a one-second tick. onTick shows whole
                        // seconds left by integer division, so 59400 ms remaining reads 59s, and
                        // onFinish makes the button clickable again with the label 重新获取.
                        countDownTimer = object : CountDownTimer(1000 * 60, 1000) {
                            override fun onFinish() {
                                tv_get_code.isClickable = true
                                tv_get_code.text = "重新获取"
                            }

                            override fun onTick(millisUntilFinished: Long) {
                                tv_get_code.isClickable = false
                                tv_get_code.text = "${millisUntilFinished / 1000}s"
                            }
                        }
                        countDownTimer!!.start()
                        hideKeyboard()
                        message = bean.message
                    }
                    else
                    {
                        val dialog = MessageDialog(this@LogoutVerifyAty)
                        dialog.showMessage(bean.message, R.mipmap.iv_exclamatory_mark)
                        dialog.cancel()
                    }
                }

                override fun onError(call: Call?, e: Exception?, id: Int) {
                    dismissLoadingDialog()
                    e.toString()
                }
            })

    }

    private fun logout()
    {
        if (NetworkChecker.isNetworkUnavailable(this))
            return

        // The user id comes from the same presenter store as the phone and is sent as id.
        val userId = presenter!!.get("USER_ID", "").toString()

        showLoadingDialog()

        OkHttpUtils.post().url("http://203.0.113.1:8091/sysUser/zhuxiao").addParams("phone", phone)
            .addParams("code", et_phone.text.toString())
            .addParams("id", userId).build().execute(object : StringCallback(){
                override fun onResponse(response: String?, id: Int) {
                    dismissLoadingDialog()
                    val  bean =
                        GsonHelper.instance.gson.fromJson(response, LoginBean::class.java)

                    // Only status 200 leads to the result screen; this screen is then finished so
                    // Back does not return to it.
                    if (bean.status == 200) {
                        AnkoInternals.internalStartActivity(this@LogoutVerifyAty, LogoutResultAty::class.java, arrayOf())
                        finish()
                    }
                    else
                    {
                        // Any other status shows the server's message briefly and leaves the input
                        // in place for another try.
                        val toast = Toast.makeText(this@LogoutVerifyAty,bean.message
                            , Toast.LENGTH_SHORT)
                        toast.show()
                    }
                }

                override fun onError(call: Call?, e: Exception?, id: Int) {
                    dismissLoadingDialog()
                    e.toString()
                }
            })

    }
}
