/*
 * Base for dialogs shown at the bottom of the screen. Subclasses supply a layout id and view
 * setup, and onCreate calls them in that order after it sizes and places the window.
 */
package unnamed

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.view.Gravity
import com.dorrilor.homefurnishing.R

abstract class BottomDialog(context: Context) : Dialog(context, R.style.DialogTransparent) {

    abstract fun getLayoutResId(): Int
    abstract fun initViews()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(getLayoutResId())
        window!!.apply {
            attributes = attributes.apply {
                // The dialog is 95% of the screen width. For example, 1080 * 0.95 = 1026 pixels.
                width = (this@BottomDialog.context.resources.displayMetrics.widthPixels * 0.95).toInt()
            }
            setGravity(Gravity.BOTTOM)
            setWindowAnimations(R.style.BottomDialog)
        }
        // This runs after setContentView, so the layout's views exist when initViews looks them
        // up.
        initViews()
    }
}
