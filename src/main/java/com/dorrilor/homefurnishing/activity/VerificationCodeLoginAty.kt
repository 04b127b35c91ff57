/*
 * Drives a login screen that signs a user in with a phone number and an SMS code. initView styles
 * the status bar, reads the optional "from" extra and links the login button's look and
 * clickability to both fields having text, while initData sends every click to onClick. The
 * get-code button calls sendCode, which on success starts a 60-second countdown on that button and
 * keeps the server's message in code. Tapping login then needs a valid 11-character phone, a
 * six-character code equal to that stored value and the checked agreement box before login runs.
 * login posts the credentials, fetches the avatar, stores the user fields through presenter,
 * broadcasts, sets result 600 and finishes.
 */
package com.dorrilor.homefurnishing.activity

import android.annotation.SuppressLint
import android.content.Intent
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
import com.dorrilor.homefurnishing.bean.SingleDataBean
import com.zhy.http.okhttp.OkHttpUtils
import com.zhy.http.okhttp.callback.StringCallback

import kotlinx.android.synthetic.main.aty_verification_code_login.*


import okhttp3.Call
import org.json.JSONObject

import unnamed.ActivityNavigator
import unnamed.DateUtil
import unnamed.GsonHelper
import unnamed.MessageDialog
import unnamed.NetworkChecker

/**
 * FileName: VerificationCodeLoginAty
 */
class VerificationCodeLoginAty : BaseAty() {
    /**
     * Caller tag taken from the "from" extra; only the value MineNotLogin changes what login puts
     * into the result intent.
     */
    private var from = ""
    override fun getLayoutId(): Int = R.layout.aty_verification_code_login

    override fun initView() {
        ImmersionBar.with(this).reset()
                .fitsSystemWindows(true)
                .statusBarColor(R.color.white)
                .statusBarDarkFont(true)
                .navigationBarColor(R.color.black33).init()
        if (intent != null) {
            from = intent.getStringExtra("from")
        }
        // Both watchers run the same check, so whichever field changes, the button turns orange
        // and clickable only while neither field is empty, and gray and unclickable as soon as
        // either is emptied.
        et_phone.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(sequence: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(sequence: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable) {
                if (et_phone.text.toString().length > 0 && et_code.text.toString().length > 0) {
                    tv_login.background = resources.getDrawable(R.drawable.shape_orange_bac25)
                    tv_login.isClickable = true
                } else {
                    tv_login.background = resources.getDrawable(R.drawable.shape_gray_bac25)
                    tv_login.isClickable = false
                }
            }
        })
        et_code.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(sequence: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(sequence: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(editable: Editable?) {
                if (et_phone.text.toString().length > 0 && et_code.text.toString().length > 0) {
                    tv_login.background = resources.getDrawable(R.drawable.shape_orange_bac25)
                    tv_login.isClickable = true
                } else {
                    tv_login.background = resources.getDrawable(R.drawable.shape_gray_bac25)
                    tv_login.isClickable = false
                }
            }
        })
    }

    override fun onClick(v: View) {
        when (v.id) {
            R.id.ll_back -> finish()
            // A code is requested only for exactly 11 characters that also pass
            // NetworkChecker.isValidPhone; otherwise a wrong-phone toast appears and no request is
            // sent.
            R.id.tv_getCode -> // 获取验证码
                if (et_phone.text.toString().length == 11 &&
                        NetworkChecker.isValidPhone(et_phone.text.toString())) {
                    sendCode()
                } else {
                    val toast = Toast.makeText(this, "手机号码输入错误", Toast.LENGTH_SHORT)
                    toast.show()
                }
            R.id.tv_login -> if (et_phone.text.toString().length == 11 &&
                    NetworkChecker.isValidPhone(et_phone.text.toString())) {
                // The typed code must have six characters and equal code, which is saved from the
                // last successful send; before any send code is empty, so this test fails and the
                // wrong-code toast is shown.
                if (et_code.text.toString().length == 6 && et_code.text.toString() == code) {
                    // The agreement box is checked last, so its toast appears only once the phone
                    // and code already pass.
                    if (cb_selected.isChecked) {
                        login()
                    } else {
                        val toast = Toast.makeText(this, "请点击同意用户协议和隐私政策", Toast.LENGTH_SHORT)
                        toast.show()
                    }
                } else {
                    val toast = Toast.makeText(this, "验证码输入错误", Toast.LENGTH_SHORT)
                    toast.show()
                }
            } else {
                val toast = Toast.makeText(this, "手机号码输入错误", Toast.LENGTH_SHORT)
                toast.show()
            }
            // Both links open AgreementAty and differ only in the type extra.
            R.id.tv_userAgreement ->
                ActivityNavigator.startActivity(this, AgreementAty::class.java, "type" to "userAgreement")
            R.id.tv_privacyPolicy ->
                ActivityNavigator.startActivity(this, AgreementAty::class.java, "type" to "privacyPolicy")
            else -> {
            }
        }
    }

    /**
     * Stays null until a send succeeds, and is cleared again in onDestroy.
     */
    private var countDownTimer: CountDownTimer? = null
    /**
     * Cancelling here stops the countdown from writing to tv_getCode after the screen is gone.
     */
    override fun onDestroy() {
        super.onDestroy()
        if (countDownTimer != null) {
            countDownTimer!!.cancel()
            countDownTimer = null
        }
    }

    /**
     * Registers this activity as the click handler for all five tappable views, so each of their
     * taps arrives in onClick.
     */
    override fun initData() {
        ll_back.setOnClickListener(this)
        tv_getCode.setOnClickListener(this)
        tv_login.setOnClickListener(this)
        tv_userAgreement.setOnClickListener(this)
        tv_privacyPolicy.setOnClickListener(this)
    }

    private var code = ""
    // 获取验证码
    private fun sendCode() {
        // With no network it returns at once, before the loading dialog is shown.
        if (NetworkChecker.isNetworkUnavailable(this)){
            return
        }
        val time = System.currentTimeMillis()
        val dateFormat = DateUtil.formatMillis(time, "yyyy-MM-dd HH:mm")
        // date as "yyyyMMddHHmm"
        val date = dateFormat.replace(" ", "").replace("-", "").replace(":", "")
        // The payload holds the date, the phone and the encrypted device id under code, and the
        // whole object is encrypted again and sent as c. The phone is also sent in the path and as
        // a plain parameter.
        val jsonObject = JSONObject()
        jsonObject.put("date", date)
        jsonObject.put("phone", et_phone.text.toString())
        val deviceId = NetworkChecker.deviceId(this)
        val token = NetworkChecker.encrypt(deviceId)
        jsonObject.put("code", token)
        // Both onError and onResponse dismiss this dialog, so it closes once the request finishes
        // either way.
        showLoadingDialog()
        OkHttpUtils.get()
                .url("http://203.0.113.10:8091/sysUser/note/" + et_phone.text.toString())
                .addParams("phone", et_phone.text.toString())
                .addParams("c", NetworkChecker.encrypt(jsonObject.toString()))
                .build()
                .execute(object : StringCallback() {
                    override fun onError(call: Call?, e: Exception?, id: Int) {
                        e.toString()
                        dismissLoadingDialog()
                    }

                    override fun onResponse(response: String?, id: Int) {
                        dismissLoadingDialog()
                        // The reply is parsed as BaseBean, and status 200 means the code was sent.
                        val bean = GsonHelper.instance.gson.fromJson(response, BaseBean::class.java)
                        if (bean.status == 200) {
                            // Runs 60000 ms with 1000 ms ticks, and each tick shows the whole
                            // seconds left, so 59999 ms remaining gives 59s. The button stays
                            // unclickable until onFinish makes it clickable again and shows the
                            // retry label.
                            countDownTimer = object : CountDownTimer(60000, 1000) {
                                @SuppressLint("SetTextI18n")
                                override fun onTick(millisUntilFinished: Long) {
                                    tv_getCode.isClickable = false
                                    tv_getCode.text = (millisUntilFinished / 1000).toString() + "s"
                                }

                                @SuppressLint("SetTextI18n")
                                override fun onFinish() {
                                    tv_getCode.isClickable = true
                                    tv_getCode.text = "重新获取"
                                }
                            }.start()
                            hideKeyboard()
                            // The server message becomes the expected code that onClick compares
                            // with the user's input.
                            code = bean.message
                        } else {
                            // Any other status shows the server message in a MessageDialog with an
                            // exclamation icon.
                            val messageDialog = MessageDialog(this@VerificationCodeLoginAty)
                            messageDialog.showMessage(bean.message, R.mipmap.iv_exclamatory_mark)
                            messageDialog.cancel()
                        }
                    }
                })
    }

    //登陆
    private fun login() {
        // Same network guard as sendCode: no dialog and no request without a connection.
        if (NetworkChecker.isNetworkUnavailable(this)){
            return
        }
        showLoadingDialog()
        // Sends the phone, the typed code and a fixed type of 2 as form parameters.
        OkHttpUtils.post()
                .url("http://203.0.113.10:8091/sysUser/zNewLogin")
                .addParams("phone", et_phone.text.toString())
                .addParams("code", et_code.text.toString())
                .addParams("type", "2")
                .build()
                .execute(object : StringCallback() {
                    override fun onError(call: Call?, e: Exception?, id: Int) {
                        e.toString()
                        dismissLoadingDialog()
                    }

                    override fun onResponse(response: String?, id: Int) {
                        dismissLoadingDialog()
                        val loginBean = GsonHelper.instance.gson.fromJson(response, LoginBean::class.java)
                        // Status 200 leads to a second request for the avatar, and any other
                        // status only toasts the server message.
                        if (loginBean.status == 200) {
                            //获取头像
                            OkHttpUtils.post()
                                    .url("http://203.0.113.10:8091/sysUser/getUserImg")
                                    .addParams("phone", loginBean.data!!.phone)
                                    .build()
                                    .execute(object : StringCallback() {
                                        // A failed avatar request toasts a login failure and
                                        // leaves the screen open, with nothing stored.
                                        override fun onError(call: Call?, e: Exception?, id: Int) {
                                            e.toString()
                                            Toast.makeText(this@VerificationCodeLoginAty, "登录失败", Toast.LENGTH_SHORT).show()
                                        }

                                        override fun onResponse(response: String?, id: Int) {
                                            val singleDataBean = GsonHelper.instance.gson.fromJson(response, SingleDataBean::class.java)
                                            // Values are written only after the avatar call also
                                            // returns 200, so a login that stops halfway writes
                                            // nothing through presenter.
                                            if (singleDataBean.status == 200) {
                                                presenter!!.put("HEAD_IMG", singleDataBean.data)
                                                presenter!!.put("LOGIN_STATUS", true)
                                                presenter!!.put("USER_ID", loginBean.data!!.id)
                                                presenter!!.put("NICK_NAME", loginBean.data!!.nickname)
                                                presenter!!.put("PHONE", loginBean.data!!.phone)
                                                presenter!!.put("TYPE", loginBean.data!!.type)
                                                presenter!!.put("IS_USED", loginBean.data!!.isUsed)
                                                // Company name and address are put only when
                                                // non-empty, so an empty value leaves any earlier
                                                // stored entry untouched.
                                                if (loginBean.data!!.cpName.isNotEmpty()) {
                                                    presenter!!.put("COMPANY_NAME", loginBean.data!!.cpName)
                                                }
                                                if (loginBean.data!!.cpAddress.isNotEmpty()) {
                                                    presenter!!.put("COMPANY_ADDRESS", loginBean.data!!.cpAddress)
                                                }
                                                // Broadcasts an intent with the action
                                                // com.dorrilor.homefurnishing so that receivers
                                                // registered for that action can react to the new
                                                // login.
                                                val intent = Intent("com.dorrilor.homefurnishing")
                                                sendBroadcast(intent)
                                                val intentLogin = Intent()
                                                // The result intent carries the MineNotLogin extra
                                                // only when the screen was opened with that from
                                                // value, and result code 600 is set either way
                                                // before finishing.
                                                if (from == "MineNotLogin") {
                                                    intentLogin.putExtra("MineNotLogin", "MineNotLogin")
                                                }
                                                setResult(600, intentLogin)
                                                finish()
                                            } else {
                                                Toast.makeText(this@VerificationCodeLoginAty, singleDataBean.message, Toast.LENGTH_SHORT).show()
                                            }
                                        }
                                    })
                        } else {
                            val toast = Toast.makeText(this@VerificationCodeLoginAty, loginBean.message, Toast.LENGTH_SHORT)
                            toast.show()
                        }
                    }
                })
    }
}
