/*
 * Builds a MessageDialog, shows an update-failed message with an exclamation icon, then cancels
 * it.
 */
package unnamed

import android.content.Context
import com.dorrilor.homefurnishing.R

class ErrorToastRunnable(private val context: Context) : Runnable {
    override fun run() {
        val dialog = MessageDialog(context)
        dialog.showMessage("更新失败", R.mipmap.iv_exclamatory_mark)
        dialog.cancel()
    }
}
