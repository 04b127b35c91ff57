/*
 * Shows the account-cancellation terms in a JavaScript-enabled WebView and lets the user go on
 * only after ticking the agreement checkbox. The checkbox listener enables tv_next and swaps its
 * background. Tapping tv_next opens LogoutVerifyAty and finishes this screen, so going back from
 * the next step does not return here.
 */
package com.dorrilor.homefurnishing.activity

import android.view.View
import android.widget.CompoundButton

import com.gyf.immersionbar.ImmersionBar
import com.dorrilor.homefurnishing.R
import com.dorrilor.homefurnishing.base.BaseAty

import kotlinx.android.synthetic.main.aty_logout_proto.*

import unnamed.ActivityNavigator

class LogoutProtoAty : BaseAty() {
    override fun getLayoutId(): Int {
        return R.layout.aty_logout_proto
    }

    override fun initView() {
        ImmersionBar.with(this).reset().fitsSystemWindows(true).statusBarColor(R.color.white).statusBarDarkFont(true)
                .navigationBarColor(R.color.black33).init()
        val settings = webView.settings
        settings.javaScriptEnabled = true
        // The page loads only when an intent is present, but no extras are read from it.
        if (intent != null)
        {
            webView.loadUrl("http://h5.example/zhuxiao/zhuxiao.html")
        }
    }

    override fun initData() {
        ll_back.setOnClickListener(this)
        tv_next.setOnClickListener(this)
        tv_userAgreement.setOnClickListener(this)
        cb_selected.setOnCheckedChangeListener(object : CompoundButton.OnCheckedChangeListener {
            override fun onCheckedChanged(p0: CompoundButton?, selected: Boolean) {
                // The enabled state follows the checkbox directly; before the first toggle, it
                // comes from the layout.
                tv_next.isEnabled = selected
                if (selected)
                {
                    tv_next.background = resources.getDrawable(R.drawable.shape_orange_bac25)
                }else{
                    tv_next.background = resources.getDrawable(R.drawable.shape_gray_bac25)
                }
            }
        })
    }

    override fun onClick(view: View?) {
        when(view?.id)
        {
            R.id.ll_back -> finish()
            R.id.tv_next -> {
                ActivityNavigator.startActivity(this, LogoutVerifyAty::class.java)
                finish()
            }
            R.id.tv_userAgreement -> ActivityNavigator.startActivity(this, AgreementAty::class.java, "type" to "logoutPolicy")
        }
    }
}
