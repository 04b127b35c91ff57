/*
 * Lets the user give a partner a new remark name, or go on to ask for the partner's removal.
 * initView reads the signed-in user's id and the partner id passed by the detail screen. It also
 * gives the finish button its selected look while the remark field has text. Tapping finish sends
 * the field's text through updatePartnerRemark, and the delete option hands the same partner id to
 * PartnerDelAty.
 */
package com.dorrilor.homefurnishing.activity

import android.text.Editable
import android.text.TextWatcher
import android.view.View
import com.gyf.immersionbar.ImmersionBar
import com.dorrilor.homefurnishing.R
import com.dorrilor.homefurnishing.base.BaseAty
import com.dorrilor.homefurnishing.bean.BaseBean
import com.zhy.http.okhttp.OkHttpUtils
import com.zhy.http.okhttp.callback.StringCallback
import kotlinx.android.synthetic.main.aty_partner_set.*
import okhttp3.Call
import unnamed.ActivityNavigator
import unnamed.GsonHelper
import unnamed.MessageDialog
import unnamed.NetworkChecker

class PartnerSetAty : BaseAty() {
    override fun getLayoutId(): Int = R.layout.aty_partner_set
    private lateinit var partnerId: String
    private lateinit var userId: String

    /**
     * Sends the signed-in user as id and the partner as user; in the detail screen's request, user
     * is the signed-in id instead. A 200 status shows a success message and closes the screen. Any
     * other status, or a network error, shows a failure message and keeps the screen open for
     * another try.
     */
    fun updatePartnerRemark(name: String, user: String) {
        // With no network it returns silently, without a dialog or a message.
        if (NetworkChecker.isNetworkUnavailable(this)) return

        showLoadingDialog()
        OkHttpUtils.get()
                .url("http://203.0.113.10:8091/sysHhrPt/changeName")
                .addParams("id", userId)
                .addParams("name", name)
                .addParams("user", user)
                .build()
                .execute(object : StringCallback() {
                    override fun onResponse(response: String, id: Int) {
                        dismissLoadingDialog()

                        val bean = GsonHelper.instance.gson.fromJson(response, BaseBean::class.java)
                        if (bean.status == 200) {
                            with(MessageDialog(this@PartnerSetAty)) { showMessage("更新成功", R.mipmap.iv_success); cancel() }
                            finish()
                        } else {
                            with(MessageDialog(this@PartnerSetAty)) { showMessage("更新失败", R.mipmap.iv_exclamatory_mark); cancel() }
                        }
                    }

                    override fun onError(call: Call, e: Exception, id: Int) {
                        dismissLoadingDialog()
                        e.toString()
                        with(MessageDialog(this@PartnerSetAty)) { showMessage("更新失败", R.mipmap.iv_exclamatory_mark); cancel() }
                    }
                })
    }

    override fun initView() {
        userId = "${presenter!!.get("USER_ID", "")}"
        // This is the key under which PartnerDetailAty passes the partner's user value.
        partnerId = intent.getStringExtra("partnerId")
        ImmersionBar.with(this)
                .reset()
                .fitsSystemWindows(true)
                .statusBarColor(R.color.white)
                .statusBarDarkFont(true)
                .navigationBarColor(R.color.black33)
                .init()
        edit_partner_remark.addTextChangedListener(object : TextWatcher {

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            }

            override fun afterTextChanged(s: Editable) {
                // Any non-empty text, including text made only of spaces, marks the button as
                // selected.
                tv_finish.isSelected = s.toString().length > 0
            }
        });

    }

    override fun initData() {
        ll_back.setOnClickListener(this)
        apply_delete.setOnClickListener(this)
        tv_finish.setOnClickListener(this)
    }

    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.ll_back -> finish()
            R.id.apply_delete -> {
                ActivityNavigator.startActivity(this@PartnerSetAty, PartnerDelAty::class.java, "partnerId" to partnerId)
            }
            R.id.tv_finish -> {
                // The text is sent as typed, without trimming.
                var content = edit_partner_remark.text.toString()
                updatePartnerRemark(content, partnerId)
            }
        }
    }
}
