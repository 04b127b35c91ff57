/*
 * Sets up process-wide services when the application starts: it saves the application context,
 * creates a PreferenceStore, runs two initializers, installs a shared OkHttp client, registers
 * with WeChat, and starts RongIM with push. The companion fields appContext and wxApi stay null
 * until onCreate runs, and after that they give other code static access to both. A connection
 * status listener reacts to RongIM state changes for the life of the process.
 */
package com.dorrilor.homefurnishing

import android.app.Application
import android.content.Context
import android.content.pm.ApplicationInfo
import android.os.Handler

import com.tencent.mm.opensdk.openapi.IWXAPI
import com.tencent.mm.opensdk.openapi.WXAPIFactory
import com.zhy.http.okhttp.OkHttpUtils

import io.rong.imkit.RongIM
import io.rong.imlib.RongIMClient
import io.rong.push.RongPushClient
import io.rong.push.pushconfig.PushConfig

import unnamed.AppInitializer
import unnamed.AppExit
import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor
import unnamed.MessageDialog
import unnamed.PreferenceStore
import unnamed.SdkInitializer

class MyApplication : Application() {

    /**
     * Created in onCreate and cleared when the account is kicked offline by another client.
     */
    var sharedPrefs: PreferenceStore? = null
    companion object{
        var appContext: Context? = null
        var wxApi: IWXAPI? = null
    }
    override fun onCreate() {
        super.onCreate()
        appContext = this.applicationContext
        sharedPrefs = PreferenceStore(this)
        SdkInitializer.getInstance().init()
        AppInitializer.init(this)

        //归一构建网络请求配置，并替换现有网路访问架构
        val loggingInterceptor = HttpLoggingInterceptor();
        // BODY level logs the full request and response bodies of every call made through
        // OkHttpUtils, so only a debuggable build logs them.
        val debuggable = applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE != 0
        loggingInterceptor.setLevel(if (debuggable) HttpLoggingInterceptor.Level.BODY else HttpLoggingInterceptor.Level.NONE)
        // OkHttpUtils.initClient makes this client, with its logging interceptor, the one that
        // OkHttpUtils requests go through.
        val builder = OkHttpClient.Builder()
        builder.addInterceptor(loggingInterceptor)
        OkHttpUtils.initClient(builder.build())

        //初始 APP 支持到微信开发平台
        wxApi = WXAPIFactory.createWXAPI(this, "YOUR_WECHAT_APP_ID", true)
        wxApi!!.registerApp("YOUR_WECHAT_APP_ID")

        RongPushClient.setPushConfig(PushConfig.Builder().build());
        RongIM.init(appContext, "YOUR_RONGCLOUD_APP_KEY")
        // On each CONNECTED the message listener is registered again. When kicked offline, prefs
        // are cleared and IM logs out, then AppExit exit runs after 2500 ms.
        RongIM.setConnectionStatusListener { status ->
            when (status) {
                RongIMClient.ConnectionStatusListener.ConnectionStatus.CONNECTED -> //连接成功。
                {
                    // Each connect sets a new MessageReceiveListener in place of the previous one;
                    // its onReceived returns false for every message.
                    RongIM.setOnReceiveMessageListener(MessageReceiveListener())
                }
                RongIMClient.ConnectionStatusListener.ConnectionStatus.KICKED_OFFLINE_BY_OTHER_CLIENT -> {
                    val dialog = MessageDialog(this@MyApplication)
                    dialog.showMessage("用户账户在其他设备登录",R.mipmap.iv_exclamatory_mark)
                    dialog.cancel()
                    sharedPrefs!!.clear()
                    RongIM.getInstance().logout()
                    Handler().postDelayed(object : Runnable {
                        override fun run() {
                            AppExit.getInstance().exit(this@MyApplication)
                        }
                    }, 2500)
                }
                else -> {
                }
            }
        }
    }
}
