/*
 * A BaseDialog with an input field and two buttons. Cancel only closes it. Confirm closes it and
 * passes the field's trimmed text to the listener given at construction.
 */
package unnamed

import android.content.Context
import android.widget.EditText
import android.widget.TextView
import com.dorrilor.homefurnishing.R

/** Asks for a group (room) number and hands it to the listener. */
class GroupNumberDialog(context: Context, private val listener: OnGroupNumberLitstener) : BaseDialog(context) {
    override fun getLayoutId() = R.layout.dialog_group_number

    override fun initViews() {
        findViewById<TextView>(R.id.tv_cancel).setOnClickListener { dismiss() }
        findViewById<TextView>(R.id.tv_sure).setOnClickListener {
            dismiss()
            // The dialog is dismissed before the listener runs. Input "  12 " arrives as "12", and
            // an empty field arrives as an empty string, never null.
            listener.onNumberEnterd(findViewById<EditText>(R.id.edit_group_number).text.toString().trim())
        }
    }

    interface OnGroupNumberLitstener {
        fun onNumberEnterd(number: String)
    }
}
