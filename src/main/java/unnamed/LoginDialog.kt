package unnamed

import android.app.Activity
import android.content.Intent
import android.widget.TextView
import com.dorrilor.homefurnishing.R
import com.dorrilor.homefurnishing.activity.LoginAty

/**
 * Offers login to a logged-out user; "from" is the extra LoginAty reads ("MineNotLogin" only from the mine tab).
 * LoginAty is started for request code 200, which the asking screen handles when the login ends.
 */
class LoginDialog(private val activity: Activity) : BaseDialog(activity) {
    override fun getLayoutId() = R.layout.dialog_center

    override fun initViews() {
        findViewById<TextView>(R.id.tv_dialog_tips).text = "您还未登录，是否立即登录"
        findViewById<TextView>(R.id.tv_dialog_bt1).run {
            text = "取消"
            setOnClickListener { dismiss() }
        }
        findViewById<TextView>(R.id.tv_dialog_bt2).run {
            text = "登录"
            setOnClickListener {
                dismiss()
                activity.startActivityForResult(Intent(activity, LoginAty::class.java).putExtra("from", "other"), 200)
            }
        }
    }
}
