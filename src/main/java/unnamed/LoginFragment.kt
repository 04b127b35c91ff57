/*
 * Validates the phone field and the agreement checkbox, then posts a login with the encoded
 * password. The requests run in order: the head-image request is made only after the login answer
 * has status 200. The user is saved to the preference store only when both answers have status
 * 200. Saving then runs LoginReceiver and moves MainActivity to tab 4.
 */
package unnamed

import android.content.Intent
import android.view.View
import android.widget.CheckBox
import android.widget.EditText
import android.widget.Toast
import com.dorrilor.homefurnishing.MainActivity
import com.dorrilor.homefurnishing.R
import com.dorrilor.homefurnishing.bean.LoginBean
import com.dorrilor.homefurnishing.bean.SingleDataBean
import com.dorrilor.homefurnishing.receiver.LoginReceiver
import com.zhy.http.okhttp.OkHttpUtils
import com.zhy.http.okhttp.callback.StringCallback
import okhttp3.Call

/** The mine tab's login screen for a logged-out user; it logs in as LoginAty does, then shows the mine tab. */
class LoginFragment : BaseFragment() {
    companion object {
        fun getInstance() = LoginFragment()
    }

    /**
     * Reads an EditText under mRootView. The view must already be created, because mRootView is
     * unwrapped with !!.
     */
    private fun text(id: Int) = mRootView!!.findViewById<EditText>(id).text.toString()

    override fun getLayoutId() = R.layout.frag_login

    override fun initView() {}

    override fun initListeners() {
        mRootView!!.findViewById<View>(R.id.tv_login).setOnClickListener(this)
    }

    override fun onClick(v: View) {
        val phone = text(R.id.et_phone)
        // Both tests must pass. For example, "12345678901" has 11 digits but fails isValidPhone
        // because it starts with 12.
        if (phone.length != 11 || !NetworkChecker.isValidPhone(phone)) {
            Toast.makeText(activity, "手机号码输入错误", Toast.LENGTH_SHORT).show()
        } else if (!mRootView!!.findViewById<CheckBox>(R.id.cb_selected).isChecked) {
            Toast.makeText(activity, "请点击同意用户协议和隐私政策", Toast.LENGTH_SHORT).show()
        } else {
            login(phone)
        }
    }

    private fun login(phone: String) {
        // With no network, login returns before the loading dialog is shown, and nothing is sent.
        if (NetworkChecker.isNetworkUnavailable(requireActivity())) return
        showLoadingDialog()
        // The phone goes as typed and the password field goes through NetworkChecker.encrypt under
        // the name code; type is always "1".
        OkHttpUtils.post().url("http://203.0.113.10:8091/sysUser/zNewLogin")
                .addParams("phone", phone)
                .addParams("code", NetworkChecker.encrypt(text(R.id.et_psd)))
                .addParams("type", "1")
                .build().execute(object : StringCallback() {
                    override fun onResponse(response: String?, id: Int) {
                        // The dialog closes on the first answer, so the image request below runs
                        // without it.
                        dismissLoadingDialog()
                        val user = GsonHelper.instance.gson.fromJson(response, LoginBean::class.java)
                        // Any status other than 200 shows the server's message and stops before
                        // the image request.
                        if (user.status != 200) {
                            Toast.makeText(activity, user.message, Toast.LENGTH_SHORT).show()
                            return
                        }
                        // The image lookup uses the phone from the server's data, not the typed
                        // one. On status 200, data must be non-null or !! throws.
                        OkHttpUtils.post().url("http://203.0.113.10:8091/sysUser/getUserImg")
                                .addParams("phone", user.data!!.phone)
                                .build().execute(object : StringCallback() {
                                    override fun onResponse(response: String?, id: Int) {
                                        val img = GsonHelper.instance.gson.fromJson(response, SingleDataBean::class.java)
                                        // Only this second success saves the login. A non-200
                                        // answer shows its message and leaves nothing stored.
                                        if (img.status == 200) saveUser(user.data!!, img.data)
                                        else Toast.makeText(activity, img.message, Toast.LENGTH_SHORT).show()
                                    }

                                    override fun onError(call: Call?, e: Exception?, id: Int) {
                                        Toast.makeText(activity, "登录失败", Toast.LENGTH_SHORT).show()
                                    }
                                })
                    }

                    // A transport failure of the login request only closes the dialog, with no
                    // message shown.
                    override fun onError(call: Call?, e: Exception?, id: Int) {
                        dismissLoadingDialog()
                    }
                })
    }

    /**
     * Writes the session keys read elsewhere; LOGIN_STATUS true marks the user as logged in. The
     * company fields are written only when non-empty, so any earlier values under those keys stay
     * when the new user has none.
     */
    private fun saveUser(data: LoginBean.LoginModel, headImg: String) {
        val store = preferenceStore()
        store.put("HEAD_IMG", headImg)
        store.put("LOGIN_STATUS", true)
        store.put("USER_ID", data.id)
        store.put("NICK_NAME", data.nickname)
        store.put("PHONE", data.phone)
        store.put("TYPE", data.type)
        store.put("IS_USED", data.isUsed)
        if (data.cpName.isNotEmpty()) store.put("COMPANY_NAME", data.cpName)
        if (data.cpAddress.isNotEmpty()) store.put("COMPANY_ADDRESS", data.cpAddress)
        // LoginAty's broadcast reaches LoginReceiver, which connects the IM; here it is called directly.
        LoginReceiver().onReceive(requireContext(), Intent("com.dorrilor.homefurnishing"))
        (activity as MainActivity).run {
            // The host must be a MainActivity or the cast throws ClassCastException. Index 4 is
            // passed to both calls.
            selectTab(4, 4)
            showTab(4)
        }
    }
}
