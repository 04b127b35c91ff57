/*
 * Shows the user's profile tab: a nickname from the preference store, an avatar and menu
 * visibility fetched from the server, and four counts fetched from a second endpoint. initView
 * fills the nickname and starts the avatar request. onResume first checks two flag entries in the
 * store to refresh the avatar or nickname, then loads the counts when logged in, or else returns
 * to the first tab and sets both flags so the next visible pass reloads them. Taps on registered
 * views open other screens through ActivityNavigator, and order taps pass a tab index. Network
 * callbacks stop early once the fragment has no view.
 */
package unnamed

import android.net.Uri
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.bitmap.CircleCrop
import com.bumptech.glide.request.RequestOptions
import com.dorrilor.homefurnishing.MainActivity
import com.dorrilor.homefurnishing.R
import com.dorrilor.homefurnishing.activity.BrowseRecordsAty
import com.dorrilor.homefurnishing.activity.BuyingRecordsAty
import com.dorrilor.homefurnishing.activity.CommissionAty
import com.dorrilor.homefurnishing.activity.ExperienceStoreAty
import com.dorrilor.homefurnishing.activity.FavoritesAty
import com.dorrilor.homefurnishing.activity.FeedbackAty
import com.dorrilor.homefurnishing.activity.GroupRecordsAty
import com.dorrilor.homefurnishing.activity.InviteCodeAty
import com.dorrilor.homefurnishing.activity.OrderAty
import com.dorrilor.homefurnishing.activity.PartnerAty
import com.dorrilor.homefurnishing.activity.PersonalInfoAty
import com.dorrilor.homefurnishing.activity.ReceivingAddressAty
import com.dorrilor.homefurnishing.activity.SetAty
import com.dorrilor.homefurnishing.bean.MineNumBean
import com.dorrilor.homefurnishing.bean.SingleData2Bean
import com.zhy.http.okhttp.OkHttpUtils
import com.zhy.http.okhttp.callback.StringCallback

import io.rong.imkit.RongIM
import io.rong.imlib.model.UserInfo
import okhttp3.Call


/**
 * 我的
 */
class MineFragment : BaseFragment(), View.OnClickListener {
    override fun getLayoutId(): Int {
        return R.layout.frag_mine
    }

    /**
     * Every listener is this fragment, so all taps arrive in onClick and are dispatched by view
     * id. requireView means this must run only after the view has been created.
     */
    override fun initListeners() {
        requireView().findViewById<ImageView>(R.id.iv_head).setOnClickListener(this)//头像
        requireView().findViewById<TextView>(R.id.tv_name).setOnClickListener(this)//昵称
        requireView().findViewById<LinearLayout>(R.id.ll_favorites).setOnClickListener(this)//收藏
        requireView().findViewById<LinearLayout>(R.id.ll_record).setOnClickListener(this)//购买记录
        requireView().findViewById<LinearLayout>(R.id.ll_browse).setOnClickListener(this)//浏览记录
        requireView().findViewById<TextView>(R.id.tv_all).setOnClickListener(this)//全部
        requireView().findViewById<RelativeLayout>(R.id.rl_pendingPayment).setOnClickListener(this)//待付款
        requireView().findViewById<RelativeLayout>(R.id.rl_paid).setOnClickListener(this)//已付款
        requireView().findViewById<RelativeLayout>(R.id.rl_completed).setOnClickListener(this)//已完成
        requireView().findViewById<RelativeLayout>(R.id.rl_refund).setOnClickListener(this)//退款

        requireView().findViewById<LinearLayout>(R.id.ll_store).setOnClickListener(this)//我的体验店
        requireView().findViewById<LinearLayout>(R.id.ll_address).setOnClickListener(this)//我的收货地址
        requireView().findViewById<LinearLayout>(R.id.ll_feedback).setOnClickListener(this)//意见反馈
        requireView().findViewById<LinearLayout>(R.id.ll_set).setOnClickListener(this)//设置
        requireView().findViewById<LinearLayout>(R.id.ll_group).setOnClickListener(this)//我的团购

        requireView().findViewById<LinearLayout>(R.id.ll_invite_code).setOnClickListener(this)//我的邀请码
        requireView().findViewById<RelativeLayout>(R.id.ll_partner).setOnClickListener(this)//精英合伙人
        requireView().findViewById<RelativeLayout>(R.id.ll_commission).setOnClickListener(this)//我的佣金
    }

    /**
     * The nickname comes from the NICK_NAME entry, which falls back to an empty string. The avatar
     * and the dynamic menu visibility come later, from the request that loadUserHead starts.
     */
    override fun initView() {
        //设置昵称
        requireView().findViewById<TextView>(R.id.tv_name).text = preferenceStore()["NICK_NAME", ""].toString()

        //获取图片
        loadUserHead()
    }

    // 加载头像的方法
    private fun loadUserHead() {

        // Returns with no request when offline, so the avatar and the menus stay as the layout
        // defines them. activity!! requires the fragment to be attached.
        if(NetworkChecker.isNetworkUnavailable(activity!!)){
            return
        }

        // Sends the stored phone number as a form parameter. The reply is parsed into
        // SingleData2Bean, whose status and data choose between the real avatar and the default
        // one.
        OkHttpUtils.post()
            .url("http://203.0.113.10:8091/sysUser/getUserImgNew")
            .addParams("phone", preferenceStore()["PHONE", ""].toString())
            .build()
            .execute(object : StringCallback() {
                override fun onResponse(respose: String?, id: Int) {
                    // The reply can arrive after the view is destroyed, and every requireView call
                    // below would then throw. This check avoids that.
                    if (view == null) return
                    var singleDataBean: SingleData2Bean = GsonHelper.instance.gson.fromJson(respose,
                        SingleData2Bean::class.java)
                    // Three outcomes are possible. Status 200 with data loads the server avatar
                    // and updates the menus. Status 200 without data, or any other status, loads
                    // the default head image.
                    if (singleDataBean.status == 200) {
                        // 更新头像
                        if(singleDataBean.data != null){
                            // Caching the header URL as HEAD_IMG lets onResume rebuild the chat
                            // user info when only the nickname changes, without another request.
                            preferenceStore().put("HEAD_IMG", singleDataBean.data!!.header)

                            Glide.with(this@MineFragment)
                                .load(singleDataBean.data!!.header)
                                .apply(RequestOptions.bitmapTransform(CircleCrop()))
                                .into(requireView().findViewById<ImageView>(R.id.iv_head))

                            // The user info is built from the stored id and nickname plus the new
                            // header URL. Refreshing the RongIM cache then makes chat screens show
                            // the new avatar.
                            val currentUserInfo = UserInfo(
                                preferenceStore()["USER_ID", ""].toString(),
                                preferenceStore()["NICK_NAME", ""].toString(),
                                Uri.parse(singleDataBean.data!!.header)
                            )
                            RongIM.getInstance().refreshUserInfoCache(currentUserInfo)

                            // 更新菜单显示
                            updateMenuVisibility(singleDataBean.data!!)
                        } else {
                            // With no data, the menu visibility is left untouched, so the partner,
                            // invite code and commission entries keep their layout defaults.
                            Glide.with(this@MineFragment)
                                .load(R.mipmap.iv_default_head)
                                .apply(RequestOptions.bitmapTransform(CircleCrop()))
                                .into(requireView().findViewById<ImageView>(R.id.iv_head))
                        }
                    } else {
                        // 错误处理
                        Glide.with(this@MineFragment)
                            .load(R.mipmap.iv_default_head)
                            .apply(RequestOptions.bitmapTransform(CircleCrop()))
                            .into(requireView().findViewById<ImageView>(R.id.iv_head))
                    }
                }

                // A failed request leaves the avatar view exactly as it was.
                override fun onError(call: Call?, e: Exception?, id: Int) {
                    // 错误处理
                    e.toString().toString()
                }
            })
    }

    // 加载数据的方法
    private fun loadUserStats() {

        // Skipped when offline, so the count views keep whatever text they showed before.
        if(NetworkChecker.isNetworkUnavailable(activity!!)){
            return
        }

        // 发送网络请求获取用户的收藏、购买、浏览和团购数量
        OkHttpUtils.get()
            .url("http://203.0.113.10:8091/sysUser/numQgouAndSC/" + preferenceStore()["USER_ID", ""].toString())
            .build()
            .execute(object : StringCallback() {
                override fun onResponse(respose: String?, id: Int) {
                    // Same guard as the avatar callback: a reply that arrives after the view is
                    // gone is ignored.
                    if (view == null) return
                    var singleDataBean: MineNumBean = GsonHelper.instance.gson.fromJson(respose,
                        MineNumBean::class.java)
                    // Only status 200 updates the four count views, and any other status leaves
                    // the old numbers. sc, qg and ll are assigned as text directly, while pt goes
                    // through toString first.
                    if (singleDataBean.status == 200) {
                        requireView().findViewById<TextView>(R.id.tv_numCollection).text = singleDataBean.data!!.sc //收藏数
                        requireView().findViewById<TextView>(R.id.tv_numRecord).text = singleDataBean.data!!.qg //购买记录数
                        requireView().findViewById<TextView>(R.id.tv_browse).text = singleDataBean.data!!.ll //浏览记录数
                        requireView().findViewById<TextView>(R.id.tv_group).text = singleDataBean.data!!.pt.toString() //团购数
                    }
                }

                override fun onError(call: Call?, e: Exception?, id: Int) {
                    // 错误处理
                    e.toString().toString()
                }
            })
    }


    /**
     * The when has no else branch, so a view id that matches no branch produces no navigation.
     */
    override fun onClick(v: View) {
        when (v.id) {
            // The avatar and the nickname share one branch, and both open the personal info
            // screen.
            R.id.iv_head,//头像
            R.id.tv_name -> ActivityNavigator.startActivity(requireActivity(), PersonalInfoAty::class.java, )//昵称

            // The from extra tells the address screen that it was opened from this tab.
            R.id.ll_address -> ActivityNavigator.startActivity(requireActivity(), ReceivingAddressAty::class.java, "from" to "mineFragment")//我的收货地址

            R.id.ll_browse -> ActivityNavigator.startActivity(requireActivity(), BrowseRecordsAty::class.java, )//浏览记录

            R.id.ll_commission -> ActivityNavigator.startActivity(requireActivity(), CommissionAty::class.java, )//我的佣金

            R.id.ll_group -> ActivityNavigator.startActivity(requireActivity(), GroupRecordsAty::class.java, )//我的团购

            R.id.ll_invite_code -> ActivityNavigator.startActivity(requireActivity(), InviteCodeAty::class.java, )//我的推荐码

            R.id.ll_partner -> ActivityNavigator.startActivity(requireActivity(), PartnerAty::class.java, )//精英合伙人

            R.id.ll_favorites -> ActivityNavigator.startActivity(requireActivity(), FavoritesAty::class.java, )//收藏

            R.id.ll_record -> ActivityNavigator.startActivity(requireActivity(), BuyingRecordsAty::class.java, )//购买记录

            R.id.ll_set -> ActivityNavigator.startActivity(requireActivity(), SetAty::class.java, )//设置

            R.id.ll_feedback -> ActivityNavigator.startActivity(requireActivity(), FeedbackAty::class.java, )//意见反馈

            // The experience store screen is opened with commodityId set to the string "0".
            R.id.ll_store -> ActivityNavigator.startActivity(requireActivity(), ExperienceStoreAty::class.java, "commodityId" to "0")//我的体验店

            // currentItem picks the starting tab in the order screen. All orders is 0, pending
            // payment is 1, paid is 2 and completed is 3, matching the four branches here.
            R.id.tv_all -> ActivityNavigator.startActivity(requireActivity(), OrderAty::class.java, "currentItem" to 0)

            R.id.rl_pendingPayment -> ActivityNavigator.startActivity(requireActivity(), OrderAty::class.java, "currentItem" to 1)

            R.id.rl_paid -> ActivityNavigator.startActivity(requireActivity(), OrderAty::class.java, "currentItem" to 2)

            R.id.rl_completed -> ActivityNavigator.startActivity(requireActivity(), OrderAty::class.java, "currentItem" to 3)
        }
    }

    /**
     * Runs on every resume and is also called by hand from onHiddenChanged. The flag checks
     * therefore run each time this tab becomes visible.
     */
    override fun onResume() {
        super.onResume()
        // 判断头像是否更改
        if (preferenceStore()["headChanged", ""].toString() == "headChanged") {
            // The flag is removed before reloading, so one change triggers exactly one avatar
            // request.
            preferenceStore().remove("headChanged") // 清除更改状态
            loadUserHead() // 更新头像
        }

        // 判断昵称是否更改
        if (preferenceStore()["nameChanged", ""].toString() == "nameChanged") {
            preferenceStore().remove("nameChanged")
            // Reads the nickname fresh from the store rather than keeping it in a field.
            requireView().findViewById<TextView>(R.id.tv_name).text = preferenceStore()["NICK_NAME", ""].toString()
            // 更新昵称
            val currentUserInfo = UserInfo(
                preferenceStore()["USER_ID", ""].toString(),
                preferenceStore()["NICK_NAME", ""].toString(),
                Uri.parse(preferenceStore()["HEAD_IMG", ""].toString())
            )
            // The avatar URI comes from the cached HEAD_IMG. If no avatar was ever loaded,
            // Uri.parse receives the empty default.
            RongIM.getInstance().refreshUserInfoCache(currentUserInfo)
        }

        // 从缓存获取登录状态
        val loginStatus = preferenceStore()["LOGIN_STATUS", false]

        // LOGIN_STATUS defaults to false and is cast to Boolean. For example, a logged-out visit
        // switches MainActivity to tab 0 and sets both flags. After the user logs in and this tab
        // is shown again, onResume sees both flags, reloads the avatar and nickname, and loads the
        // counts.
        if (loginStatus as Boolean) {
            // 已登录，更新用户状态
            loadUserStats()
        } else {
            (activity as MainActivity).selectTab(0, 0)
            (activity as MainActivity).showTab(0)
            preferenceStore().put("headChanged", "headChanged")
            preferenceStore().put("nameChanged", "nameChanged")
        }
    }

    // The tab is kept and shown again after a login on the mine tab; showing it does not resume it
    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)
        // Because onResume is reused here, a tab shown while still logged out bounces back to tab
        // 0 and sets the flags again.
        if (!hidden) onResume()
    }

    /**
     * 更新菜单可见性（只更新需要动态隐藏的菜单）
     */
    private fun updateMenuVisibility(data: SingleData2Bean.DataBean) {
        // 精英合伙人 - txcodem 控制显示
        requireView().findViewById<RelativeLayout>(R.id.ll_partner).visibility =
            if (data.txcodem == 1) View.VISIBLE else View.GONE

        // 我的邀请码 - txcodem 控制显示
        requireView().findViewById<LinearLayout>(R.id.ll_invite_code).visibility =
            if (data.txcodem == 1) View.VISIBLE else View.GONE

        // 我的佣金 - wdyj 控制显示
        requireView().findViewById<RelativeLayout>(R.id.ll_commission).visibility =
            if (data.wdyj == 1) View.VISIBLE else View.GONE
    }

    /**
     * Holds a single shared fragment instance for callers of obtain.
     */
    companion object {

        private var instance: MineFragment? = null

        /**
         * Creates the fragment on the first call and returns that same object on every later call,
         * so its view and state carry over between uses.
         */
        fun obtain(): MineFragment {
            if (instance == null) {
                instance = MineFragment()
            }
            return instance!!
        }

    }
}
