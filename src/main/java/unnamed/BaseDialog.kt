package unnamed

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import com.dorrilor.homefurnishing.R

/** A centred dialog: the subclass gives its layout and sets up its views in initViews. */
abstract class BaseDialog(context: Context) : Dialog(context, R.style.DialogTransparent) {
    abstract fun getLayoutId(): Int
    abstract fun initViews()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(getLayoutId())
        initViews()
    }
}
