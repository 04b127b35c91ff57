/*
 * Lets the user submit an invite code and shows the accepted code on screen. On start,
 * loadMineCode requests the user's own code and passes the reply to CodeValueCallback. While the
 * user types, the submit button's selected state follows whether the field holds any text. Tapping
 * submit shows a loading dialog, and submitInviteCode sends the code with the user id, parses the
 * reply as BaseBean and reports success or failure in a MessageDialog. Every exit path of
 * submitInviteCode dismisses the loading dialog that onClick opened.
 */
package com.dorrilor.homefurnishing.activity

import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import com.dorrilor.homefurnishing.R
import com.dorrilor.homefurnishing.base.BaseAty
import com.dorrilor.homefurnishing.bean.BaseBean
import com.zhy.http.okhttp.OkHttpUtils
import com.zhy.http.okhttp.callback.StringCallback
import okhttp3.Call
import unnamed.GsonHelper
import unnamed.MessageDialog
import unnamed.NetworkChecker

class InviteCodeAty : BaseAty() {
    override fun getLayoutId(): Int {
        return R.layout.aty_invite_code
    }

    override fun initView() {
        com.gyf.immersionbar.ImmersionBar.with(this).reset().fitsSystemWindows(true).statusBarColor(R.color.white).statusBarDarkFont(true).navigationBarColor(R.color.black33).init()
        loadMineCode()
    }

    override fun onClick(view: View?) {
        when (view?.id) {
            R.id.ll_back -> finish()
            // An empty field does nothing: no dialog is shown and no request is sent.
            R.id.tv_submit -> if (findViewById<EditText>(R.id.edit_code).text.length > 0) {
                showLoadingDialog()
                val code = findViewById<EditText>(R.id.edit_code).text.toString()
                submitInviteCode(code)
            }
        }
    }

    override fun initData() {
        findViewById<LinearLayout>(R.id.ll_back).setOnClickListener(this)
        findViewById<TextView>(R.id.tv_submit).setOnClickListener(this)
        findViewById<EditText>(R.id.edit_code).addTextChangedListener(object : TextWatcher {
            override fun onTextChanged(charSequence: CharSequence?, start: Int, end: Int, count: Int) {

            }

            override fun beforeTextChanged(charSequence: CharSequence?, start: Int, end: Int, count: Int) {

            }

            override fun afterTextChanged(editable: Editable?) {
                val code = editable.toString()
                // For example, typing "a" selects the button and deleting back to an empty field
                // deselects it. The button stays clickable either way, so onClick repeats the
                // empty check.
                findViewById<TextView>(R.id.tv_submit).isSelected = !TextUtils.isEmpty(code)
            }
        })
    }

    private fun loadMineCode() {
        // When offline, the method returns without a request or any message.
        if (NetworkChecker.isNetworkUnavailable(this)) {
            return
        }
        OkHttpUtils.get().url("http://203.0.113.10:8091/sysHhrPt/codeValue/" + presenter!!.get("USER_ID", "").toString()).build().execute(CodeValueCallback())
    }

    private fun submitInviteCode(code: String) {
        if (NetworkChecker.isNetworkUnavailable(this)) {
            // No callback will run on this path, so the dialog opened in onClick has to be closed
            // here.
            dismissLoadingDialog()
            return
        }
        // The code becomes the last path segment, and the user id is sent separately as the "user"
        // parameter.
        val url = StringBuilder().append("http://203.0.113.10:8091/sysHhrPt/initCode/").append(code).toString()
        val getBuilder = OkHttpUtils.get().url(url)
        val userId = presenter!!.get("USER_ID", "").toString()
        getBuilder.addParams("user", userId)
        getBuilder.build().execute(object : StringCallback() {
            override fun onError(call: Call?, e: Exception?, id: Int) {
                dismissLoadingDialog()
                e.toString()
                MessageDialog(this@InviteCodeAty).showMessage("添加失败", R.mipmap.iv_exclamatory_mark)
            }

            override fun onResponse(response: String?, id: Int) {
                dismissLoadingDialog()
                val bean = GsonHelper.instance.gson.fromJson(response, BaseBean::class.java)
                // Only status 200 counts as success. Any other status shows the same failure
                // dialog as a network error.
                if (bean.status == 200) {
                    MessageDialog(this@InviteCodeAty).showMessage("填写成功", R.mipmap.iv_success)
                    findViewById<TextView>(R.id.mine_code_value).visibility = View.VISIBLE
                    // The submitted code is formatted into the invite_code_text string, and the
                    // view is made visible if it was hidden.
                    findViewById<TextView>(R.id.mine_code_value).text = String.format(resources.getString(R.string.invite_code_text), code)
                } else {
                    MessageDialog(this@InviteCodeAty).showMessage("添加失败", R.mipmap.iv_exclamatory_mark)
                }
            }

        })
    }

    class CodeValueCallback : StringCallback() {
        override fun onError(call: Call?, e: Exception?, id: Int) {
            e.toString()
        }

        override fun onResponse(response: String?, id: Int) {
        }
    }
}
