/*
 * A transparent-styled dialog holding only a spinner. Touches outside it do not close it.
 */
package unnamed

import android.app.Dialog
import android.content.Context
import android.widget.ProgressBar
import com.dorrilor.homefurnishing.R

class LoadingDialog(context: Context) : Dialog(context, R.style.DialogTransparent) {
    init {
        setContentView(ProgressBar(context))
        setCanceledOnTouchOutside(false)
    }
}
