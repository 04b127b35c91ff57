/*
 * Shows an about screen. initView styles the status and navigation bars and loads the logo with
 * rounded corners. initData wires the three clickable rows to this activity. onClick then either
 * closes the screen or opens AgreementAty with a "type" extra that names which document to show.
 */
package com.dorrilor.homefurnishing.activity

import android.os.Bundle
import android.view.View
import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.bitmap.RoundedCorners
import com.bumptech.glide.request.RequestOptions
import com.gyf.immersionbar.ImmersionBar
import com.dorrilor.homefurnishing.R
import com.dorrilor.homefurnishing.base.BaseAty
import kotlinx.android.synthetic.main.aty_about.*
import unnamed.ActivityNavigator
import unnamed.DensityUtils

class AboutAty: BaseAty() {
            private val layoutId: Int = R.layout.aty_about
    override fun initView() {
        ImmersionBar.with(this)
            .reset()
            .fitsSystemWindows(true)
            .statusBarColor(R.color.white)
            .statusBarDarkFont(true)
            .navigationBarColor(R.color.black33)
            .init()


        // The corner radius is converted from 12 dp to pixels for this screen's density, so the
        // rounding keeps the same visual size across devices.
        Glide.with(this).load(R.mipmap.iv_logo).apply(
            RequestOptions.bitmapTransform(RoundedCorners(DensityUtils.dpToPx(this, 12)))
        ).into(iv_logo)
    }

    override fun getLayoutId(): Int {
        return layoutId
    }

    override fun onClick(v: View) {
                when(v.id){
            R.id.ll_back->finish()
            // Both agreement rows open the same activity; only the "type" value passed with it
            // differs between the two rows.
            R.id.ll_privacyPolicy->{
                ActivityNavigator.startActivity(this,AgreementAty::class.java,"type" to "privacyPolicy")
            }
            R.id.ll_userAgreement->{
                ActivityNavigator.startActivity(this,AgreementAty::class.java,"type" to "userAgreement")
            }
        }

    }

    override fun onRestoreInstanceState(savedInstanceState: Bundle?) {
        super.onRestoreInstanceState(savedInstanceState)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
    }

    override fun initData() {
        ll_back.setOnClickListener(this)
        ll_userAgreement.setOnClickListener(this)
        ll_privacyPolicy.setOnClickListener(this)

    }


}
