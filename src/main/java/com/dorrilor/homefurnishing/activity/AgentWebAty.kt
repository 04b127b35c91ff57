/*
 * Shows a web page in an AgentWeb view, taking its address from the "url" intent extra. initView
 * clears the disk cache and builds the AgentWeb into the ll container with a progress indicator,
 * an error page and a settings object that turns off caching. It then loads the page and turns on
 * JavaScript and wide-viewport layout. The lifecycle callbacks forward pause, resume and destroy
 * to AgentWeb. The back key goes to AgentWeb first, so web history is handled before the
 * activity's own handling.
 */
package com.dorrilor.homefurnishing.activity

import android.graphics.Color
import android.view.KeyEvent
import android.view.View
import android.webkit.WebSettings
import android.webkit.WebView
import android.widget.LinearLayout
import com.just.agentweb.AbsAgentWebSettings
import com.just.agentweb.AgentWeb
import com.just.agentweb.AgentWebConfig
import com.just.agentweb.DefaultWebClient
import com.just.agentweb.IAgentWebSettings
import com.dorrilor.homefurnishing.R
import com.dorrilor.homefurnishing.base.BaseAty
import kotlinx.android.synthetic.main.aty_agentweb.*

class AgentWebAty: BaseAty()  {
    private var url = ""
    private val layoutId: Int = R.layout.aty_agentweb

    // Set in initView; onDestroy, onPause, onResume and onKeyDown all use it, so they depend on
    // initView having run first.
    private lateinit var agentWeb: AgentWeb

    override fun initView() {
        if (intent != null) {
            url = intent.getStringExtra("url")
        }
        AgentWebConfig.clearDiskCache(this)
        AgentWeb.with(this)
            .setAgentWebParent(ll, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT))
            .useDefaultIndicator(Color.parseColor("#FD8238"), 2)
            .setSecurityType(AgentWeb.SecurityType.STRICT_CHECK)
            .setMainFrameErrorView(R.layout.agentweb_error_page, -1)
            .setOpenOtherPageWays(DefaultWebClient.OpenOtherPageWays.DISALLOW)
            .interceptUnkownUrl()
            .setAgentWebWebSettings(CacheModeWebSettings())
            .createAgentWeb()
            .ready()
            .go(url)
            .also {
                agentWeb = it
            }
        agentWeb.getAgentWebSettings().getWebSettings().setJavaScriptEnabled(true)//设置默认可以加载javascript
        agentWeb.getAgentWebSettings().getWebSettings().setUseWideViewPort(true)//设置该选项为true的时候，可以使网页看起来像在手机上显示正常尺寸那样
        agentWeb.getAgentWebSettings().getWebSettings().setLoadWithOverviewMode(true) //将页面设置为填充内容的大小，即自适应屏幕

    }

    override fun getLayoutId(): Int {
        return layoutId
    }

    override fun onClick(v: View) {
    }

    override fun initData() {

    }

    override fun onDestroy() {
        agentWeb.webLifeCycle.onDestroy();
        super.onDestroy()
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        // When AgentWeb consumes the key, the activity does not see it; otherwise the default
        // handling applies.
        if (agentWeb.handleKeyEvent(keyCode, event)) {
            return true
        }
        return super.onKeyDown(keyCode, event)
    }

    override fun onPause() {
        agentWeb.getWebLifeCycle().onPause();
        super.onPause();
    }

    override fun onResume() {
        agentWeb.getWebLifeCycle().onResume();
        super.onResume()

    }



    // 网页设置：不使用缓存
    class CacheModeWebSettings : AbsAgentWebSettings() {

        override fun bindAgentWebSupport(agentWeb: AgentWeb?) {

        }
        override fun toSetting(webView: WebView?): IAgentWebSettings<*> {
            var iAgentWebSettings: IAgentWebSettings<*> = super.toSetting(webView)
            var webSettings = iAgentWebSettings.getWebSettings()
            // LOAD_NO_CACHE makes every load go to the network, which pairs with the disk cache
            // clear in initView.
            webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
            return iAgentWebSettings
        }
    }
}
