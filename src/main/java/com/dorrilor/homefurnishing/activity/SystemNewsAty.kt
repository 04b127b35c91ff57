/*
 * System message screen with a back row and a clean icon. initData registers the activity as the
 * listener for both, so their taps reach onClick. The clean icon opens ClearNewsDialog, a
 * confirmation built on the shared dialog_center layout.
 */
package com.dorrilor.homefurnishing.activity

import android.content.Context
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.dorrilor.homefurnishing.R
import com.dorrilor.homefurnishing.base.BaseAty
import unnamed.BaseDialog

class SystemNewsAty : BaseAty() {
    override fun getLayoutId(): Int = R.layout.aty_systemnews

    override fun initView() {
    }

    /**
     * Only these two ids are handled; the back row simply finishes the activity.
     */
    override fun onClick(v: View) {
        when (v.id) {
            R.id.ll_back -> {
                finish()
            }
            R.id.iv_clean -> {
                val dialog = ClearNewsDialog(this)
                dialog.show()
            }
        }
    }

    override fun initData() {
        val ll_back: LinearLayout = findViewById(R.id.ll_back)
        ll_back.setOnClickListener(this)
        val iv_clean: ImageView = findViewById(R.id.iv_clean)
        iv_clean.setOnClickListener(this)
    }

    /**
     * Asks whether to delete all system messages, with a cancel button and a delete button.
     */
    inner class ClearNewsDialog(context: Context) : BaseDialog(context) {
        override fun getLayoutId(): Int = R.layout.dialog_center

        override fun initViews() {
            val tv: TextView = findViewById(R.id.tv_dialog_tips)
            tv.text="是否删除所有系统消息"
            val tv_dialog_bt1: TextView = findViewById(R.id.tv_dialog_bt1)
            tv_dialog_bt1.text = "取消"
            val tv_dialog_bt2: TextView = findViewById(R.id.tv_dialog_bt2)
            tv_dialog_bt2.text = "删除"
            val tv_dialog_bt1_: TextView = findViewById(R.id.tv_dialog_bt1)
            // The cancel button only closes the dialog.
            tv_dialog_bt1_.setOnClickListener {
                this@ClearNewsDialog.dismiss()
            }
            val tv_dialog_bt2_: TextView = findViewById(R.id.tv_dialog_bt2)
            tv_dialog_bt2_.setOnClickListener {
                this@ClearNewsDialog.dismiss()
            }
        }
    }
}
