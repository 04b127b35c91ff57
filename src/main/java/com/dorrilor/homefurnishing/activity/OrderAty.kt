/*
 * Shows orders in four swipeable tabs. The news button opens the RongIM private-conversation list,
 * after first fetching each conversation partner's name and portrait. initView builds a fragment
 * list and a title list in the same order and gives them to OrderPagerAdapter and to a
 * CommonNavigator tab strip. It binds the strip to the pager and jumps to the tab named by the
 * "currentItem" extra. onClick asks RongIM for existing conversations, and loadUserInfo then
 * fetches each target user. When the call for the last index completes, it starts the conversation
 * list.
 */
package com.dorrilor.homefurnishing.activity

import android.content.Context
import android.graphics.Color
import android.net.Uri
import android.os.Handler
import android.view.View
import android.view.animation.AccelerateInterpolator
import android.view.animation.DecelerateInterpolator
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter
import com.dorrilor.homefurnishing.R
import com.dorrilor.homefurnishing.base.BaseAty
import com.dorrilor.homefurnishing.bean.RCUserInfoBean
import com.dorrilor.homefurnishing.view.magicindicator.ViewPagerHelper
import com.dorrilor.homefurnishing.view.magicindicator.build.commonnavigator.CommonNavigator
import com.dorrilor.homefurnishing.view.magicindicator.build.commonnavigator.CommonNavigatorAdapter
import com.dorrilor.homefurnishing.view.magicindicator.build.commonnavigator.IPagerIndicator
import com.dorrilor.homefurnishing.view.magicindicator.build.commonnavigator.IPagerTitleView
import com.dorrilor.homefurnishing.view.magicindicator.build.commonnavigator.indicators.LinePagerIndicator
import com.dorrilor.homefurnishing.view.magicindicator.build.commonnavigator.titles.ColorTransitionPagerTitleView
import com.zhy.http.okhttp.OkHttpUtils
import com.zhy.http.okhttp.callback.StringCallback
import io.rong.imkit.RongIM
import io.rong.imlib.RongIMClient
import io.rong.imlib.model.Conversation
import io.rong.imlib.model.UserInfo
import kotlinx.android.synthetic.main.aty_order.*
import okhttp3.Call
import unnamed.CompletedOrderFragment
import unnamed.DensityUtils
import unnamed.GsonHelper
import unnamed.NetworkChecker
import unnamed.OrderListFragment
import unnamed.PaidOrderFragment
import unnamed.UnpaidOrderFragment

class OrderAty : BaseAty() {
    /**
     * Tab index to show on open, read from the "currentItem" intent extra; it is 0, the first tab,
     * when the extra is absent.
     */
    var currentItem = 0
    private val layoutId = R.layout.aty_order
    /**
     * Switches the pager to tab i, where indices follow the fragment order built in initView, 0 to
     * 3.
     */
    fun selectPage(i: Int) {
        viewPager.currentItem = i
    }

    override fun initView() {
        if (intent != null) {
            currentItem = intent.getIntExtra("currentItem", 0)
        }
        // Fragments and titles must keep the same order and size, because the pager takes its
        // pages from one list while the tab strip takes its count and labels from the other.
        val fragments: MutableList<Fragment> = ArrayList()
        fragments.add(OrderListFragment.getInstance())
        fragments.add(UnpaidOrderFragment.getInstance())
        fragments.add(PaidOrderFragment.getInstance())
        fragments.add(CompletedOrderFragment.getInstance())
        val titles: MutableList<String> = ArrayList()

        titles.add("全部")
        titles.add("待付款")
        titles.add("已付款")
        titles.add("已完成")
        showLoadingDialog()
        // the loading dialog is hidden after six seconds at the latest
        Handler().postDelayed(Runnable { dismissLoadingDialog() }, 6000)
        val adapter =
            OrderPagerAdapter(supportFragmentManager, fragments, titles)
        viewPager.setAdapter(adapter)
        val commonNavigator = CommonNavigator(this)
        commonNavigator.isAdjustMode = true
        commonNavigator.adapter = object : CommonNavigatorAdapter() {
            override fun getCount(): Int {
                return titles.size
            }

            override fun getIndicator(context: Context?): IPagerIndicator {
                val indicator = LinePagerIndicator(context)
                indicator.mode = LinePagerIndicator.MODE_EXACTLY
                // Sizes are converted from dp, so the 20dp wide, 2dp high rounded line keeps its
                // size across screen densities.
                indicator.lineHeight = DensityUtils.dpToPx(this@OrderAty, 2).toFloat()
                indicator.lineWidth = DensityUtils.dpToPx(this@OrderAty, 20).toFloat()
                indicator.roundRadius = DensityUtils.dpToPx(this@OrderAty, 2).toFloat()
                indicator.startInterpolator = AccelerateInterpolator()
                indicator.endInterpolator = DecelerateInterpolator()
                indicator.setColors(Color.parseColor("#FD8238"))
                return indicator
            }

            override fun getTitleView(context: Context?, i: Int): IPagerTitleView {
                val colorTransitionPagerTitleView = ColorTransitionPagerTitleView(context)
                colorTransitionPagerTitleView.normalColor = Color.parseColor("#000000")
                colorTransitionPagerTitleView.selectedColor = Color.parseColor("#FD8238")
                colorTransitionPagerTitleView.setText(titles.get(i))
                // Tapping a title only moves the pager; the strip follows through the
                // ViewPagerHelper binding set up below.
                colorTransitionPagerTitleView.setOnClickListener(object : View.OnClickListener {
                    override fun onClick(v: View?) {
                        viewPager.currentItem = i
                    }
                })
                return colorTransitionPagerTitleView
            }
        }
        magicIndicator.setNavigator(commonNavigator)
        // Called once both the navigator and the pager adapter are set, so the strip tracks pager
        // scrolls and page changes.
        ViewPagerHelper.bind(magicIndicator, viewPager)
        // Applied after binding, so the strip also lands on the tab requested by the intent.
        viewPager.setCurrentItem(currentItem)
        // With four pages, a limit of 3 keeps every order fragment alive once created, so
        // switching tabs does not rebuild them.
        viewPager.offscreenPageLimit=3
    }

    override fun getLayoutId(): Int {
        return layoutId
    }

    override fun onClick(v: View) {
        when (v.getId()) {
            R.id.ll_back -> finish()
            R.id.rl_news -> {
                // The existing conversations decide the path: if there are any, each partner's
                // profile is fetched first; if there are none or the result is null, the list
                // opens at once.
                RongIM.getInstance().getConversationList(object : RongIMClient.ResultCallback<List<Conversation>>() {
                        override fun onError(errorCode: RongIMClient.ErrorCode?) {
                            errorCode.toString()
                        }
                        override fun onSuccess(conversations: List<Conversation>?) {
                            if (conversations != null && conversations.isNotEmpty()) {
                                for (i in conversations.indices) {
                                    // Index and total tell loadUserInfo which call is the last;
                                    // with 3 conversations, only the call with index 2 opens the
                                    // list.
                                    loadUserInfo(conversations[i].targetId, i, conversations.size)
                                }
                            } else {
                                val supportedConversation = hashMapOf<String, Boolean>()
                                supportedConversation["${Conversation.ConversationType.PRIVATE.getValue()}"] = false
                                RongIM.getInstance().startConversationList(this@OrderAty, supportedConversation)
                            }
                        }
                    })
            }
            else -> {
            }
        }
    }

    override fun initData() {
        ll_back.setOnClickListener(this)
        rl_news.setOnClickListener(this)
    }

    /**
     * Serves pages straight from the given list, and a null list yields zero pages. getPageTitle
     * wraps the position with modulo, so position 5 with four titles gives titles[1].
     */
    class OrderPagerAdapter : FragmentPagerAdapter {
        val fragments: List<Fragment>?
        val titles: List<String>

        constructor(
            fm: FragmentManager,
            fragments: List<Fragment>?,
            titles: List<String>
        ) : super(fm) {
            this.fragments = fragments
            this.titles = titles
        }

        override fun getCount(): Int {
            return fragments?.size ?: 0
        }

        override fun getItem(position: Int): Fragment {
            return fragments!!.get(position)
        }

        override fun getPageTitle(position: Int): String {
            return titles[position % titles.size]
        }
    }

    /**
     * Fetches one user's name and portrait by id and registers them with RongIM, so the
     * conversation list can show them.
     */
    private fun loadUserInfo(
        userId: String,
        index: Int,
        size: Int
    ) {
        // open the conversation list once the last user has been asked for, whether or not the answer registered them
        val openListAfterLast = {
            if(index == size-1){
                val supportedConversation = hashMapOf<String, Boolean>()
                supportedConversation["${Conversation.ConversationType.PRIVATE.getValue()}"] = false
                RongIM.getInstance().startConversationList(this@OrderAty, supportedConversation)
            }
        }
        // Without a network the lookup is skipped, but the last index still opens the list.
        if(NetworkChecker.isNetworkUnavailable(this)){
            openListAfterLast()
            return
        }
        OkHttpUtils
            .post()
            .url("http://203.0.113.1:8091/sysInformation/getUser/$userId")
            .build()
            .execute(object : StringCallback() {
                override fun onError(call: Call?, e: Exception?, id: Int) {
                    e.toString()
                    openListAfterLast()
                }

                override fun onResponse(response: String?, id: Int) {
                    val rcUserInfoBean = GsonHelper.instance.gson.fromJson(response, RCUserInfoBean::class.java)
                    // Registers the user only when both the outer status and data.code are 200;
                    // otherwise nothing is registered for this user.
                    if (rcUserInfoBean.status == 200) {
                        if (rcUserInfoBean.data!!.code == 200) {
                            val userInfo = UserInfo(userId,rcUserInfoBean.data!!.userName,Uri.parse(rcUserInfoBean.data!!.userPortrait))
                            // Each successful response installs a new provider that holds only
                            // this user, and refreshUserInfoCache also puts the user into RongIM's
                            // cache.
                            RongIM.setUserInfoProvider(StaticUserInfoProvider(userInfo), true)
                            RongIM.getInstance().refreshUserInfoCache(userInfo)
                        }
                    }
                    // Runs whatever the status, so the list opens when the last index's request
                    // returns, which may be before earlier requests have answered.
                    openListAfterLast()
                }
            })
    }
}
