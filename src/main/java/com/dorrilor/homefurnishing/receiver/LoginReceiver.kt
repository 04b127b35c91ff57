/*
 * On any broadcast, whatever its action, it reads the stored user ID and, if there is one,
 * requests a chat token for that user and connects the RongCloud IM client. Control runs from
 * onReceive to connectRongCloud, then to an OkHttp POST whose JSON reply is parsed into
 * RongCloudRegisterBean. A 200 status with a non-empty token stores the token under TOKEN and
 * calls RongIM.connect. After a successful connect, it installs a user info provider that answers
 * only for the connected ID, using the stored NICK_NAME and HEAD_IMG. The prefs field is set in
 * onReceive and read later by the callbacks.
 */
package com.dorrilor.homefurnishing.receiver

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.net.Uri

import com.dorrilor.homefurnishing.bean.RongCloudRegisterBean
import com.zhy.http.okhttp.OkHttpUtils
import com.zhy.http.okhttp.callback.StringCallback

import io.rong.imkit.RongIM
import io.rong.imlib.RongIMClient
import io.rong.imlib.model.UserInfo

import unnamed.GsonHelper
import unnamed.NetworkChecker
import unnamed.PreferenceStore
import okhttp3.Call

class LoginReceiver : BroadcastReceiver() {
    /**
     * Assigned on each onReceive and read by the response callbacks, so connectRongCloud needs an
     * earlier onReceive on this instance.
     */
    private lateinit var prefs: PreferenceStore

    override fun onReceive(context: Context?, intent: Intent?) {
        this.prefs = PreferenceStore(context!!)
        val userId = prefs["USER_ID", ""].toString()
        // An empty stored ID, which is also the default, means there is no user, so no request is
        // sent.
        if (userId.isNotEmpty()) {
            connectRongCloud(context, userId)
        }
    }

    /**
     * 融云登录（注册）
     */
    fun connectRongCloud(context: Context, userId: String) {
        // Returns before any request when the network is reported unavailable.
        if (NetworkChecker.isNetworkUnavailable(context)) return
        OkHttpUtils.post()
                .url("http://203.0.113.30:8091/sysInformation/regInfoUser/$userId")//获取融云user
                .build()
                .execute(object : StringCallback() {
                    override fun onError(call: Call?, e: Exception?, id: Int) {
                        e.toString()
                    }

                    override fun onResponse(response: String?, id: Int) {
                        val bean = GsonHelper.instance.gson.fromJson(response, RongCloudRegisterBean::class.java)
                        // Only status 200 goes on; any other status is dropped without action.
                        if (bean.status == 200) {
                            if (bean.data!!.token.isNotEmpty()) {//获取融云token
                                prefs.put("TOKEN", bean.data!!.token)
                                //连接融云服务器
                                RongIM.connect(bean.data!!.token, object : RongIMClient.ConnectCallbackEx() {
                                    override fun onSuccess(rongId: String?) {
                                        //融云userInfo
                                        RongIM.setUserInfoProvider(object : RongIM.UserInfoProvider {
                                            override fun getUserInfo(userId: String?): io.rong.imlib.model.UserInfo? //该接口需要开发者重载，由开发者根据用户 ID 提供用户信息。
                                            {
                                                // Answers only for the ID that just connected; every
                                                // other ID gets null.
                                                if (userId != rongId) return null
                                                // Nickname and avatar are read from prefs on each
                                                // lookup, not at connect time.
                                                val name = prefs.get("NICK_NAME", "").toString()
                                                val image = Uri.parse(prefs.get("HEAD_IMG", "").toString())
                                                return io.rong.imlib.model.UserInfo(rongId, name, image)//将用户信息提供给融云 SDK。
                                            }
                                        }, true)
                                    }

                                    /**
                                     * Token 错误
                                     */
                                    override fun onTokenIncorrect() {

                                    }

                                    override fun OnDatabaseOpened(code: RongIMClient.DatabaseOpenStatus?) {

                                    }

                                    /**
                                     * 连接融云失败
                                     * @param errorCode 错误码
                                     */
                                    override fun onError(errorCode: RongIMClient.ErrorCode?) {

                                    }
                                })
                            }
                        }
                    }
                })
    }
}
