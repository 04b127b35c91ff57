/*
 * Hosts the main screen's five bottom tabs, each backed by a fragment placed in the R.id.content
 * container. Clicks on the tab layouts go to onClick, which checks the login state for tabs 1–3
 * and then calls selectTab to update the bar's look and showTab to swap fragments in one
 * transaction. Fragments are created the first time their tab is shown, kept in fields, and after
 * that only hidden or shown. A stored "MineNotLogin" mark records that tab 4 was opened while
 * logged out; it is passed to the login screen after a logout intent, and a matching login result
 * brings the user back to tab 4.
 */
package com.dorrilor.homefurnishing

import android.content.Intent
import android.view.KeyEvent
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import com.gyf.immersionbar.ImmersionBar
import com.dorrilor.homefurnishing.activity.LoginAty
import com.dorrilor.homefurnishing.base.BaseAty

import unnamed.ActivityNavigator
import unnamed.BuyingLeadsFragment
import unnamed.AppExit
import androidx.fragment.app.FragmentTransaction
import unnamed.HomeFragment
import unnamed.LoginDialog
import unnamed.LoginFragment
import unnamed.ManufacturerFragment
import unnamed.MineFragment
import androidx.core.app.NotificationManagerCompat
import unnamed.PreferenceStore
import unnamed.ShoppingCartFragment
import unnamed.ViewIds

class MainActivity : BaseAty() {
    /**
     * Each tab fragment field stays null until showTab first shows that tab, and the same instance
     * is reused after that, so the hide and show steps rely on these fields rather than looking
     * fragments up in the fragment manager.
     */
    var homeFragment: unnamed.HomeFragment? = null
    var secondFragment: unnamed.ManufacturerFragment? = null
    var thirdFragment: unnamed.BuyingLeadsFragment? = null
    var fourthFragment: unnamed.ShoppingCartFragment? = null
    /**
     * loginFragment and mineFragment both belong to tab 4, and LOGIN_STATUS at the time showTab(4)
     * runs decides which one is shown; once created, both are kept, so a hidden login fragment can
     * remain after the user logs in.
     */
    var loginFragment: unnamed.LoginFragment? = null
    var mineFragment: unnamed.MineFragment? = null


    /**
     * Hides every fragment created so far in the caller's transaction without committing it, so
     * that showTab can then add or show exactly one fragment in the same transaction and only the
     * chosen tab ends up visible.
     */
    fun hideAllFragments(transaction: FragmentTransaction) {
        homeFragment?.let { transaction.hide(it) }
        secondFragment?.let { transaction.hide(it) }
        thirdFragment?.let { transaction.hide(it) }
        fourthFragment?.let { transaction.hide(it) }
        loginFragment?.let { transaction.hide(it) }
        mineFragment?.let { transaction.hide(it) }
    }

    override fun getLayoutId(): Int = R.layout.activity_main

    override fun initView() {
        // The stored token defaults to empty, and only a non-empty token is passed to
        // connectRongIM.
        val  token:String = presenter!!.get("TOKEN","").toString()
        if (!token.isEmpty()){
            connectRongIM(token)
        }
        // Startup opens the home tab: selectTab(0, 0) sets the bar, and showTab(0) adds
        // HomeFragment and clears any MineNotLogin mark.
        selectTab(0,0)
        showTab(0)
        // 移除所有显示的通知栏
        val notificationHelper = NotificationManagerCompat.from(this@MainActivity)
        notificationHelper.cancelAll()

    }

    override fun initData() {
        // Routes clicks on the five tab layouts to this activity's onClick.
        findViewById<LinearLayout>(ViewIds.ll_one).setOnClickListener(this)
        findViewById<LinearLayout>(ViewIds.ll_two).setOnClickListener(this)
        findViewById<LinearLayout>(ViewIds.ll_three).setOnClickListener(this)
        findViewById<LinearLayout>(ViewIds.ll_four).setOnClickListener(this)
        findViewById<LinearLayout>(ViewIds.ll_five).setOnClickListener(this)
    }

    /**
     * Tabs 0 and 4 open without a check here, and tab 4 checks the login state itself inside
     * showTab. Tabs 1–3 read LOGIN_STATUS (default false) and open only when it is true; otherwise
     * a LoginDialog is shown and the current tab and fragment stay as they are.
     */
    override fun onClick(v: View) {
        when (v.id) {
            R.id.ll_one -> {
                selectTab(0, 0)
                showTab(0)
            }
            R.id.ll_two -> {
                val isLogin = presenter!!.get("LOGIN_STATUS", false) as Boolean
                if (isLogin) {
                    selectTab(1, 1)
                    showTab(1)
                } else {
                    LoginDialog(this).show()
                }

            }
            R.id.ll_three -> {
                val isLogin = presenter!!.get("LOGIN_STATUS", false) as Boolean
                if (isLogin) {
                    selectTab(2, 2)
                    showTab(2)
                } else {
                    LoginDialog(this).show()
                }

            }
            R.id.ll_four -> {
                val isLogin = presenter!!.get("LOGIN_STATUS", false) as Boolean
                if (isLogin) {
                    selectTab(3, 3)
                    showTab(3)
                } else {
                    LoginDialog(this).show()
                }
            }
            R.id.ll_five -> {
                selectTab(4, 4)
                showTab(4)
            }
        }
    }

    /**
     * Puts the bar back to its unselected look first, then marks only the tab given by index.
     * Index 0 swaps the home icons and hides the home label, and 1, 3 and 4 set isSelected on
     * their layout. Index 2 matches no branch, so after the reset no layout is marked.
     */
    fun selectTab(index: Int, state: Int) {
        findViewById<ImageView>(ViewIds.iv_home_no).visibility = View.VISIBLE
        findViewById<ImageView>(ViewIds.iv_home_yes).visibility = View.GONE
        findViewById<TextView>(ViewIds.tv_home).visibility = View.VISIBLE

        findViewById<LinearLayout>(ViewIds.ll_two).isSelected = false
        findViewById<LinearLayout>(ViewIds.ll_four).isSelected = false
        findViewById<LinearLayout>(ViewIds.ll_five).isSelected = false
        when (index) {
            0 -> {
                findViewById<ImageView>(ViewIds.iv_home_no).visibility = View.GONE
                findViewById<ImageView>(ViewIds.iv_home_yes).visibility = View.VISIBLE
                findViewById<TextView>(ViewIds.tv_home).visibility = View.GONE
            }
            1 -> findViewById<LinearLayout>(ViewIds.ll_two).isSelected = true
            3 -> findViewById<LinearLayout>(ViewIds.ll_four).isSelected = true
            4 -> findViewById<LinearLayout>(ViewIds.ll_five).isSelected = true
        }
    }

    fun showTab(i: Int) {
        // Each call uses one transaction: hide all fragments, add or show one, then commit at the
        // end.
        val transaction = supportFragmentManager.beginTransaction()
        hideAllFragments(transaction)
        when (i) {
            0 -> {
                // Opening home removes the MineNotLogin mark that tab 4 stores when the user is
                // logged out.
                if (presenter!!.get("MineNotLogin", "") .toString().length>0) {
                    presenter!!.remove("MineNotLogin")
                }
                // The bar is reset before each tab's settings are applied. Tabs 0, 1 and 4 use a
                // white status bar and tabs 2 and 3 use the background color, all with dark status
                // text and the same navigation bar color.
                ImmersionBar.with(this)
                        .reset()
                        .fitsSystemWindows(true)
                        .statusBarDarkFont(true)
                        .statusBarColor(R.color.white)
                        .navigationBarColor(R.color.black33)
                        .init()
                // The first visit adds HomeFragment to the content container and caches it; later
                // visits only show the cached instance, so its state is kept.
                if (homeFragment == null) {
                    HomeFragment.getInstance().also {
                        homeFragment = it
                        transaction.add(R.id.content, it)
                    }
                } else {
                    transaction.show(homeFragment!!)
                }
            }
            1 -> {
                ImmersionBar.with(this)
                        .reset()
                        .fitsSystemWindows(true)
                        .statusBarDarkFont(true)
                        .statusBarColor(R.color.white)
                        .navigationBarColor(R.color.black33)
                        .init()
                if (secondFragment == null) {
                    ManufacturerFragment.getInstance().also {
                        secondFragment = it
                        transaction.add(R.id.content, it)
                    }
                } else {
                    transaction.show(secondFragment!!)
                }
            }
            2 -> {
                ImmersionBar.with(this)
                        .reset()
                        .fitsSystemWindows(true)
                        .statusBarDarkFont(true)
                        .statusBarColor(R.color.background)
                        .navigationBarColor(R.color.black33)
                        .init()
                if (thirdFragment == null) {
                    BuyingLeadsFragment.getInstance().also {
                        thirdFragment = it
                        transaction.add(R.id.content, it)
                    }
                } else {
                    transaction.show(thirdFragment!!)
                }
            }
            3 -> {
                ImmersionBar.with(this)
                        .reset()
                        .fitsSystemWindows(true)
                        .statusBarDarkFont(true)
                        .statusBarColor(R.color.background)
                        .navigationBarColor(R.color.black33)
                        .init()
                if (fourthFragment == null) {
                    ShoppingCartFragment.getInstance().also {
                        fourthFragment = it
                        transaction.add(R.id.content, it)
                    }
                } else {
                    transaction.show(fourthFragment!!)
                }
            }
            4 -> {

                ImmersionBar.with(this)
                        .reset()
                        .fitsSystemWindows(true)
                        .statusBarDarkFont(true)
                        .statusBarColor(R.color.white)
                        .navigationBarColor(R.color.black33)
                        .init()
                // Tab 4 shows MineFragment when the user is logged in; otherwise it stores the
                // MineNotLogin mark and shows LoginFragment. Example: a logged-out tap creates
                // loginFragment, and after logging in the next tap creates mineFragment while
                // hideAllFragments keeps hiding the old loginFragment.
                val isLogin = presenter!!.get("LOGIN_STATUS", false) as Boolean
                if (isLogin) {
                    if (mineFragment == null) {
                        MineFragment.obtain().also {
                            mineFragment = it
                            transaction.add(R.id.content, it)
                        }
                    } else {
                        transaction.show(mineFragment!!)
                    }
                } else {
                    presenter!!.put("MineNotLogin", "MineNotLogin")
                    if (loginFragment == null) {
                        LoginFragment.getInstance().also {
                            loginFragment = it
                            transaction.add(R.id.content, it)
                        }
                    } else {
                        transaction.show(loginFragment!!)
                    }
                }
            }

        }
        // Commit runs after the when, so an index outside 0–4 still commits a transaction that
        // only hides every fragment.
        transaction.commit()
    }

    /**
     * 按两次退出
     */
    var lastExitTime: Long = 0
    /**
     * The back key is always consumed here, and other keys go to super. The first press shows a
     * toast and stores the time. A second press within 2000 ms clears headChanged and nameChanged
     * and calls AppExit exit. Example: a press at 10000 followed by one at 11500 (gap 1500)
     * takes the second path, but a gap of 2500 shows the toast again.
     */
    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // lastExitTime starts at 0, so the very first back press always has a gap above 2000
            // ms and only shows the toast.
            if (System.currentTimeMillis() - lastExitTime > 2000) {
                Toast.makeText(this, "再按一次退出", Toast.LENGTH_SHORT).show()
                lastExitTime = System.currentTimeMillis()
            } else {
                presenter!!.remove("headChanged")
                presenter!!.remove("nameChanged")
                AppExit.getInstance().exit(applicationContext)
            }
            return true
        }
        return super.onKeyDown(keyCode, event)
    }

    /**
     * Set on every new intent from the boolean logout extra, which defaults to false.
     */
    var fromLogout = false
    /**
     * When a new intent carries logout=true, this opens LoginAty with request code 200 and
     * logout=true. It passes as from the MineNotLogin value read through a new PreferenceStore, or
     * "other" when none is stored.
     */
    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        if (intent != null) {
            fromLogout = intent.getBooleanExtra("logout", false)
            if (fromLogout) {
                ActivityNavigator.startActivityForResult(this, LoginAty::class.java, 200,
                        "from" to PreferenceStore(this).get("MineNotLogin", "other").toString(),
                        "logout" to true)
            }
        }
    }

    /**
     * Only a result with request code 200, result code 200 and a MineNotLogin extra equal to
     * "MineNotLogin" switches to tab 4. showTab(4) then checks LOGIN_STATUS again to choose
     * between MineFragment and LoginFragment, and any other result leaves the current tab.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == 200 && resultCode == 200 && data != null) {
            val string = data.getStringExtra("MineNotLogin")
            if (string == "MineNotLogin") {
                selectTab(4, 4)
                showTab(4)
            }
        }
    }
}
