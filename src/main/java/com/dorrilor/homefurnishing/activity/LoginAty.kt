/*
 * Runs a phone-and-password login screen that reads its launch extras, shows a
 * pending-cancellation dialog when asked, and listens for the app's login broadcast. The login
 * button is enabled only while both fields hold text; onClick then checks the phone number and the
 * agreement box before calling login. login posts the credentials and, on status 200, fetches the
 * user's head image, and only then writes the session values into presenter. A full success
 * broadcasts the login action, may hand a MineNotLogin result back to the caller, and finishes;
 * onDestroy unregisters the receiver.
 */
package com.dorrilor.homefurnishing.activity

import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.Toast

import com.gyf.immersionbar.ImmersionBar
import com.dorrilor.homefurnishing.R
import com.dorrilor.homefurnishing.base.BaseAty
import com.dorrilor.homefurnishing.bean.LoginBean
import com.dorrilor.homefurnishing.bean.SingleDataBean
import com.dorrilor.homefurnishing.receiver.LoginReceiver
import com.zhy.http.okhttp.OkHttpUtils
import com.zhy.http.okhttp.callback.StringCallback

import kotlinx.android.synthetic.main.aty_login.*
import kotlinx.android.synthetic.main.dialog_center.*

import okhttp3.Call
import unnamed.ActivityNavigator
import unnamed.BaseDialog
import unnamed.GsonHelper
import unnamed.NetworkChecker

class LoginAty : BaseAty() {

    /**
     * Launch extra "from"; forwarded to the register and code-login screens, and compared with
     * MineNotLogin after a successful login to decide whether to set a result.
     */
    private var from = ""
    private var isLogout = false
    /**
     * Kept so onDestroy can unregister it; it stays null only if initView never ran.
     */
    private var receiver: LoginReceiver? = null

    override fun getLayoutId(): Int {
        return R.layout.aty_login
    }

    override fun initView() {
        ImmersionBar.with(this).reset().fitsSystemWindows(true).statusBarColor(R.color.white).statusBarDarkFont(true)
                .navigationBarColor(R.color.black33).init()
        if (intent != null)
        {
            from = intent.getStringExtra("from")
            isLogout = intent.getBooleanExtra("logout", false)
            // Only a launch with logout=true shows the dialog, and both of its buttons just
            // dismiss it, so the login screen stays usable either way.
            if (isLogout)
            {
                val logoutDialog = LogoutDialog(this)
                logoutDialog.show()
            }
        }
        //注册广播
        receiver = LoginReceiver()
        // login sends an Intent with this same action after success, so this activity's own
        // receiver also gets that broadcast.
        val intentFilter = IntentFilter("com.dorrilor.homefurnishing")
        registerReceiver(receiver, intentFilter)

        // Both watchers test both fields, so typing in either one updates the button: orange and
        // clickable only when phone and password are both non-empty, grey and not clickable
        // otherwise.
        et_phone.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable) {
                if (et_phone.text.toString().isNotEmpty() && et_psd.text.toString().isNotEmpty()) {
                    tv_login.background = resources.getDrawable(R.drawable.shape_orange_bac25)
                    tv_login.isClickable = true
                } else {
                    tv_login.background = resources.getDrawable(R.drawable.shape_gray_bac25)
                    tv_login.isClickable = false
                }
            }

            override fun beforeTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {
            }

            override fun onTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {
            }
        })
        // Mirrors the phone watcher, so clearing the password also greys the button again.
        et_psd.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(p0: Editable?) {
                if (et_phone.text.toString().isNotEmpty() && et_psd.text.toString().isNotEmpty()) {
                    tv_login.background = resources.getDrawable(R.drawable.shape_orange_bac25)
                    tv_login.isClickable = true
                } else {
                    tv_login.background = resources.getDrawable(R.drawable.shape_gray_bac25)
                    tv_login.isClickable = false
                }
            }

            override fun beforeTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {
            }

            override fun onTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {
            }

        })
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Request codes 200 (register) and 600 (code login) are the ones set in onClick, and the
        // child must answer with the same code for this screen to close. For example, register
        // finishing with 200 closes login, while a result code of 0 leaves it open.
        if (requestCode == 200 && resultCode == 200 || requestCode == 600 && resultCode == 600)
        {
            // The MineNotLogin marker is passed on with result 200, so the caller gets the same
            // signal it gets after a password login.
            if (data != null && data.getStringExtra("MineNotLogin") == "MineNotLogin")
            {
                val intent = Intent()
                intent.putExtra("MineNotLogin", "MineNotLogin")
                setResult(200, intent)
            }
            finish()
        }
    }

    override fun initData() {
        // Each view uses the activity itself as listener, so every click here is handled in
        // onClick.
        ll_back.setOnClickListener(this)
        tv_register.setOnClickListener(this)
        tv_forget.setOnClickListener(this)
        tv_login.setOnClickListener(this)
        tv_userAgreement.setOnClickListener(this)
        tv_privacyPolicy.setOnClickListener(this)
        tv_loginType.setOnClickListener(this)
    }

    override fun onClick(v: View) {
        when(v.id)
        {
            R.id.ll_back -> finish()
            R.id.tv_register -> ActivityNavigator.startActivityForResult(this, RegisterAty::class.java, 200, "from" to from)
            R.id.tv_forget -> ActivityNavigator.startActivity(this, FindPasswordAty::class.java)
            R.id.tv_login -> {
                // The phone must be exactly 11 characters and also pass isValidPhone; a 10-digit
                // entry shows the wrong-number toast without calling login. The agreement checkbox
                // is only checked once the number passes.
                if (et_phone.text.toString().length == 11 && NetworkChecker.isValidPhone(et_phone.text.toString())) {
                    if (cb_selected.isChecked)
                    {
                        login()
                    }else{
                        Toast.makeText(this, "请点击同意用户协议和隐私政策", Toast.LENGTH_SHORT).show()
                    }
                }else{
                    Toast.makeText(this, "手机号码输入错误", Toast.LENGTH_SHORT).show()
                }
            }
            // Uses request code 600 so that onActivityResult can close this screen when code login
            // succeeds.
            R.id.tv_loginType -> ActivityNavigator.startActivityForResult(this, VerificationCodeLoginAty::class.java, 600, "from" to from)
            R.id.tv_userAgreement -> ActivityNavigator.startActivity(this, AgreementAty::class.java, "type" to "userAgreement")
            R.id.tv_privacyPolicy -> ActivityNavigator.startActivity(this, AgreementAty::class.java, "type" to "privacyPolicy")
        }
    }

    /**
     * 注销弹窗
     */
    inner class LogoutDialog internal constructor(context : Context) : BaseDialog(context)
    {
        private val layoutId = R.layout.dialog_center
        override fun getLayoutId(): Int = layoutId

        override fun initViews() {
            tv_dialog_tips.text = "账号将在7天后自动注销\n继续登录将视为放弃注销"
            tv_dialog_bt1.text = "取消"
            tv_dialog_bt2.text = "确定"

            tv_dialog_bt1.setOnClickListener {
                dismiss()
            }
            tv_dialog_bt2.setOnClickListener {
                dismiss()
            }
        }
    }

    /**
     * 登录
     */
    fun login()
    {
        // Returns before the loading dialog is shown, so no dialog is left open when there is no
        // network.
        if (NetworkChecker.isNetworkUnavailable(this)) return
        showLoadingDialog()
        // The password is sent through NetworkChecker.encrypt under the "code" parameter, with
        // type fixed to "1".
        OkHttpUtils.post().url("http://203.0.113.10:8091/sysUser/zNewLogin")
                .addParams("phone", et_phone.text.toString())
                .addParams("code", NetworkChecker.encrypt(et_psd.text.toString()))
                .addParams("type", "1")
                .build().execute(object : StringCallback() {
                    override fun onResponse(response: String?, id: Int) {
                        // The loading dialog closes as soon as the first response arrives, so the
                        // image request that follows runs without it.
                        dismissLoadingDialog()
                        val loginBean = GsonHelper.instance.gson.fromJson(response, LoginBean::class.java)
                        // Only status 200 goes on; any other status shows the server's message and
                        // stores nothing.
                        if (loginBean.status == 200)
                        {
                            // The image lookup uses the phone the server returned, not the typed
                            // one. Session data is saved only if this second call also returns
                            // status 200.
                            val builder = OkHttpUtils.post().url("http://203.0.113.10:8091/sysUser/getUserImg")
                            builder.addParams("phone", loginBean.data!!.phone)
                                    .build().execute(object : StringCallback() {
                                        override fun onResponse(response: String?, id: Int) {
                                            val imgBean = GsonHelper.instance.gson.fromJson(response, SingleDataBean::class.java)
                                            if (imgBean.status == 200)
                                            {
                                                presenter!!.put("HEAD_IMG", imgBean.data)
                                                // LOGIN_STATUS is written together with the user
                                                // fields, so a failed image call leaves all of them
                                                // unset.
                                                presenter!!.put("LOGIN_STATUS", true)
                                                presenter!!.put("USER_ID", loginBean.data!!.id)
                                                presenter!!.put("NICK_NAME", loginBean.data!!.nickname)
                                                presenter!!.put("PHONE", loginBean.data!!.phone)
                                                presenter!!.put("TYPE", loginBean.data!!.type)
                                                presenter!!.put("IS_USED", loginBean.data!!.isUsed)
                                                // Company name and address are written only when
                                                // non-empty, so an empty value from the server
                                                // leaves whatever is already stored under that key
                                                // unchanged.
                                                if (loginBean.data!!.cpName.isNotEmpty())
                                                {
                                                    presenter!!.put("COMPANY_NAME", loginBean.data!!.cpName)
                                                }
                                                if (loginBean.data!!.cpAddress.isNotEmpty())
                                                {
                                                    presenter!!.put("COMPANY_ADDRESS", loginBean.data!!.cpAddress)
                                                }

                                                //发送广播
                                                val intent = Intent("com.dorrilor.homefurnishing")
                                                // Sent after every session key is written, so a
                                                // receiver that reads them sees the new login.
                                                sendBroadcast(intent)

                                                // Checks the launch extra here, whereas
                                                // onActivityResult checks the child's returned data.
                                                if (from == "MineNotLogin")
                                                {
                                                    val intent = Intent()
                                                    intent.putExtra("MineNotLogin", "MineNotLogin")
                                                    setResult(200, intent)
                                                }
                                                finish()

                                            }else{
                                                Toast.makeText(this@LoginAty, imgBean.message, Toast.LENGTH_SHORT).show()
                                            }
                                        }

                                        override fun onError(call: Call?, e: Exception?, id: Int) {
                                            e.toString()
                                            // Reached when the image request fails; the server has
                                            // already accepted the login, but nothing is stored
                                            // locally.
                                            Toast.makeText(this@LoginAty, "登录失败", Toast.LENGTH_SHORT).show()
                                        }
                                    })
                        }else{
                            Toast.makeText(this@LoginAty, loginBean.message, Toast.LENGTH_SHORT).show()
                        }
                    }

                    // A failed login request only closes the loading dialog; no message is shown.
                    override fun onError(call: Call?, e: Exception?, id: Int) {
                        e.toString()
                        dismissLoadingDialog()
                    }
                })
    }

    /**
     * 销毁
     */
    override fun onDestroy() {
        // Guarded because receiver is assigned only in initView.
        if (receiver != null) { unregisterReceiver(receiver) }
        super.onDestroy()
    }
}
