/*
 * Abstract base activity that fixes the start-up order for its subclasses: onCreate registers the
 * activity with ActivityRegistry, builds the PreferenceStore, sets the layout from getLayoutId,
 * styles the status and navigation bars, then calls initView and finally initData. onDestroy
 * removes the registration, and finish also hides the soft keyboard. Subclasses share one loading
 * dialog and can start a RongIM connection from a token. The class implements View.OnClickListener
 * without defining onClick, so each concrete subclass must supply it.
 */
package com.dorrilor.homefurnishing.base

import android.app.Dialog
import android.content.Context
import android.os.Build
import android.os.Bundle
import android.view.View
import android.view.inputmethod.InputMethodManager
import androidx.appcompat.app.AppCompatActivity
import com.gyf.immersionbar.ImmersionBar
import com.dorrilor.homefurnishing.R
import io.rong.imkit.RongIM
import io.rong.imlib.RongIMClient
import unnamed.ActivityRegistry
import unnamed.InputMethodLeakFixer
import unnamed.LoadingDialog
import unnamed.PreferenceStore

abstract class BaseAty : AppCompatActivity(), View.OnClickListener {

    /**
     * / 软键盘
     */
    private var inputMethodManager: InputMethodManager? = null
    /**
     * Set in onCreate, so reading it before super.onCreate has run throws
     * UninitializedPropertyAccessException.
     */
    lateinit var presenter: PreferenceStore

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        ActivityRegistry.getInstance().register(this)
        presenter = PreferenceStore(this)
        // The content view is set before initView, so subclasses can find their views there;
        // initData runs after both.
        setContentView(getLayoutId())
        initImmersionBar()
        initView()
        initData()
    }

    /**
     * 初始化ImmersionBar
     */
    fun initImmersionBar() {
        ImmersionBar.with(this)
            .fitsSystemWindows(true)
            .statusBarColor(R.color.background)
            .statusBarDarkFont(true)
            .navigationBarColor(R.color.black33)
            .init()
    }

    override fun onDestroy() {
        super.onDestroy()
        if (null != inputMethodManager) {
            inputMethodManager = null;
        }
        // The match on Build.MANUFACTURER is exact and case-sensitive, so devices from other
        // makers skip this call.
        if (Build.MANUFACTURER == "HUAWEI") {
            InputMethodLeakFixer.clearLastServedView(this);
        }
        ActivityRegistry.getInstance().unregister(this);
    }

    /**
     * 重写finish();
     */
    override fun finish() {
        super.finish()
        hideKeyboard()
    }

    /**
     * 取消软键盘
     */
    fun hideKeyboard() {
        val view = currentFocus
        // The manager is fetched on first use and cached until onDestroy sets it back to null.
        if (null == inputMethodManager) {
            inputMethodManager =
                getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        }
        // With no focused view there is no window token, so the keyboard is left as it is.
        if (null != view) {
            if (null != inputMethodManager) {
                inputMethodManager!!.hideSoftInputFromWindow(
                    view.windowToken,
                    InputMethodManager.HIDE_NOT_ALWAYS
                )
            }
        }
    }

    /**
     * Loading的式样
     */
    private var loadingDialog: Dialog? = null

    /**
     * loading显示中
     */
    fun showLoadingDialog() {
        // A dialog still showing is kept, so that dismissLoadingDialog closes the only one.
        if (loadingDialog?.isShowing == true) return
        loadingDialog = LoadingDialog(this)
        loadingDialog!!.show()
    }

    /**
     * Loading隐藏中
     */
    fun dismissLoadingDialog() {
        // Does nothing when no dialog was created or it is already hidden; the reference is kept
        // for the next check.
        if (null != loadingDialog) {
            if (loadingDialog!!.isShowing) {
                loadingDialog!!.dismiss()
            }
        }
    }

    /**
     * 融云连接
     */
    fun connectRongIM(token: String) {
        RongIM.connect(token, RongConnectCallback())
    }

    class RongConnectCallback : RongIMClient.ConnectCallbackEx() {
        override fun onTokenIncorrect() {}

        override fun onSuccess(s: String?) {}

        override fun OnDatabaseOpened(databaseOpenStatus: RongIMClient.DatabaseOpenStatus?) {}

        override fun onError(errorCode: RongIMClient.ErrorCode?) {
            errorCode.toString()
        }
    }

    /**
     * 获取布局文件
     */
    abstract fun getLayoutId(): Int

    /**
     * 初始化View
     */
    abstract fun initView()

    /**
     * 初始数据
     */
    abstract fun initData()

}
