/*
 * Collects a reason and submits a request to remove a partner. The submit button shows as selected
 * while the reason field has text. A tap posts the reason, the user id read from presenter and the
 * "partnerId" intent extra in one request. A status of 200 closes the screen and shows a success
 * message. Any other status, or a network error, shows a failure message and leaves the screen
 * open.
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
import kotlinx.android.synthetic.main.aty_partner_del.*
import okhttp3.Call
import unnamed.GsonHelper
import unnamed.MessageDialog
import unnamed.NetworkChecker

class PartnerDelAty : BaseAty() {
    private val layoutId = R.layout.aty_partner_del
    /**
     * Read once in initView and sent as the request's "id" parameter.
     */
    private lateinit var userId: String
    override fun initView() {
        userId = presenter!!.get("USER_ID","").toString()
        ImmersionBar.with(this)
            .reset()
            .fitsSystemWindows(true)
            .statusBarColor(R.color.white)
            .statusBarDarkFont(true)
            .navigationBarColor(R.color.black33)
            .init()
        edit_del_reason.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(
                charSequence: CharSequence?,
                i: Int,
                i1: Int,
                i2: Int
            ) {
            }

            override fun onTextChanged(
                charSequence: CharSequence?,
                i: Int,
                i1: Int,
                i2: Int
            ) {
            }

            override fun afterTextChanged(editable: Editable) {
                // Selection only changes how the button looks; onClick submits whether or not the
                // field is empty.
                tv_submit.setSelected(editable.toString().isNotEmpty())
            }
        })
    }

    override fun getLayoutId(): Int {
        return layoutId
    }

    override fun onClick(view: View?) {
        when (view?.getId()) {
            R.id.ll_back -> finish()
            R.id.tv_submit -> {
                // Requires a "partnerId" extra holding a number, which is parsed to Long and sent
                // as "user".
                submitDelete("${edit_del_reason.getText()}",intent.getStringExtra("partnerId")!!.toLong())
            }
            else -> {}
        }
    }

    override fun initData() {
        ll_back.setOnClickListener(this)
        tv_submit.setOnClickListener(this)
    }

    private fun submitDelete(value: String, partnerId: Long) {
        // Offline, the tap does nothing and no dialog appears.
        if(NetworkChecker.isNetworkUnavailable(this)){
            return
        }
        showLoadingDialog()
        val builder=OkHttpUtils.post().url("http://203.0.113.1:8091/sysHhrPt/delOneHhr")
        builder.addParams("id", this@PartnerDelAty.userId)
            .addParams("value",value)
            .addParams("user","$partnerId")
            .build()
            .execute(object : StringCallback() {
                override fun onError(call: Call?, e: Exception?, id: Int) {
                    dismissLoadingDialog()
                    e.toString()
                    // A network error gets its own failure message, separate from the one for a
                    // rejected response.
                    val mDialog: MessageDialog = MessageDialog(this@PartnerDelAty)
                    mDialog.showMessage("删除失败", R.mipmap.iv_exclamatory_mark)
                    mDialog.cancel()
                }

                override fun onResponse(response: String?, id: Int) {
                    dismissLoadingDialog()
                    val baseMessage=GsonHelper.instance.gson.fromJson(response, BaseBean::class.java)
                    // Only the top-level status is checked: 200 counts as success and any other
                    // value as failure.
                    if(baseMessage.status == 200) {
                        finish()
                        val mDialog = MessageDialog(this@PartnerDelAty)
                        mDialog.showMessage("申请成功", R.mipmap.iv_success)
                        mDialog.cancel()
                    }else{
                        val mDialog: MessageDialog = MessageDialog(this@PartnerDelAty)
                        mDialog.showMessage("申请失败", R.mipmap.iv_exclamatory_mark)
                        mDialog.cancel()
                    }
                }
            })
    }
}
