/*
 * Offers entries for factory and dealer certification and opens the matching screen, but refuses
 * the entry that conflicts with the stored account type. initView reads that type once into
 * accountType, and onClick checks it whenever either entry is tapped.
 */
package com.dorrilor.homefurnishing.activity

import android.view.View
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.Toast
import com.dorrilor.homefurnishing.R
import com.dorrilor.homefurnishing.base.BaseAty
import unnamed.ActivityMarker
import unnamed.ActivityNavigator

@ActivityMarker
class IdentityAuthenticationAty : BaseAty() {
    override fun getLayoutId(): Int {
        return R.layout.aty_identityauthentication
    }

    override fun initView() {
        // The stored value is cast with as Int, so a value under TYPE that is not an Int throws
        // here.
        accountType = presenter!!.get("TYPE", 0) as Int
    }

    override fun onClick(v: View) {
        when (v.id) {
            R.id.ll_back -> finish()
            // Type 1 blocks factory certification and type 2 blocks dealer certification, each
            // with a toast. A value of 0, which is the default, or any other value lets both
            // entries open.
            R.id.rl_factory -> if (accountType == 1) {
                val toast = Toast.makeText(this, "您的账户类型为经销商，请进行经销商认证", Toast.LENGTH_SHORT)
                toast.show()
            } else {
                ActivityNavigator.startActivity(this, FactoryCertificationAty::class.java)
            }

            R.id.rl_dealer -> if (accountType == 2) {
                val toast = Toast.makeText(this, "您的账户类型为厂家，请进行厂家认证", Toast.LENGTH_SHORT)
                toast.show()
            } else {
                ActivityNavigator.startActivity(this, DealerCertificationAty::class.java)
            }
        }
    }

    override fun initData() {
        findViewById<LinearLayout>(R.id.ll_back).setOnClickListener(this)
        findViewById<RelativeLayout>(R.id.rl_factory).setOnClickListener(this)
        findViewById<RelativeLayout>(R.id.rl_dealer).setOnClickListener(this)
    }

    private var accountType = 0
}
