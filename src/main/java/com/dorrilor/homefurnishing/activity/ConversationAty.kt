/*
 * Hosts an IM ConversationFragment under a white status bar, taking the screen title from the
 * "title" query parameter of the launching intent's data URI; the back row finishes the activity.
 */
package com.dorrilor.homefurnishing.activity

import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import com.gyf.immersionbar.ImmersionBar
import com.dorrilor.homefurnishing.R
import com.dorrilor.homefurnishing.base.BaseAty
import io.rong.imkit.fragment.ConversationFragment
import kotlinx.android.synthetic.main.aty_conversation.*
import unnamed.ActivityMarker

@ActivityMarker
class ConversationAty : BaseAty(){
    private var title = ""
    override fun getLayoutId(): Int {
        return R.layout.aty_conversation
    }

    override fun onClick(v: View) {
        when(v.id){
            R.id.ll_back->{
                finish()
            }
        }
    }

    override fun initView() {
        val immersionBar = ImmersionBar.with(this).reset()
        immersionBar.fitsSystemWindows(true).
        statusBarColor(R.color.white).
        statusBarDarkFont(true).
        navigationBarColor(R.color.black33).
        init()
        if (intent != null) {
            // Both the data URI and the parameter are asserted non-null, so starting this screen
            // without a URI that carries title throws here.
            title = intent.data!!.getQueryParameter("title")!!
        }
        // An empty title keeps whatever text tv_title already has from the layout.
        if (title.length > 0){
            tv_title.text = title
        }
        val transaction = supportFragmentManager.beginTransaction()
        transaction.replace(R.id.container, ConversationFragment())
        transaction.commit()
    }

    override fun initData() {
        ll_back.setOnClickListener(this)
    }

}
