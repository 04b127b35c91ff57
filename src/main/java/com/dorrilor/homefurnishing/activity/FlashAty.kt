/*
 * Shows the splash screen, which registers itself with ActivityRegistry in onCreate and
 * unregisters in onDestroy. After a one-second delay it reads the "first" preference, which
 * defaults to true. On a first launch it shows a non-cancelable agreement dialog. Otherwise it
 * opens MainActivity and finishes. Agreeing in the dialog stores false under "first", so later
 * launches skip it, then opens GuideAty and finishes the splash.
 */
package com.dorrilor.homefurnishing.activity

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.os.Handler
import android.view.Gravity
import android.view.View
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity

import com.gyf.immersionbar.BarHide
import com.gyf.immersionbar.ImmersionBar
import com.dorrilor.homefurnishing.MainActivity
import com.dorrilor.homefurnishing.R

import unnamed.ActivityNavigator
import unnamed.ActivityRegistry
import unnamed.PreferenceStore

//启动页界面
class FlashAty : AppCompatActivity() {
    /**
     * Assigned in onCreate before the delayed callback and the dialog read it through the non-null
     * assertion.
     */
    private var sp: PreferenceStore? = null
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setTheme(R.style.Flash)
        setContentView(R.layout.aty_flash)
        ActivityRegistry.getInstance().register(this@FlashAty)

        ImmersionBar.with(this)
            .fullScreen(true)
            .hideBar(BarHide.FLAG_HIDE_NAVIGATION_BAR)//隐藏底部虚拟按键
            .statusBarDarkFont(true)
            .init()

        sp = PreferenceStore(this)
        // The 1000 ms delay keeps the splash visible before either branch runs.
        Handler().postDelayed({
            //判断首次安装
            val isFirst = sp!!.get("first", true) as Boolean
            if (isFirst) {
                val dialog = AgreementDialog(this)
                dialog.show()
            } else {
                ActivityNavigator.startActivity(this@FlashAty, MainActivity::class.java)
                finish()
            }
        }, 1 * 1000)
    }

    /**
     * Declared inner so its listeners can reach sp and start activities from this@FlashAty.
     */
    inner class AgreementDialog(context: Context) :
        Dialog(context, R.style.DialogTransparent) {

        override fun onCreate(savedInstanceState: Bundle?) {
            super.onCreate(savedInstanceState)
            setContentView(R.layout.dialog_tips)
            val dialogWindow = window
            val lp = dialogWindow.attributes
            val d = context.resources.displayMetrics //获取屏幕尺寸
            // The dialog width is 85% of the screen width, so a 1080-pixel-wide display gives 918
            // pixels.
            lp.width = (d.widthPixels * 0.85).toInt() //宽度

            dialogWindow.attributes = lp
            dialogWindow.setGravity(Gravity.CENTER)
            // Back and outside touches cannot dismiss the dialog, so the agree button is its only
            // way out.
            setCancelable(false)
            findViewById<TextView>(R.id.tv_userAgreement).setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View) {
                    // Opens the agreement page with the type "userAgreement". The dialog stays
                    // open on the splash underneath, so the user returns to it.
                    ActivityNavigator.startActivity(
                        this@FlashAty, AgreementAty::class.java,
                        "type" to "userAgreement"
                    )
                }
            })
            findViewById<TextView>(R.id.tv_privacyPolicy).setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View) {
                    ActivityNavigator.startActivity(
                        this@FlashAty, AgreementAty::class.java,
                        "type" to "privacyPolicy"
                    )
                }
            })
            findViewById<TextView>(R.id.tv_agree).setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View) {
                    dismiss()
                    // Writing false here makes the next launch skip the dialog and go straight to
                    // MainActivity.
                    sp!!.put("first", false)
                    ActivityNavigator.startActivity(this@FlashAty, GuideAty::class.java)
                    this@FlashAty.finish()
                }
            })
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        ActivityRegistry.getInstance().unregister(this)
    }
}
