/*
 * Runs phone-number registration: the user requests an SMS code, fills in four fields, and the
 * account is created and then logged in. Text watchers turn the submit button on and off. onClick
 * checks the input and starts requestSmsCode or register. A successful register calls login, which
 * then fetches the user's head image before it stores the session values, broadcasts, returns a
 * result and finishes. requestSmsCode must succeed first, because it fills sentCode and starts the
 * resend countdown that register's code check depends on.
 */
package com.dorrilor.homefurnishing.activity

import android.content.Intent
import android.content.IntentFilter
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
import com.dorrilor.homefurnishing.receiver.LoginReceiver
import okhttp3.Call
import unnamed.DateUtil
import unnamed.GsonHelper
import unnamed.MessageDialog
import unnamed.NetworkChecker
import com.zhy.http.okhttp.OkHttpUtils
import com.zhy.http.okhttp.callback.StringCallback
import kotlinx.android.synthetic.main.aty_register.*
import org.jetbrains.anko.startActivity
import org.json.JSONObject

class RegisterAty : BaseAty() {
    override fun getLayoutId(): Int = R.layout.aty_register

    /**
     * Holds the "from" intent extra; login compares it with "MineNotLogin" to decide whether the
     * result intent carries that flag.
     */
    private var source: String = ""
    /**
     * Created only after a successful code request; it is kept so onDestroy can cancel it, which
     * stops onTick/onFinish from touching tv_getCode after the activity is gone.
     */
    private var countDownTimer: CountDownTimer? = null
    /**
     * Registered in initView for the same action that login broadcasts, so this activity's own
     * receiver also receives that broadcast; it is unregistered in onDestroy.
     */
    private var loginReceiver: LoginReceiver? = null
    /**
     * Overwritten by each successful code request, so only the most recently returned code passes
     * the onClick check.
     */
    private var sentCode = ""

    /**
     * Sets up the bars, reads the launch extra, registers the receiver and attaches one watcher to
     * each of the four inputs.
     */
    override fun initView() {
        // White status bar with dark icons, plus fitsSystemWindows so the layout is not drawn
        // under the status bar.
        ImmersionBar.with(this).reset().fitsSystemWindows(true).statusBarColor(R.color.white).statusBarDarkFont(true).navigationBarColor(R.color.black33).init()
        if (intent != null) {
            source = intent.getStringExtra("from")
        }
        loginReceiver = LoginReceiver()
        val intentFilter = IntentFilter("com.dorrilor.homefurnishing")
        registerReceiver(loginReceiver, intentFilter)
        // The four watchers below share the same body, so editing any field re-evaluates the
        // button; a change to the rule has to be made in all four.
        et_phone.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {

            }

            override fun afterTextChanged(s: Editable) {
                // Only emptiness is checked here. For example, a 3-digit phone still enables the
                // button, and onClick then rejects it with a toast.
                if (et_phone.text.toString().isNotEmpty() && et_code.text.toString().isNotEmpty() && et_psd.text.toString().isNotEmpty() && et_again.text.toString().isNotEmpty()) {
                    tv_registerLogin.background = resources.getDrawable(R.drawable.shape_orange_bac25)
                    tv_registerLogin.isClickable = true
                } else {
                    tv_registerLogin.background = resources.getDrawable(R.drawable.shape_gray_bac25)
                    tv_registerLogin.isClickable = false
                }
            }
        })

        et_code.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {

            }

            override fun afterTextChanged(s: Editable) {
                if (et_phone.text.toString().isNotEmpty() && et_code.text.toString().isNotEmpty() && et_psd.text.toString().isNotEmpty() && et_again.text.toString().isNotEmpty()) {
                    tv_registerLogin.background = resources.getDrawable(R.drawable.shape_orange_bac25)
                    tv_registerLogin.isClickable = true
                } else {
                    tv_registerLogin.background = resources.getDrawable(R.drawable.shape_gray_bac25)
                    tv_registerLogin.isClickable = false
                }
            }
        })

        et_psd.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {

            }

            override fun afterTextChanged(s: Editable) {
                if (et_phone.text.toString().isNotEmpty() && et_code.text.toString().isNotEmpty() && et_psd.text.toString().isNotEmpty() && et_again.text.toString().isNotEmpty()) {
                    tv_registerLogin.background = resources.getDrawable(R.drawable.shape_orange_bac25)
                    tv_registerLogin.isClickable = true
                } else {
                    tv_registerLogin.background = resources.getDrawable(R.drawable.shape_gray_bac25)
                    tv_registerLogin.isClickable = false
                }
            }
        })

        et_again.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {

            }

            override fun afterTextChanged(s: Editable) {
                if (et_phone.text.toString().isNotEmpty() && et_code.text.toString().isNotEmpty() && et_psd.text.toString().isNotEmpty() && et_again.text.toString().isNotEmpty()) {
                    tv_registerLogin.background = resources.getDrawable(R.drawable.shape_orange_bac25)
                    tv_registerLogin.isClickable = true
                } else {
                    tv_registerLogin.background = resources.getDrawable(R.drawable.shape_gray_bac25)
                    tv_registerLogin.isClickable = false
                }
            }
        })
    }

    /**
     * Routes every clickable view to onClick, which tells them apart by view id.
     */
    override fun initData() {
        ll_back.setOnClickListener(this)
        tv_getCode.setOnClickListener(this)
        tv_registerLogin.setOnClickListener(this)
        tv_userAgreement.setOnClickListener(this)
        tv_privacyPolicy.setOnClickListener(this)
    }

    /**
     * For submit, the checks run in order and stop at the first failure, so only one toast is
     * shown per tap and register runs only when all of them pass.
     */
    override fun onClick(v: View) {
        when (v.id) {
            R.id.ll_back -> {
                finish()
            }
            R.id.tv_getCode -> {
                // Both a length of exactly 11 and NetworkChecker.isValidPhone must hold; a
                // 10-digit number is rejected before the validator is called.
                if (et_phone.text.toString().length != 11 || !NetworkChecker.isValidPhone(et_phone.text.toString())) {
                    Toast.makeText(this, "手机号码输入错误", Toast.LENGTH_SHORT).show()
                } else {
                    requestSmsCode()
                }
            }
            R.id.tv_registerLogin -> {
                if (et_phone.text.toString().length != 11 || !NetworkChecker.isValidPhone(et_phone.text.toString())) {
                    Toast.makeText(this, "手机号码输入错误", Toast.LENGTH_SHORT).show()
                } else if (et_code.text.toString().length != 6 || et_code.text.toString() != sentCode) {
                    Toast.makeText(this, "验证码输入错误", Toast.LENGTH_SHORT).show()
                } else if (et_psd.text.toString().length < 6) {
                    Toast.makeText(this, "密码由6-12位字母和数字组成", Toast.LENGTH_SHORT).show()
                } else if (et_again.text.toString() != et_psd.text.toString()) {
                    Toast.makeText(this, "两次密码不一样", Toast.LENGTH_SHORT).show()
                } else if (!cb_selected.isChecked) {
                    Toast.makeText(this, "请点击同意下方用户协议和隐私政策", Toast.LENGTH_SHORT).show()
                } else {
                    register()
                }
            }
            R.id.tv_userAgreement -> {
                startActivity<AgreementAty>("type" to "userAgreement")
            }
            R.id.tv_privacyPolicy -> {
                startActivity<AgreementAty>("type" to "privacyPolicy")
            }
        }
    }

    /**
     * The receiver is unregistered before super.onDestroy, and the timer is cancelled after it;
     * both are null-guarded because either may never have been created.
     */
    override fun onDestroy() {
        if (loginReceiver != null) {
            unregisterReceiver(loginReceiver)
        }
        super.onDestroy()
        if (countDownTimer != null) {
            countDownTimer!!.cancel()
            countDownTimer = null
        }
    }

    /**
     * Returns silently when NetworkChecker reports no network; otherwise the loading dialog stays
     * up until onResponse or onError dismisses it.
     */
    private fun requestSmsCode() {
        if (NetworkChecker.isNetworkUnavailable(this)) {
            return
        }
        // Date as yyyyMMddHHmm
        val date = DateUtil.formatMillis(System.currentTimeMillis(), "yyyy-MM-dd HH:mm").replace(" ", "").replace("-", "").replace(":", "")
        // The JSON payload bundles the timestamp, the phone and an encrypted device id; the whole
        // object is serialized and encrypted again into the "c" parameter.
        val params = JSONObject()
        params.put("date", date)
        params.put("phone", et_phone.text.toString())
        params.put("code", NetworkChecker.encrypt(NetworkChecker.deviceId(this)))
        showLoadingDialog()
        // The phone number appears twice in the GET request: once appended to the path and once as
        // the "phone" query parameter.
        OkHttpUtils.get().url("http://203.0.113.10:8091/sysUser/note/" + et_phone.text.toString()).addParams("phone", et_phone.text.toString()).addParams("c", NetworkChecker.encrypt(params.toString())).build().execute(object : StringCallback() {
            override fun onResponse(response: String?, id: Int) {
                dismissLoadingDialog()
                val baseBean = GsonHelper.instance.gson.fromJson<BaseBean>(response, BaseBean::class.java)
                // On status 200 the 60-second countdown starts, the keyboard is hidden and the
                // message field is kept as the expected code.
                if (baseBean.status == 200) {
                    // Runs 60000 ms with 1000 ms ticks. Each tick keeps the button unclickable,
                    // and onFinish makes it clickable again with retry text.
                    countDownTimer = object : CountDownTimer(60 * 1000, 1000) {
                        override fun onFinish() {
                            tv_getCode.isClickable = true
                            tv_getCode.text = "重新获取"
                        }

                        override fun onTick(millisUntilFinished: Long) {
                            tv_getCode.isClickable = false
                            // Integer division truncates. For example, 45300 ms left shows "45s".
                            tv_getCode.text = (millisUntilFinished / 1000).toString() + "s"
                        }

                    }.start()
                    hideKeyboard()
                    // The server returns the sent code in the message; it is checked before registering
                    sentCode = baseBean.message
                } else {
                    // For any non-200 status the server message is passed to
                    // MessageDialog.showMessage, and no countdown starts, so the user can tap
                    // again at once.
                    MessageDialog(this@RegisterAty).apply {
                        showMessage(baseBean.message, -1)
                        cancel()
                    }
                }
            }

            // A transport failure only dismisses the dialog; the user gets no message, and
            // sentCode keeps its earlier value.
            override fun onError(call: Call?, e: Exception?, id: Int) {
                e.toString()
                dismissLoadingDialog()
            }
        })
    }

    /**
     * Reached only from register after a 200 status; it makes two chained requests, and the second
     * runs only when the first returns 200.
     */
    private fun login() {
        if (NetworkChecker.isNetworkUnavailable(this)) {
            return
        }
        showLoadingDialog()
        // Sends the phone and the et_again text passed through NetworkChecker.encrypt as "code",
        // with type fixed to "1".
        OkHttpUtils.post().url("http://203.0.113.10:8091/sysUser/zNewLogin").addParams("phone", et_phone.text.toString()).addParams("code", NetworkChecker.encrypt(et_again.text.toString())).addParams("type", "1").build().execute(object : StringCallback() {
            override fun onResponse(response: String?, id: Int) {
                // The dialog is dismissed before the image request starts, so no loading indicator
                // shows while the head image is fetched.
                dismissLoadingDialog()
                val loginBean = GsonHelper.instance.gson.fromJson<LoginBean>(response, LoginBean::class.java)
                if (loginBean.status == 200) {
                    // Uses the phone from the login response, not from the input field, and the
                    // loginBean.data!! calls assume the 200 response carries data.
                    OkHttpUtils.post().url("http://203.0.113.10:8091/sysUser/getUserImg").addParams("phone", loginBean.data!!.phone).build().execute(object : StringCallback() {
                        override fun onResponse(response: String?, id: Int) {
                            val imgBean = GsonHelper.instance.gson.fromJson<SingleDataBean>(response, SingleDataBean::class.java)
                            if (imgBean.status == 200) {
                                // The session values are written only after both requests succeed,
                                // so a failed image request leaves none of them stored.
                                presenter!!.apply {
                                    put("HEAD_IMG", imgBean.data)
                                    put("LOGIN_STATUS", true)
                                    put("USER_ID", loginBean.data!!.id)
                                    put("NICK_NAME", loginBean.data!!.nickname)
                                    put("PHONE", loginBean.data!!.phone)
                                    put("TYPE", loginBean.data!!.type)
                                    put("IS_USED", loginBean.data!!.isUsed)
                                    // The company name and address are stored only when they are
                                    // non-empty; otherwise no put is made for those keys.
                                    if (loginBean.data!!.cpName.isNotEmpty()) {
                                        put("COMPANY_NAME", loginBean.data!!.cpName)
                                    }
                                    if (loginBean.data!!.cpAddress.isNotEmpty()) {
                                        put("COMPANY_ADDRESS", loginBean.data!!.cpAddress)
                                    }
                                }
                                // Broadcast on the same action that loginReceiver listens for.
                                val intent1 = Intent("com.dorrilor.homefurnishing")
                                sendBroadcast(intent1)
                                val intent = Intent()
                                // The caller sees result code 200 either way; the extra is added
                                // only when the screen was opened with from = "MineNotLogin".
                                if (source == "MineNotLogin") {
                                    intent.putExtra("MineNotLogin", "MineNotLogin")
                                }
                                setResult(200, intent)
                                finish()

                            } else {
                                Toast.makeText(this@RegisterAty, imgBean.message, Toast.LENGTH_SHORT).show()
                            }
                        }

                        override fun onError(call: Call?, e: Exception?, id: Int) {
                            e.toString()
                            // At this point the login itself succeeded, but a failed image request
                            // still reports a login failure and keeps the user on this screen.
                            Toast.makeText(this@RegisterAty, "登录失败", Toast.LENGTH_SHORT).show()
                        }

                    })
                } else {
                    // A non-200 login status shows the server message as a toast, and the screen
                    // stays open.
                    Toast.makeText(this@RegisterAty, loginBean.message, Toast.LENGTH_SHORT).show()
                }
            }

            override fun onError(call: Call?, e: Exception?, id: Int) {
                e.toString()
                dismissLoadingDialog()
            }
        })
    }

    /**
     * Submits the registration and, on status 200, continues straight into login without returning
     * to the user.
     */
    private fun register() {
        if (NetworkChecker.isNetworkUnavailable(this)) {
            return
        }
        showLoadingDialog()
        // The password is read from et_again, which onClick has already confirmed equals et_psd,
        // and it is encrypted; the SMS code is sent as plain text.
        OkHttpUtils.post().url("http://203.0.113.10:8091/sysUser/zNewReg").addParams("phone", et_phone.text.toString()).addParams("password", NetworkChecker.encrypt(et_again.text.toString())).addParams("code", et_code.text.toString()).build().execute(object : StringCallback() {
            override fun onResponse(response: String?, id: Int) {
                dismissLoadingDialog()
                val baseBean = GsonHelper.instance.gson.fromJson<BaseBean>(response, BaseBean::class.java)
                // Registration and login run as one chain, so a registered user whose login then
                // fails stays on this screen.
                if (baseBean.status == 200) {
                    login()
                } else {
                    MessageDialog(this@RegisterAty).apply {
                        showMessage(baseBean.message, -1)
                        cancel()
                    }
                }
            }

            // Like the other onError handlers, it only clears the loading dialog.
            override fun onError(call: Call?, e: Exception?, id: Int) {
                e.toString()
                dismissLoadingDialog()
            }
        })
    }
}
