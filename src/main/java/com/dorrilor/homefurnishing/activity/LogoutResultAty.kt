/*
 * Final screen of account cancellation, where the user can either cancel the pending cancellation
 * or close and sign out. cancelLogout posts the stored USER_ID to the server and finishes on
 * status 200. close clears every presenter value, logs out of RongIM, and returns to MainActivity
 * with a logout flag.
 */
package com.dorrilor.homefurnishing.activity

import android.content.Intent
import android.view.View
import android.widget.Toast

import com.gyf.immersionbar.ImmersionBar
import com.dorrilor.homefurnishing.MainActivity
import com.dorrilor.homefurnishing.R
import com.dorrilor.homefurnishing.base.BaseAty
import com.dorrilor.homefurnishing.bean.BaseBean
import com.zhy.http.okhttp.OkHttpUtils
import com.zhy.http.okhttp.callback.StringCallback

import io.rong.imkit.RongIM

import kotlinx.android.synthetic.main.aty_logout_result.*

import okhttp3.Call
import unnamed.ActivityNavigator
import unnamed.GsonHelper
import unnamed.NetworkChecker

class LogoutResultAty : BaseAty() {

    override fun getLayoutId(): Int {
        return R.layout.aty_logout_result
    }

    override fun initView() {
        ImmersionBar.with(this).reset().fitsSystemWindows(true).statusBarColor(R.color.white).statusBarDarkFont(true)
                .navigationBarColor(R.color.black33).init()
    }

    override fun initData() {
        ll_back.setOnClickListener(this)
        remote_logout.setOnClickListener(this)
        close.setOnClickListener(this)
    }

    override fun onClick(view: View?) {
        when(view?.id)
        {
            R.id.ll_back -> finish()
            R.id.remote_logout -> cancelLogout()
            R.id.close -> {
                // Clearing presenter removes LOGIN_STATUS and the other keys LoginAty wrote, so
                // the user is no longer marked as logged in.
                presenter!!.clear()
                RongIM.getInstance().logout()
                val intent = ActivityNavigator.createIntent(this, MainActivity::class.java, "logout" to true)
                // Together with CLEAR_TOP, this finishes the activities above an existing
                // MainActivity and reuses that instance, which receives the logout extra through
                // onNewIntent.
                intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                startActivity(intent)
            }
        }
    }

    /**
     * 取消注销
     */
    fun cancelLogout()
    {
        if (NetworkChecker.isNetworkUnavailable(this)) return
        // Falls back to an empty string when no USER_ID is stored, and that value is still posted.
        val id = presenter!!.get("USER_ID", "").toString()
        showLoadingDialog()
        val builder = OkHttpUtils.post().url("http://203.0.113.10:8091/sysUser/zhuxiaoFalse")
        builder.addParams("id", id).build().execute(object : StringCallback() {
            override fun onResponse(response: String?, id: Int) {
                dismissLoadingDialog()
                val bean = GsonHelper.instance.gson.fromJson(response, BaseBean::class.java)
                if (bean.status == 200)
                {
                    Toast.makeText(this@LogoutResultAty, "解除注销成功！", Toast.LENGTH_SHORT).show()
                    finish()
                }else{
                    Toast.makeText(this@LogoutResultAty, bean.message, Toast.LENGTH_SHORT).show()
                }
            }

            // A network failure only closes the loading dialog; the screen stays open and no
            // message is shown.
            override fun onError(call: Call?, e: Exception?, id: Int) {
                e.toString()
                dismissLoadingDialog()
            }
        })
    }
}
