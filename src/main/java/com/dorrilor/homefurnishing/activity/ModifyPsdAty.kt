/*
 * Lets the user set a new password for the phone number passed in the "phone" extra. Two identical
 * TextWatchers keep tv_reset orange and clickable only while both password fields are non-empty,
 * and gray and unclickable otherwise. A tap on tv_reset requires at least six characters and
 * matching entries. resetPassword then posts the phone and the NetworkChecker.encrypt form of the
 * password. On status 200 a success dialog shows for two seconds, then the screen closes.
 */
package com.dorrilor.homefurnishing.activity

import android.os.Handler
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import com.gyf.immersionbar.ImmersionBar
import com.dorrilor.homefurnishing.R
import com.dorrilor.homefurnishing.base.BaseAty
import com.dorrilor.homefurnishing.bean.BaseBean
import okhttp3.Call
import unnamed.GsonHelper
import unnamed.NetworkChecker
import unnamed.MessageDialog
import com.zhy.http.okhttp.OkHttpUtils
import com.zhy.http.okhttp.callback.StringCallback

class ModifyPsdAty : BaseAty() {
    /**
     * Account phone read from the intent. resetPassword is only called while it is non-empty.
     */
    private var phone = ""
    override fun getLayoutId(): Int {
        return R.layout.aty_modifypsd
    }

    override fun initView() {
        // Resets the bars to a white status bar with dark font, a window fitted to system windows
        // and a black33 navigation bar.
        ImmersionBar.with(this)
                .reset()
                .fitsSystemWindows(true)
                .statusBarColor(R.color.white)
                .statusBarDarkFont(true)
                .navigationBarColor(R.color.black33)
                .init()

        if (intent != null) {
            phone = intent.getStringExtra("phone")
        }

        // Both fields get the same logic, so editing either one re-evaluates the button. For
        // example, "abc" in et_psd with et_sure empty leaves it gray and unclickable.
        findViewById<EditText>(R.id.et_psd).addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                if (findViewById<EditText>(R.id.et_psd).text.length > 0 && findViewById<EditText>(R.id.et_sure).text.toString().length > 0) {
                    findViewById<TextView>(R.id.tv_reset).background = resources.getDrawable(R.drawable.shape_orange_bac25)
                    findViewById<TextView>(R.id.tv_reset).isClickable = true
                } else {
                    findViewById<TextView>(R.id.tv_reset).background = resources.getDrawable(R.drawable.shape_gray_bac25)
                    findViewById<TextView>(R.id.tv_reset).isClickable = false
                }
            }

            // Only afterTextChanged does work; the other two callbacks are left empty.
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {

            }
        })

        findViewById<EditText>(R.id.et_sure).addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                if (findViewById<EditText>(R.id.et_psd).text.length > 0 && findViewById<EditText>(R.id.et_sure).text.toString().length > 0) {
                    findViewById<TextView>(R.id.tv_reset).background = resources.getDrawable(R.drawable.shape_orange_bac25)
                    findViewById<TextView>(R.id.tv_reset).isClickable = true
                } else {
                    findViewById<TextView>(R.id.tv_reset).background = resources.getDrawable(R.drawable.shape_gray_bac25)
                    findViewById<TextView>(R.id.tv_reset).isClickable = false
                }
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {

            }
        })
    }

    override fun onClick(v: View) {
        when (v.id) {
            R.id.ll_back -> finish()
            R.id.tv_reset -> {
                // Fewer than six characters, such as "12345", is rejected before the match check.
                if (findViewById<EditText>(R.id.et_psd).text.toString().length < 6) {
                    Toast.makeText(this, "密码输入错误", Toast.LENGTH_SHORT).show()
                    return
                }
                if (findViewById<EditText>(R.id.et_sure).text.toString() != findViewById<EditText>(R.id.et_psd).text.toString()) {
                    Toast.makeText(this, "两次密码不一样", Toast.LENGTH_SHORT).show()
                    return
                }
                // With no phone from the intent, the tap does nothing and no message is shown.
                if (phone.length > 0) {
                    resetPassword()
                }
            }
        }
    }

    override fun initData() {
        findViewById<LinearLayout>(R.id.ll_back).setOnClickListener(this)
        findViewById<TextView>(R.id.tv_reset).setOnClickListener(this)
    }

    /**
     * 重设密码
     */
    private fun resetPassword() {
        // No request is sent without a network.
        if (NetworkChecker.isNetworkUnavailable(this)) {
            return
        }

        showLoadingDialog()
        OkHttpUtils
                .post()
                .url("http://203.0.113.10:8091/sysUser/changePass")
                .addParams("phone", phone)
                .addParams("password", NetworkChecker.encrypt(findViewById<EditText>(R.id.et_sure).text.toString()))
                .build()
                .execute(object : StringCallback() {
                    // A failure only closes the loading dialog, so the fields stay filled for
                    // another try.
                    override fun onError(call: Call?, e: java.lang.Exception?, id: Int) {
                        e.toString()
                        dismissLoadingDialog()
                    }

                    override fun onResponse(response: String?, id: Int) {
                        dismissLoadingDialog()
                        val result = GsonHelper.instance.gson.fromJson(response, BaseBean::class.java)
                        // Only status 200 is acted on; any other status just closes the loading
                        // dialog.
                        if (result.status == 200) {
                            val tipDialog = MessageDialog(this@ModifyPsdAty)
                            tipDialog.showMessage("修改成功", R.mipmap.iv_success)
                            // The dialog stays up for 2000 ms, then it is cancelled and the
                            // activity finishes without setting a result.
                            Handler().postDelayed(object : Runnable {
                                override fun run() {
                                    tipDialog.cancel()
                                    finish()
                                }
                            }, 2000)
                        }
                    }
                })
    }
}
