package unnamed

import android.app.Dialog
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment

/**
 * Inflates getLayoutId() into mRootView; once the view exists, calls initView, initListeners and
 * initData in that order.
 */
abstract class BaseFragment : Fragment(), View.OnClickListener {
    var mRootView: View? = null
    private var loadingDialog: Dialog? = null

    abstract fun getLayoutId(): Int
    abstract fun initView()
    abstract fun initListeners()
    open fun initData() {}

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        mRootView = inflater.inflate(getLayoutId(), container, false)
        return mRootView
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initView()
        initListeners()
        initData()
    }

    /** Read from the fragment's current context: tab fragments are kept in statics and outlive their first host. */
    fun preferenceStore() = PreferenceStore(requireContext())

    fun showLoadingDialog() {
        loadingDialog = LoadingDialog(requireActivity()).apply { show() }
    }

    fun dismissLoadingDialog() {
        if (loadingDialog?.isShowing == true) loadingDialog!!.dismiss()
    }
}
