/*
 * Settings screen that shows the current cache size and handles taps on its rows in onClick.
 * initData registers this activity as the click listener for each row, so onClick only sees taps
 * on those views. Phone, cache and logout actions each go through a confirmation dialog built on
 * the shared dialog_center layout. In each of those dialogs, initViews sets the tip text and two
 * button labels, the first button only dismisses, and the second runs the action. The cache row
 * reads the text of tv_cache to choose its path, and ClearCacheDialog later writes the new size
 * back into that same TextView.
 */
package com.dorrilor.homefurnishing.activity

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Handler
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import com.gyf.immersionbar.ImmersionBar
import com.hjq.permissions.OnPermission
import com.hjq.permissions.XXPermissions
import com.dorrilor.homefurnishing.MainActivity
import com.dorrilor.homefurnishing.R
import com.dorrilor.homefurnishing.base.BaseAty
import io.rong.imkit.RongIM
import unnamed.ActivityNavigator
import unnamed.BaseDialog
import unnamed.CacheManager
import unnamed.MessageDialog

class SetAty : BaseAty() {

    override fun getLayoutId(): Int = R.layout.aty_set

    override fun initView() {
        // reset() drops earlier ImmersionBar settings for this activity so only the chain below
        // applies; fitsSystemWindows(true) pads the layout so it does not sit under the system
        // bars.
        ImmersionBar.with(this).reset().fitsSystemWindows(true)
            .statusBarColor(R.color.white)//状态栏的背景颜色
            .statusBarDarkFont(true)//状态栏上的字体颜色
            .navigationBarColor(R.color.black33)
            .init()
        val tv_cache: TextView = findViewById(R.id.tv_cache)
        // The size string shown here is what the cache branch of onClick later compares with
        // "0KB", so its format decides whether the clear dialog opens.
        tv_cache.text = CacheManager.getCacheSize(this)
    }

    override fun onClick(v: View) {
        // Dispatches on the id of the tapped view; ids not listed here are ignored.
        when (v.id) {
            R.id.ll_phone -> {
                //拨打电话
                val dialog = CallPhoneDialog(this)
                dialog.show()
            }
            R.id.ll_about -> {
                ActivityNavigator.startActivity(this, AboutAty::class.java)
            }
            R.id.ll_cache -> {
                //缓存
                val tv_cache: TextView = findViewById(R.id.tv_cache)
                // This is a plain text comparison: only the exact string "0KB" takes the empty
                // path, and any other text opens ClearCacheDialog.
                if (tv_cache.text == "0KB") {
                    val messageDialog = MessageDialog(this)
                    // Tells the user the cache is already cleared instead of asking for
                    // confirmation.
                    messageDialog.showMessage("缓存已清空", -1)
                    messageDialog.cancel()
                } else {
                    val tv_cache: TextView = findViewById(R.id.tv_cache)
                    // The TextView is handed to the dialog so it can show the new size after
                    // clearing.
                    val dialog = ClearCacheDialog(this, tv_cache)
                    dialog.show()
                }
            }
            R.id.ll_wire_off -> {
                //注销协议
                ActivityNavigator.startActivity(this, LogoutProtoAty::class.java)
            }
            // Logout is not done directly here; it asks for confirmation first.
            R.id.tv_loginOut -> {
                //退出登录
                val dialog = LogoutDialog(this)
                dialog.show()
            }
            R.id.ll_back -> {
                //返回
                finish()
            }
        }
    }

    override fun initData() {
        // Each view is bound to this activity as its listener; a view left out here never reaches
        // onClick.
        val ll_back: LinearLayout = findViewById(R.id.ll_back)
        ll_back.setOnClickListener(this)
        val ll_phone: LinearLayout = findViewById(R.id.ll_phone)
        ll_phone.setOnClickListener(this)
        val ll_about: LinearLayout = findViewById(R.id.ll_about)
        ll_about.setOnClickListener(this)
        val ll_cache: LinearLayout = findViewById(R.id.ll_cache)
        ll_cache.setOnClickListener(this)
        val tv_loginOut: TextView = findViewById(R.id.tv_loginOut)
        tv_loginOut.setOnClickListener(this)
        val ll_wire_off: LinearLayout = findViewById(R.id.ll_wire_off)
        ll_wire_off.setOnClickListener(this)
    }

    //弹出对话框
    inner class CallPhoneDialog(context: Context) : BaseDialog(context) {
        override fun getLayoutId(): Int = R.layout.dialog_center

        /**
         * Asks whether to call, and labels the buttons close and call.
         */
        override fun initViews() {
            val tv: TextView = findViewById(R.id.tv_dialog_tips)
            tv.text = "是否确定拨打电话"
            val tv_dialog_bt1: TextView = findViewById(R.id.tv_dialog_bt1)
            tv_dialog_bt1.text = "关闭"
            val tv_dialog_bt2: TextView = findViewById(R.id.tv_dialog_bt2)
            tv_dialog_bt2.text = "呼叫"
            val tv_dialog_bt1_: TextView = findViewById(R.id.tv_dialog_bt1)
            tv_dialog_bt1_.setOnClickListener {
                this@CallPhoneDialog.dismiss()
            }
            val tv_dialog_bt2_: TextView = findViewById(R.id.tv_dialog_bt2)
            tv_dialog_bt2_.setOnClickListener {
                // The permission request uses the outer activity as its host, since the dialog
                // itself is not an activity.
                XXPermissions.with(this@SetAty).constantRequest()
                    .permission("android.permission.CALL_PHONE") // 申请单个权限
                    .request(object : OnPermission {
                        override fun hasPermission(
                            granted: MutableList<String>?,
                            all: Boolean
                        ) {
                            // The dialer opens only when every requested permission is granted; a
                            // partial grant just closes the dialog.
                            if (all) {
                                val intent = Intent(
                                    Intent.ACTION_DIAL, Uri.parse("tel:" + "13000000000")
                                )
                                intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                                startActivity(intent)
                            }
                            // The dialog closes after any grant callback, but noPermission leaves
                            // it open, so the user can tap call again.
                            this@CallPhoneDialog.dismiss()
                        }

                        override fun noPermission(denied: MutableList<String>?, never: Boolean) {
                            // When never is true, further prompts are blocked, so the toast points
                            // the user to the permission settings instead of giving the plain
                            // failure message.
                            if (never) {
                                val toast =
                                    Toast.makeText(this@SetAty, "权限获取失败，前往权限设置进行开启", Toast.LENGTH_SHORT)
                                toast.show()
                            } else {
                                val toast =
                                    Toast.makeText(this@SetAty, "权限获取失败", Toast.LENGTH_SHORT)
                                toast.show()
                            }
                        }
                    })
            }
        }
    }

    inner class ClearCacheDialog(context: Context, private val cacheView: TextView) : BaseDialog(context) {
        override fun getLayoutId(): Int = R.layout.dialog_center

        override fun initViews() {
            val tv: TextView = findViewById(R.id.tv_dialog_tips)
            tv.text = "是否清除缓存"
            val tv_dialog_bt1: TextView = findViewById(R.id.tv_dialog_bt1)
            tv_dialog_bt1.text = "取消"
            val tv_dialog_bt2: TextView = findViewById(R.id.tv_dialog_bt2)
            tv_dialog_bt2.text = "确定"
            val tv_dialog_bt1_: TextView = findViewById(R.id.tv_dialog_bt1)
            tv_dialog_bt1_.setOnClickListener {
                this@ClearCacheDialog.dismiss()
            }
            val tv_dialog_bt2_: TextView = findViewById(R.id.tv_dialog_bt2)
            tv_dialog_bt2_.setOnClickListener {
                // Closes the confirmation first, then covers the screen with the activity's
                // loading dialog.
                this@ClearCacheDialog.dismiss()
                //清空缓存
                //显示加载窗
                this@SetAty.showLoadingDialog()
                // Handler() with no argument binds to the current thread's looper, which here is
                // the main thread because this runs in a click callback, so the delayed block may
                // update views. After 1500 ms the cache is cleared, the new size is read back into
                // cacheView, and the loading dialog is dismissed, in that order.
                val handler = Handler()
                handler.postDelayed({
                    CacheManager.clearCache(context)
                    cacheView.text =CacheManager.getCacheSize(context)
                    dismissLoadingDialog()
                }, 1500)
            }
        }
    }

    inner class LogoutDialog(context: Context) : BaseDialog(context) {
        override fun getLayoutId(): Int = R.layout.dialog_center

        override fun initViews() {
            val tv: TextView = findViewById(R.id.tv_dialog_tips)
            tv.text = "是否退出登录"
            val tv_dialog_bt1: TextView = findViewById(R.id.tv_dialog_bt1)
            tv_dialog_bt1.text = "取消"
            val tv_dialog_bt2: TextView = findViewById(R.id.tv_dialog_bt2)
            tv_dialog_bt2.text = "确定"
            val tv_dialog_bt1_: TextView = findViewById(R.id.tv_dialog_bt1)
            tv_dialog_bt1_.setOnClickListener {
                this@LogoutDialog.dismiss()
            }
            val tv_dialog_bt2_: TextView = findViewById(R.id.tv_dialog_bt2)
            tv_dialog_bt2_.setOnClickListener {
                this@LogoutDialog.dismiss()
                //退出登录
                this@SetAty.presenter!!.clear()
                RongIM.getInstance().logout();
                val intent = ActivityNavigator.createIntent(this@SetAty, MainActivity::class.java)
                // SINGLE_TOP together with CLEAR_TOP finishes every activity above an existing
                // MainActivity, this one included, and hands the intent to that instance instead
                // of creating a new one.
                intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                this@SetAty.startActivity(intent)
            }
        }
    }
}
