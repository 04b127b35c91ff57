/*
 * Edits one profile field: company name, nickname or company address, chosen by the "modify"
 * intent extra. initView maps that extra to a title, a hint, a maximum length and a numeric key:
 * "1" for nickname, "2" for company and "3" for address. onClick refuses empty input, and
 * submitChange posts the key, the value and the stored phone number. On status 200 the value from
 * the reply is saved into presenter, and the screen closes with result code 400 and an intent
 * naming the changed field.
 */
package com.dorrilor.homefurnishing.activity

import android.content.Intent
import android.text.InputFilter
import android.view.View
import android.widget.Toast
import com.dorrilor.homefurnishing.R
import com.dorrilor.homefurnishing.base.BaseAty
import com.dorrilor.homefurnishing.bean.LoginBean
import com.zhy.http.okhttp.OkHttpUtils
import com.zhy.http.okhttp.callback.StringCallback
import kotlinx.android.synthetic.main.aty_modifyinfo.*
import unnamed.GsonHelper
import unnamed.NetworkChecker
import okhttp3.Call

class ModifyInfoAty: BaseAty(){

    private val layoutId = R.layout.aty_modifyinfo

    private var modifyType = ""
    /**
     * The key sent to the server. It stays "" if modifyType matches none of the three cases.
     */
    private var changeKey = ""

    override fun getLayoutId(): Int { return layoutId }

    override fun initView() {

        if (intent != null) {
            modifyType = intent.getStringExtra("modify")
        }

        // For an empty or unknown type the title, hint and length limit are left as the layout
        // defines them.
        if (modifyType.isNotEmpty()) {
            when (modifyType) {
                "company" -> {
                    tv_title.text = "公司名称"
                    et_content.hint = "请输入公司名称"
                    // The input is capped at 16 characters; the other cases use 10 and 30.
                    et_content.filters = arrayOf<InputFilter>(InputFilter.LengthFilter(16))
                    changeKey = "2"
                }
                "name" -> {
                    tv_title.text = "更改昵称"
                    et_content.hint = "请输入10个字以内的昵称"
                    et_content.filters = arrayOf<InputFilter>(InputFilter.LengthFilter(10))
                    changeKey = "1"
                }
                "address" -> {
                    tv_title.text = "公司地址"
                    et_content.hint = "请输入公司地址"
                    et_content.filters = arrayOf<InputFilter>(InputFilter.LengthFilter(30))
                    changeKey = "3"
                }
            }
        }
    }

    override fun initData() {
        ll_back.setOnClickListener(this)
        tv_sure.setOnClickListener(this)
    }

    override fun onClick(v: View) {
        when(v.id){
            R.id.ll_back ->{
                finish()
            }
            R.id.tv_sure ->{
                // Empty input is blocked only for the three known types; any other type falls
                // through to submitChange.
                if (et_content.text.toString().isEmpty()) {
                    when (modifyType) {
                        "company" -> {
                            Toast.makeText(this, "请输入公司名称", Toast.LENGTH_SHORT).show()
                            return
                        }
                        "name" -> {
                            Toast.makeText(this, "请输入昵称", Toast.LENGTH_SHORT).show()
                            return
                        }
                        "address" -> {
                            Toast.makeText(this, "请输入公司地址", Toast.LENGTH_SHORT).show()
                            return
                        }
                    }
                }
                submitChange()
            }
        }
    }

    private fun submitChange() {
        if (NetworkChecker.isNetworkUnavailable(this)){
            return
        }

        showLoadingDialog()

        OkHttpUtils
                .post()
                .url("http://203.0.113.10:8091/sysUser/changeUserInfo")
                .addParams("key", changeKey)
                .addParams("value", et_content.text.toString())
                .addParams("phone", "${presenter!!["PHONE", ""]}")
                .build()
                .execute(object : StringCallback() {

                    override fun onResponse(response: String, id: Int) {
                        dismissLoadingDialog()

                        // On success data is dereferenced with !!, so a 200 reply without data
                        // throws here.
                        val loginBean = GsonHelper.instance.gson.fromJson<LoginBean>(response, LoginBean::class.java)
                        if (loginBean.status == 200) {
                            val intent = Intent()
                            // Each case saves the reply's value under its own preference key, so
                            // the stored field reflects what the server returned rather than the
                            // raw input.
                            when (modifyType) {
                                "company" -> {
                                    presenter!!.put("COMPANY_NAME", loginBean.data!!.cpName)
                                    intent.putExtra("modify", "company")
                                }
                                "name" -> {
                                    presenter!!.put("NICK_NAME", loginBean.data!!.nickname)
                                    intent.putExtra("modify", "name")
                                }
                                "address" -> {
                                    presenter!!.put("COMPANY_ADDRESS", loginBean.data!!.cpAddress)
                                    intent.putExtra("modify", "address")
                                }
                            }
                            // Result code 400 plus the "modify" extra tells the caller which field
                            // to refresh.
                            setResult(400, intent)
                            finish()
                        }
                    }

                    // A failed request only closes the loading dialog; nothing is shown to the
                    // user.
                    override fun onError(call: Call, e: Exception, id: Int) {
                        e.toString()
                        dismissLoadingDialog()
                    }
                })

    }

}
