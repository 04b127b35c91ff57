/*
 * Shows a notice screen with a back button and a clear icon. initData registers the activity as
 * click listener for both views, fetched through a caching lookup, and onClick either finishes the
 * screen or opens ClearMessagesDialog, a centred dialog asking whether to delete all system
 * messages. Both of the dialog's buttons close it.
 */
package com.dorrilor.homefurnishing.activity

import android.content.Context
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.dorrilor.homefurnishing.R
import com.dorrilor.homefurnishing.base.BaseAty
import unnamed.ActivityMarker
import unnamed.BaseDialog
import java.util.HashMap

@ActivityMarker
class NoticeAty : BaseAty() {

    /**
     * Keyed by view id and filled lazily by findCachedView.
     */
    private val viewCache = HashMap<Int, View?>()

    override fun initView() {
    }

    override fun getLayoutId(): Int {
        return R.layout.aty_notice
    }

    override fun initData() {
        (findCachedView(R.id.ll_back) as LinearLayout).setOnClickListener(this)

        (findCachedView(R.id.iv_clean) as ImageView).setOnClickListener(this)
    }

    /**
     * Reuses the dialog_center layout, filling its prompt and two button labels, cancel and
     * delete, in initViews.
     */
    class ClearMessagesDialog(context: Context) : BaseDialog(context) {

        override fun getLayoutId(): Int {
            return R.layout.dialog_center
        }

        override fun initViews() {

            findViewById<TextView>(R.id.tv_dialog_tips).text = "是否删除所有系统消息"

            findViewById<TextView>(R.id.tv_dialog_bt1).text = "取消"

            findViewById<TextView>(R.id.tv_dialog_bt2).text = "删除"

            findViewById<TextView>(R.id.tv_dialog_bt1).setOnClickListener(object : View.OnClickListener {

                override fun onClick(v: View?) {
                    dismiss()
                }
            })

            findViewById<TextView>(R.id.tv_dialog_bt2).setOnClickListener(object : View.OnClickListener {

                override fun onClick(v: View?) {
                    dismiss()
                }
            })
        }
    }

    override fun onClick(v: View) {
        when (v.id) {
            R.id.ll_back -> finish()
            R.id.iv_clean -> ClearMessagesDialog(this).show()
        }
    }

    /**
     * 减少findViewById因未缓存的性能
     */
    fun findCachedView(id: Int): View? {
        // A null lookup is stored too, yet retried on the next call since the check is on null.
        var view: View? = viewCache[id]
        if (view == null) {
            view = findViewById(id)
            viewCache[id] = view
        }
        return view
    }
}
