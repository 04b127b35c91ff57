package unnamed

import android.app.Dialog
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.view.View
import android.view.WindowManager
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import com.dorrilor.homefurnishing.R

/**
 * A short message with an icon (-1 for none). cancel() closes it after a short delay, so callers
 * show it and cancel it at once. Without an activity window (an Application context) the message
 * shows as a toast.
 */
class MessageDialog(context: Context) : Dialog(context, R.style.DialogTransparent) {
    init {
        setContentView(R.layout.dialog_message)
    }

    fun showMessage(tips: String?, image: Int) {
        findViewById<TextView>(R.id.tv_toast).text = tips
        findViewById<ImageView>(R.id.iv_toast).run {
            if (image == -1) visibility = View.GONE else setImageResource(image)
        }
        try {
            show()
        } catch (e: WindowManager.BadTokenException) {
            Toast.makeText(context.applicationContext, tips, Toast.LENGTH_SHORT).show()
        }
    }

    override fun cancel() {
        Handler(Looper.getMainLooper()).postDelayed({
            if (isShowing && window!!.decorView.isAttachedToWindow) super.cancel()
        }, 1500)
    }
}
