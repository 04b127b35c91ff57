/*
 * Shows one of three agreement pages in a WebView, picked by the "type" string extra on the
 * launching intent. initView styles the status and navigation bars, enables JavaScript and loads
 * the chosen page. initData wires the back row, and onClick finishes the activity when that row is
 * tapped.
 */
package com.dorrilor.homefurnishing.activity

import android.view.View
import android.webkit.WebSettings
import android.webkit.WebView
import android.widget.LinearLayout
import com.gyf.immersionbar.ImmersionBar
import com.dorrilor.homefurnishing.R
import com.dorrilor.homefurnishing.base.BaseAty
import unnamed.ViewIds.ll_back
import unnamed.ViewIds.webView

class AgreementAty : BaseAty() {
    override fun initView() {
        ImmersionBar.with(this).reset().fitsSystemWindows(true).statusBarColor(R.color.white).statusBarDarkFont(true).navigationBarColor(R.color.black33).init()
        val webSettings: WebSettings = findViewById<WebView>(webView).settings
        // JavaScript is switched on before any page is loaded, so scripts in whichever page
        // follows can run.
        webSettings.javaScriptEnabled = true
        // A missing or unmatched "type" loads nothing and leaves the WebView blank. The first two
        // types load bundled asset pages, and the third loads a remote page.
        if (intent!=null){
            if (intent.getStringExtra("type") == "userAgreement"){
                findViewById<WebView>(webView).loadUrl("file:///android_asset/user_agreement.html")
            }else if (intent.getStringExtra("type") == "privacyPolicy"){
                findViewById<WebView>(webView).loadUrl("file:///android_asset/privacy_policy.html")
            }else if (intent.getStringExtra("type") == "logoutPolicy"){
                findViewById<WebView>(webView).loadUrl("http://account.example/zhuxiao/zhuxiao.html")
            }
        }
    }

    private val layoutId: Int = R.layout.aty_agreement
    override fun getLayoutId(): Int {
        return layoutId
    }

    override fun onClick(v: View) {
        if (v.id==R.id.ll_back){
            finish()
        }
    }

    override fun initData() {
        findViewById<LinearLayout>(ll_back).setOnClickListener(this)
    }
}
