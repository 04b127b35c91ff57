/*
 * Builds a shopping home screen from several independent server sections: main and small image
 * carousels, a category grid, a news ticker, four promotion blocks, a countdown to the next sale
 * session, and a grid of recommended goods filtered by the user's city. initView asks for
 * permissions, wires each view and starts one GET request per section. Each callback parses JSON
 * with GsonHelper and fills only its own views, and only when status is 200. The goods grid loads
 * only after the device location yields a city in tv_city. Pull-to-refresh repeats every request,
 * and load-more repeats only the goods request.
 */
package unnamed

import android.net.Uri
import android.os.CountDownTimer
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.core.widget.NestedScrollView
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.amap.api.location.AMapLocation
import com.amap.api.location.AMapLocationClient
import com.amap.api.location.AMapLocationClientOption
import com.amap.api.location.AMapLocationListener
import com.bumptech.glide.Glide
import com.hjq.permissions.OnPermission
import com.hjq.permissions.Permission
import com.hjq.permissions.XXPermissions
import com.dorrilor.homefurnishing.MainActivity
import com.dorrilor.homefurnishing.R
import com.dorrilor.homefurnishing.activity.AgentWebAty
import com.dorrilor.homefurnishing.activity.CommoditiesListAty
import com.dorrilor.homefurnishing.activity.CommodityDetailsAty
import com.dorrilor.homefurnishing.activity.GroupGoodsAty
import com.dorrilor.homefurnishing.activity.MillionSubsidiesAty
import com.dorrilor.homefurnishing.activity.MoreAty
import com.dorrilor.homefurnishing.activity.NewProductReleaseAty
import com.dorrilor.homefurnishing.activity.OrderAty
import com.dorrilor.homefurnishing.activity.PunctualSecKillAty
import com.dorrilor.homefurnishing.activity.SearchAty
import com.dorrilor.homefurnishing.activity.StoreAty
import com.dorrilor.homefurnishing.bean.BannerBean
import com.dorrilor.homefurnishing.bean.CommodityTypeBean
import com.dorrilor.homefurnishing.bean.HomeCommoditiesBean
import com.dorrilor.homefurnishing.bean.HomeFourMiddleBean
import com.dorrilor.homefurnishing.bean.HomeNewsBean
import com.dorrilor.homefurnishing.bean.NowVersionBean
import com.dorrilor.homefurnishing.bean.RCUserInfoBean
import com.dorrilor.homefurnishing.bean.SecKillTimeBean
import com.scwang.smartrefresh.layout.api.RefreshLayout
import com.scwang.smartrefresh.layout.listener.OnLoadMoreListener
import com.scwang.smartrefresh.layout.listener.OnRefreshListener
import com.zhpan.bannerview.BannerViewPager
import com.zhpan.bannerview.holder.HolderCreator
import com.zhpan.bannerview.holder.ViewHolder
import com.zhy.http.okhttp.OkHttpUtils
import com.zhy.http.okhttp.callback.StringCallback
import io.rong.imkit.RongIM
import io.rong.imlib.RongIMClient
import io.rong.imlib.model.Conversation
import io.rong.imlib.model.UserInfo
import kotlinx.android.synthetic.main.frag_home.*
import okhttp3.Call
import org.jetbrains.anko.dip
import org.jetbrains.anko.support.v4.startActivity

/**
 * Besides being the screen, the fragment is the location listener, the refresh and load-more
 * listener for refreshLayout, and the holder factory for the main carousel; initListeners
 * registers it in those roles.
 */
class HomeFragment : BaseFragment(), AMapLocationListener, OnRefreshListener, OnLoadMoreListener, HolderCreator<HomeFragment.BannerHolder> {

    /**
     * Created only by startLocation after location permission is granted; onDestroy stops and
     * releases it, and it stays null when permission is refused.
     */
    private var locationClient: AMapLocationClient? = null
    /**
     * Assigned in initView; onPause and onResume call stopLoop and startLoop on it, so initView
     * must run before the first onResume.
     */
    private lateinit var bannerView: BannerViewPager<BannerBean.BannerModel, BannerHolder>
    /**
     * Assigned in initView like bannerView and paused and resumed with it; hidden when its request
     * brings no pages.
     */
    private lateinit var littleBanner: BannerViewPager<BannerBean.BannerModel, LittleBannerHolder>
    /**
     * Rebuilt on every loadSecKillTime response after the previous one is cancelled, so at most
     * one countdown drives tv_countdown; onDestroy cancels it.
     */
    private var countDownTimer: CountDownTimer? = null
    private var adapter: CommodityAdapter? = null
    /**
     * Cleared by onRefresh and set by onLoadMore before loadCommodities runs, and passed to the
     * adapter's updateList with the new page.
     */
    private var isLoadMore = false
    /**
     * Holds the latest list returned by the goods request; it is replaced, not merged, on every
     * response.
     */
    private var commodities: ArrayList<HomeCommoditiesBean.HomeCommoditiesModel>? = ArrayList()

    /**
     * Keeps one shared fragment object for the process.
     */
    companion object {
        private var instance: HomeFragment? = null

        // Creates the fragment on the first call and returns that same object on every later call.
        fun getInstance(): HomeFragment {
            if (instance == null) {
                instance = HomeFragment()
            }
            return instance!!
        }
    }

    /**
     * Runs the whole first load: it wires the scroll behaviour, requests permissions (location may
     * then start and trigger the goods request), and starts the banner, category, small banner,
     * news, promotion, sale-time and version requests in that order.
     */
    override fun initView() {
        scrollView.smoothScrollTo(0, 20)
        scrollView.setOnScrollChangeListener(object : NestedScrollView.OnScrollChangeListener {
            override fun onScrollChange(v: NestedScrollView?, scrollX: Int, scrollY: Int, oldScrollX: Int, oldScrollY: Int) {
                scrollView.scrollY.toString()

                // The back-to-top button appears once the page has scrolled 4000 pixels or more,
                // and is gone above that.
                if (scrollView.scrollY >= 4000) {
                    iv_top.visibility = View.VISIBLE
                } else iv_top.visibility = View.GONE
            }
        })

        // Keeps the nested goods grid from taking focus, so it does not pull the scroll view to
        // itself.
        rv_optimization.isFocusable = false

        // constantRequest keeps asking while permissions are refused; location, storage and
        // phone-state permissions are requested together.
        XXPermissions.with(activity)
            .constantRequest()
            .permission(Permission.Group.LOCATION, Permission.Group.STORAGE)
            .permission(Permission.READ_PHONE_STATE)
            .request(object : OnPermission {
                override fun hasPermission(granted: MutableList<String>?, all: Boolean) {
                    // Location starts only when every permission in the location group was
                    // granted, not merely some of them.
                    if (granted?.containsAll(Permission.Group.LOCATION.asList()) == true) {
                        startLocation()
                    }
                }

                override fun noPermission(denied: MutableList<String>?, never: Boolean) {
                    // When the user has refused permanently, a different message is shown than for
                    // an ordinary refusal.
                    if (never) {
                        Toast.makeText(requireActivity(), "\u6743\u9650\u83b7\u53d6\u5931\u8d25\uff0c\u524d\u5f80\u6743\u9650\u8bbe\u7f6e\u8fdb\u884c\u5f00\u542f", Toast.LENGTH_SHORT).show()
                    } else {
                        Toast.makeText(requireActivity(), "\u6743\u9650\u83b7\u53d6\u5931\u8d25", Toast.LENGTH_SHORT).show()
                    }
                }
            })

        // Both carousels are found through mRootView rather than the synthetic properties, because
        // their generic types must be given.
        bannerView = mRootView!!.findViewById(R.id.bannerView)
        loadBanner()

        // Four columns, so the seven categories plus the extra entry fill two rows.
        rv_type.layoutManager =
            GridLayoutManager(activity, 4)
        loadTypes()

        littleBanner = mRootView!!.findViewById(R.id.littleBanner)
        loadLittleBanner()

        loadNews()

        loadMiddleBlocks()

        loadSecKillTime()

        // Two columns for the recommended goods.
        rv_optimization.layoutManager =
            GridLayoutManager(activity, 2)
        // Pause image loading while the list scrolls
        rv_optimization.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    Glide.with(activity!!).resumeRequests()
                } else {
                    Glide.with(activity!!).pauseRequests()
                }
            }
        })
        // Item clicks open the product page with the product's id and image; the store extra is an
        // empty string.
        adapter = CommodityAdapter(activity!!)
        rv_optimization.adapter = adapter
        adapter!!.setOnItemClickListener(object : CommodityAdapter.ItemClickListener {
            override fun onItemClick(pos: Int, model: HomeCommoditiesBean.HomeCommoditiesModel) {

                startActivity<CommodityDetailsAty>(
                    "commodityId" to model.id,
                    "commodityHead" to model.img,
                    "store" to ""
                )

            }
        })

        // The version check runs last; when no update is needed it may show the one-time guide
        // over rl_goods.
        checkVersion()
    }

    /**
     * Fills the main carousel; with no network it returns at once, and a failed request leaves the
     * carousel as it was.
     */
    private fun loadBanner() {
        if (NetworkChecker.isNetworkUnavailable(activity!!)) {
            return
        }

        OkHttpUtils.get().url("http://203.0.113.1:8091/sysPublicImages/getBanner/index").build().execute(object : StringCallback() {
            override fun onResponse(response: String, id: Int) {
                // The response may arrive after the fragment's view is destroyed, and the
                // synthetic view properties need that view, so the callback stops early.
                if (view == null) return
                val banner = GsonHelper.instance.gson.fromJson(response, BannerBean::class.java)
                if (banner.status == 200) {
                    // Unlike the small banner, an empty list leaves the main carousel untouched
                    // rather than hiding it.
                    if (banner.data!!.size > 0) {
                        bannerView.run {
                            setAutoPlay(true)
                            setCanLoop(true)
                            setInterval(3000)
                            setPageStyle(32)
                            setScrollDuration(1200)
                            setIndicatorStyle(4)
                            setIndicatorGap(requireActivity().dip(8))
                            setIndicatorGravity(0)
                            setIndicatorOrientation(0)
                            setIndicatorSlideMode(0)
                            setIndicatorRadius(requireActivity().dip(4))
                            // Each page's urlType picks the target screen; any other value makes
                            // the click do nothing.
                            setOnPageClickListener(object : BannerViewPager.OnPageClickListener {
                                override fun onPageClick(position: Int) {
                                    // urlType: 1 store, 2 commodity, 3 web page
                                    when (banner.data!![position].urlType) {
                                        "1" -> {
                                            startActivity<StoreAty>(
                                                "shopId" to banner.data!![position].urlCode
                                            )
                                        }
                                        "2" -> {
                                            startActivity<CommodityDetailsAty>(
                                                "commodityId" to banner.data!![position].urlCode,
                                                "commodityHead" to banner.data!![position].img,
                                                "store" to ""
                                            )
                                        }
                                        "3" -> {
                                            // The stored USER_ID is appended as a query parameter,
                                            // e.g. a urlCode of page with USER_ID 42 gives
                                            // page?userId=42; an unset id gives an empty value.
                                            val url = (banner.data!![position].urlCode
                                                    + "?userId=" + "${preferenceStore().get("USER_ID", "")}")

                                            startActivity<AgentWebAty>(
                                                "url" to url
                                            )
                                        }
                                    }
                                }
                            })

                            // The two colours are the indicator's normal and selected colours, and
                            // the two widths below are the same pair.
                            setIndicatorSliderColor(
                                this@HomeFragment.resources.getColor(R.color.white),
                                this@HomeFragment.resources.getColor(R.color.orange)
                            )
                            setIndicatorSliderWidth(
                                requireActivity().dip(8),
                                requireActivity().dip(15)
                            )
                            // The fragment itself supplies BannerHolder instances through
                            // createViewHolder.
                            setHolderCreator(this@HomeFragment)
                            create(banner.data)
                        }
                    }
                }
            }

            override fun onError(call: Call, e: Exception, id: Int) {
                e.toString()
            }
        })
    }

    /**
     * Requests one page of recommended goods for the city in tv_city and the stored phone number;
     * with no network it returns at once.
     */
    private fun loadCommodities() {
        if (NetworkChecker.isNetworkUnavailable(activity!!)) {
            return
        }
        // Sends the city text as it stands, so it must run after onLocationChanged has set
        // tv_city, which is why initView does not call it directly.
        OkHttpUtils.get().url("http://203.0.113.1:8091/goods/getAllByPage")
            .addParams("city", tv_city.text.toString())
            .addParams("phone", "${preferenceStore().get("PHONE", "")}")
            .addParams("size", "16").build().execute(object : StringCallback() {
                override fun onResponse(response: String, id: Int) {
                    if (view == null) return
                    val bean =
                        GsonHelper.instance.gson.fromJson(response, HomeCommoditiesBean::class.java)
                    if (bean.status == 200) {

                        commodities = bean.data
                        if (commodities != null && commodities!!.size > 0) {
                            rl_optimization.visibility = View.VISIBLE
                            rv_optimization.visibility = View.VISIBLE

                            // A short page means no more goods: e.g. 10 items disables load more,
                            // while exactly 16 keeps it enabled.
                            if (commodities!!.size < 16) {
                                refreshLayout.setEnableLoadMore(false)
                            } else {
                                refreshLayout.setEnableLoadMore(true)
                            }

                            // The adapter gets the new list together with the isLoadMore flag,
                            // then redraws the whole grid.
                            adapter!!.updateList(commodities!!, isLoadMore)
                            adapter!!.notifyDataSetChanged()

                        } else {
                            // An empty or missing list hides the goods header and grid and turns
                            // load more off.
                            rl_optimization.visibility = View.GONE
                            rv_optimization.visibility = View.GONE
                            refreshLayout.setEnableLoadMore(false)
                        }

                    }
                }

                override fun onError(call: Call, e: Exception, id: Int) {
                    e.toString()
                }
            })
    }

    /**
     * Builds the category grid from the server's category list; with no network it returns at
     * once.
     */
    private fun loadTypes() {
        if (NetworkChecker.isNetworkUnavailable(activity!!)) {
            return
        }

        OkHttpUtils.get().url("http://203.0.113.1:8091/goodsType/getAll").build().execute(object : StringCallback() {
            override fun onResponse(response: String, id: Int) {
                if (view == null) return
                val bean = GsonHelper.instance.gson.fromJson(response, CommodityTypeBean::class.java)
                if (bean.status == 200) {
                    val mTempList =
                        ArrayList<CommodityTypeBean.CommodityTypeModel>()
                    // Only goodsType 1 entries count, in server order: e.g. nine matching entries
                    // keep the first seven, three matching keep all three.
                    for (i in bean.data!!.indices) {
                        // At most seven types are shown
                        if (mTempList.size == 7) {
                            break
                        }
                        if (bean.data!![i].goodsType == 1) {
                            mTempList.add(bean.data!![i])
                        }
                    }
                    // A full row gets an extra "more" entry
                    if (mTempList.size == 7) {
                        // The extra entry sits at index 7, which is the position the click handler
                        // below sends to the more screen.
                        val addModel = CommodityTypeBean.CommodityTypeModel().apply {
                            this.id = "more"
                            goodsType = -1
                            detail = "\u66f4\u591a"
                            logo = "more"
                        }
                        mTempList.add(addModel)
                    }
                    val typeAdapter = CommodityTypeAdapter(activity!!, mTempList, "no")
                    rv_type.adapter = typeAdapter
                    typeAdapter.setOnItemClickListener(object :
                            CommodityTypeAdapter.OnItemClickListener {
                            override fun onItemClick(
                                position: Int,
                                model: CommodityTypeBean.CommodityTypeModel
                            ) {
                                // Only a full row has index 7, so with fewer than seven categories
                                // every click opens a filtered goods list.
                                if (position == 7) {
                                    startActivity<MoreAty>(
                                        "MoreAty" to "home"
                                    )
                                } else {
                                    // Filters the goods list by this category's id; other is 2 and
                                    // the two material and style filters are the wildcard %.
                                    startActivity<CommoditiesListAty>(
                                        "word" to "",
                                        "CZ" to "%",
                                        "FG" to "%",
                                        "otherCode" to "${model.id}",
                                        "other" to 2
                                    )
                                }
                            }
                        })
                }
            }


            override fun onError(call: Call, e: Exception, id: Int) {
                e.toString()
            }
        })
    }

    /**
     * Fills the four promotion blocks with text from the response's zdms, fxhh and xpfb groups and
     * with its images list.
     */
    private fun loadMiddleBlocks() {
        if (NetworkChecker.isNetworkUnavailable(activity!!)) {
            return
        }

        OkHttpUtils.get().url("http://203.0.113.1:8091/goods/indexMinKill").build().execute(object : StringCallback() {
            override fun onResponse(response: String, id: Int) {
                if (view == null) return
                val bean = GsonHelper.instance.gson.fromJson(response, HomeFourMiddleBean::class.java)
                if (bean.status == 200) {
                    tv_des1.text = bean.data!!.zdms!!.top
                    tv_secKill.text = bean.data!!.zdms!!.bottom
                    tv_des4.text = bean.data!!.fxhh!!.top
                    tv_des5.text = bean.data!!.fxhh!!.right
                    tv_specialOffer.text = bean.data!!.fxhh!!.bottom
                    tv_des6.text = bean.data!!.xpfb!!.top
                    tv_des7.text = bean.data!!.xpfb!!.right
                    tv_release.text = bean.data!!.xpfb!!.bottom
                    // Expects at least eight image URLs, which go in order into iv1 to iv8; iv1
                    // and iv2 belong to the first block, iv3 and iv4 to the second, and so on, as
                    // onClick shows.
                    val images = bean.data!!.images!!

                    Glide.with(this@HomeFragment).load(images[0])
                        .into(iv1)
                    Glide.with(this@HomeFragment).load(images[1])
                        .into(iv2)
                    Glide.with(this@HomeFragment).load(images[2])
                        .into(iv3)
                    Glide.with(this@HomeFragment).load(images[3])
                        .into(iv4)
                    Glide.with(this@HomeFragment).load(images[4])
                        .into(iv5)
                    Glide.with(this@HomeFragment).load(images[5])
                        .into(iv6)
                    Glide.with(this@HomeFragment).load(images[6])
                        .into(iv7)
                    Glide.with(this@HomeFragment).load(images[7])
                        .into(iv8)
                }
            }

            override fun onError(call: Call, e: Exception, id: Int) {
                e.toString()
            }
        })
    }

    /**
     * Feeds the switching text view with each news item's top text, one item at a time.
     */
    private fun loadNews() {
        if (NetworkChecker.isNetworkUnavailable(activity!!)) {
            return
        }

        OkHttpUtils.get().url("http://203.0.113.1:8091/sysInformation/getAll").build().execute(object : StringCallback() {
            override fun onResponse(response: String, id: Int) {
                if (view == null) return
                val bean = GsonHelper.instance.gson.fromJson(response, HomeNewsBean::class.java)
                if (bean.status == 200) {
                    if (bean.data != null) {
                        if (bean.data!!.size > 0) {
                            // The array has one slot per news item, filled in the same order, so
                            // the size check that follows always holds.
                            val s = arrayOfNulls<String>(bean.data!!.size)
                            for (i in 0 until bean.data!!.size) {
                                s[i] = bean.data!![i].top
                            }
                            if (s.size == bean.data!!.size) {
                                textSwitchView.setResources(s)
                                // Each text stays for 3000 ms before switching.
                                textSwitchView.setTextStillTime(3000)
                            }
                        }
                    }
                }
            }

            override fun onError(call: Call, e: Exception, id: Int) {
                e.toString()
            }
        })
    }

    /**
     * Routes every click registered in initListeners; each promotion block opens the same screen
     * from its header, its label or either of its two images.
     */
    override fun onClick(v: View) {
        when (v.id) {
            R.id.ll_search -> {
                startActivity<SearchAty>()
            }
            // Opens the chat list when logged in, otherwise asks to log in
            R.id.rl_news, R.id.textSwitchView -> {
                // LOGIN_STATUS defaults to false, so a user who never logged in gets the login
                // dialog.
                val isLoginSuccess = preferenceStore().get("LOGIN_STATUS", false) as Boolean

                if (isLoginSuccess) {
                    RongIM.getInstance().getConversationList(object :
                            RongIMClient.ResultCallback<List<Conversation>>() {
                            override fun onError(errorCode: RongIMClient.ErrorCode?) {
                                errorCode.toString()
                            }

                            override fun onSuccess(list: List<Conversation>?) {
                                // Each conversation partner is looked up in turn, and loadRongUser
                                // opens the list once the last lookup returns.
                                if (list != null && list.isNotEmpty()) {
                                    for (i in list.indices) {
                                        val targetId = list[i].targetId
                                        loadRongUser(targetId, i, list.size)
                                    }
                                } else {
                                    // With no conversations there is nothing to look up, so the
                                    // list opens at once, with the same type map that loadRongUser
                                    // uses.
                                    val conversationType: MutableMap<String, Boolean> =
                                        HashMap()
                                    conversationType[Conversation.ConversationType.PRIVATE.value.toString()] =
                                        false
                                    RongIM.getInstance().startConversationList(
                                        activity,
                                        conversationType
                                    )
                                }
                            }
                        })

                } else {
                    LoginDialog(activity!!).show()
                }
            }
            R.id.rl_secKill -> {
                startActivity<PunctualSecKillAty>()
            }
            R.id.iv1, R.id.iv2 -> {
                startActivity<PunctualSecKillAty>()
            }
            R.id.rl_goods -> {
                startActivity<MillionSubsidiesAty>()
            }
            R.id.iv3, R.id.iv4 -> {
                startActivity<MillionSubsidiesAty>()
            }
            R.id.ll_specialOffer, R.id.tv_specialOffer -> {
                startActivity<GroupGoodsAty>()
            }
            R.id.iv5, R.id.iv6 -> {
                startActivity<GroupGoodsAty>()
            }
            R.id.ll_release, R.id.tv_release -> {
                startActivity<NewProductReleaseAty>()
            }
            R.id.iv7, R.id.iv8 -> {
                startActivity<NewProductReleaseAty>()
            }
            R.id.iv_top -> {
                // Returns to the same offset of 20 that initView scrolls to, not to 0.
                scrollView.smoothScrollTo(0, 20)
            }
        }
    }

    /**
     * Releases what outlives the view: the location client and the countdown timer, whose onFinish
     * would otherwise keep requesting new sale times.
     */
    override fun onDestroy() {
        super.onDestroy()
        locationClient?.run {
            stopLocation()
            onDestroy()
        }

        countDownTimer?.run {
            cancel()
            countDownTimer = null
        }
    }

    /**
     * A successful fix sets the city and starts the first goods request; any other error code
     * shows a message dialog instead, and goods are not loaded.
     */
    override fun onLocationChanged(aMapLocation: AMapLocation) {
        if (aMapLocation.errorCode == AMapLocation.LOCATION_SUCCESS) {
            var city = aMapLocation.city
            // Drop the trailing city suffix
            if (city.last().toString() == "\u5e02") {
                city = city.substring(0, city.length - 1)
            }
            tv_city.text = city
            loadCommodities()
            aMapLocation.longitude.toString()
            aMapLocation.latitude.toString()
        } else {
            val alertDialog = MessageDialog(activity!!)
            alertDialog.showMessage(
                "\u8bf7\u624b\u52a8\u6253\u5f00\u72b6\u6001\u680f\u4e2d\u7684\u4f4d\u7f6e\u4fe1\u606f\u5f00\u5173\uff0c\u5e76\u91cd\u65b0\u8fdb\u5165App",
                R.mipmap.iv_exclamatory_mark
            )
            // The dialog is cancelled straight after showMessage returns.
            alertDialog.cancel()
            val errText = "ErrCode:" + aMapLocation.errorCode + ",errInfo:" + aMapLocation.errorInfo
        }
    }

    /**
     * Carousels stop auto-play while the screen is hidden and resume in onResume.
     */
    override fun onPause() {
        super.onPause()
        bannerView.stopLoop()
        littleBanner.stopLoop()
    }

    /**
     * Besides restarting the carousels, reacts to flags other screens leave in preferences when
     * they want the user brought to the orders screen.
     */
    override fun onResume() {
        super.onResume()
        bannerView.startLoop()
        littleBanner.startLoop()

        // The OrderSubmission flag acts only when its value is home; it is removed first so the
        // jump happens once, then tab 4 is selected and the orders screen opens on page 2.
        if ("${preferenceStore().get("OrderSubmission", "")}".length > 0) {
            if ("${preferenceStore().get("OrderSubmission", "")}" == "home") {
                preferenceStore().remove("OrderSubmission")

                val mainActivity = activity as MainActivity
                mainActivity.selectTab(4, 4)
                mainActivity.showTab(4)

                startActivity<OrderAty>(
                    "currentItem" to 2
                )
            }
        }

        // Same pattern for CancelPayment, which opens the orders screen on page 1 instead.
        if ("${preferenceStore().get("CancelPayment", "")}".length > 0) {
            if ("${preferenceStore().get("CancelPayment", "")}" == "home") {
                preferenceStore().remove("CancelPayment")

                val mainActivity = activity as MainActivity
                mainActivity.selectTab(4, 4)
                mainActivity.showTab(4)

                startActivity<OrderAty>(
                    "currentItem" to 1
                )
            }
        }

    }

    /**
     * Fills the small carousel; any response that is not 200, has no data or has an empty list
     * hides it.
     */
    private fun loadLittleBanner() {
        if (NetworkChecker.isNetworkUnavailable(activity!!)) {
            return
        }

        OkHttpUtils.get().url("http://203.0.113.1:8091/sysPublicImages/getBanner/little").build().execute(object : StringCallback() {
            override fun onResponse(response: String, id: Int) {
                if (view == null) return
                val banner = GsonHelper.instance.gson.fromJson(response, BannerBean::class.java)
                if (banner.status == 200) {
                    if (banner.data != null) {
                        if (banner.data!!.size > 0) {

                            littleBanner.visibility = View.VISIBLE

                            littleBanner.run {
                                setAutoPlay(true)
                                setCanLoop(true)
                                setInterval(3000)
                                setPageStyle(0)
                                setScrollDuration(1200)
                                setIndicatorStyle(4)
                                setIndicatorGap(requireActivity().dip(8))
                                setIndicatorGravity(0)
                                setIndicatorOrientation(0)
                                setIndicatorSlideMode(0)
                                setIndicatorRadius(requireActivity().dip(4))
                                setOnPageClickListener(object : BannerViewPager.OnPageClickListener {
                                    override fun onPageClick(position: Int) {
                                        // urlType: 1 store, 2 commodity, 3 web page
                                        when (banner.data!![position].urlType) {
                                            "1" -> {
                                                startActivity<StoreAty>(
                                                    "shopId" to banner.data!![position].urlCode
                                                )
                                            }
                                            "2" -> {
                                                startActivity<CommodityDetailsAty>(
                                                    "commodityId" to banner.data!![position].urlCode,
                                                    "commodityHead" to banner.data!![position].img,
                                                    "store" to ""
                                                )
                                            }
                                            "3" -> {
                                                val url = (banner.data!![position].urlCode
                                                        + "?userId=" + "${preferenceStore().get("USER_ID", "")}")

                                                startActivity<AgentWebAty>(
                                                    "url" to url
                                                )
                                            }
                                        }
                                    }
                                })

                                // Both indicator colours are transparent, so this carousel shows
                                // no visible indicator.
                                setIndicatorSliderColor(this@HomeFragment.resources.getColor(R.color.transparent), this@HomeFragment.resources.getColor(R.color.transparent))
                                setIndicatorSliderWidth(
                                    requireActivity().dip(8),
                                    requireActivity().dip(15)
                                )
                                // Uses a separate holder factory with its own layout, since the
                                // fragment's createViewHolder serves the main carousel.
                                setHolderCreator(object : HolderCreator<LittleBannerHolder> {
                                    override fun createViewHolder(): LittleBannerHolder {
                                        return LittleBannerHolder()
                                    }
                                })
                                create(banner.data)
                            }
                        } else {
                            littleBanner.visibility = View.GONE
                        }
                    } else {
                        littleBanner.visibility = View.GONE
                    }
                } else {
                    littleBanner.visibility = View.GONE
                }
            }

            override fun onError(call: Call, e: Exception, id: Int) {
                e.toString()
            }
        })
    }

    // Offers an update when the server version is newer, otherwise shows the one-time guide
    private fun checkVersion() {
        if (NetworkChecker.isNetworkUnavailable(activity!!)) {
            return
        }

        OkHttpUtils.get().url("http://203.0.113.1:8091/admin/varsion").build().execute(object : StringCallback() {
            override fun onResponse(response: String, id: Int) {
                if (view == null) return
                val bean = GsonHelper.instance.gson.fromJson(response, NowVersionBean::class.java)
                if (bean.status == 200) {

                    // Dots are removed and the digits compared as whole numbers, e.g. local 1.2.3
                    // gives 123 and server 1.3.0 gives 130, so 123 < 130 offers the update.
                    val currentVersionNum = NetworkChecker.getVersionName(activity!!).replace(".", "")
                    val versionNum = bean.data!!.varsion.replace(".", "")
                    ("${currentVersionNum}+++${versionNum}")

                    if (currentVersionNum.toInt() < versionNum.toInt()) {
                        UpdateDialog(
                            activity!!,
                            bean.data!!,
                            activity!!
                        ).show()
                    } else {

                        // CurtainFlowNotShown defaults to true and is written false before the
                        // guide starts, so the guide appears at most once per install even if it
                        // is left early.
                        val curtain = preferenceStore().get("CurtainFlowNotShown", true) as Boolean
                        if (curtain) {
                            preferenceStore().put("CurtainFlowNotShown", false)

                            // One curtain step, number 1, highlights rl_goods with a rounded
                            // outline of radius 100 and padding 20, with the view_masking layout
                            // drawn above it.
                            val masking = CurtainFlow.Builder()
                            val maskingViewTask = Curtain(this@HomeFragment)
                            maskingViewTask.with(rl_goods)
                            maskingViewTask.withShape(rl_goods, RoundShape(100f))

                            maskingViewTask.withPadding(rl_goods, 20)
                            maskingViewTask.setTopView(R.layout.view_masking)
                            masking.with(1, maskingViewTask)
                            masking.create().start(object :
                                    CurtainFlow.CallBack {
                                    // The guide closes only when its tv_iKnow text is tapped.
                                    override fun onProcess(i: Int, dialog: CurtainFlowInterface?) {
                                        (dialog!!.findViewInCurrentCurtain(R.id.tv_iKnow) as TextView).setOnClickListener {
                                            dialog.finish()
                                        }
                                    }

                                    override fun onFinish() {

                                    }
                                })
                        }
                    }
                }
            }

            override fun onError(call: Call, e: Exception, id: Int) {
                e.toString()
            }
        })
    }

    /**
     * Shows the next sale session's hour and counts down to it; when the countdown ends it calls
     * itself again to fetch the following session.
     */
    private fun loadSecKillTime() {
        if (NetworkChecker.isNetworkUnavailable(activity!!)) {
            return
        }

        OkHttpUtils.get().url("http://203.0.113.1:8091/goods/MinKillTime").build().execute(object : StringCallback() {
            override fun onResponse(response: String, id: Int) {
                if (view == null) return
                val bean = GsonHelper.instance.gson.fromJson(response, SecKillTimeBean::class.java)
                if (bean.status == 200) {

                    // A next value of 0 means no session is scheduled, so the hour label is
                    // hidden, a fixed text with side padding is shown and no timer starts.
                    if (bean.data!!.next == "0") {
                        tv_session.visibility = View.GONE
                        tv_countdown.text = "\u5373\u5c06\u5f00\u59cb"
                        tv_countdown.setPadding(requireActivity().dip(10), 0,
                            requireActivity().dip(10), 0)
                        return
                    } else {
                        tv_session.visibility = View.VISIBLE
                        // The first two characters of next are taken as the hour, e.g. 14:00 gives
                        // 14 followed by the label's fixed suffix.
                        tv_session.text = "${bean.data!!.next.substring(0, 2)}\u70b9\u573a"
                    }

                    val timeInterval = "${DateUtil.formatMillis(
                        System.currentTimeMillis(), "HH:mm:ss")}"
                    val timeInterval1 = "${bean.data!!.next}:00++++$timeInterval"

                    // Both times are parsed with the same HH:mm:ss pattern, so their difference is
                    // the time left today, e.g. now 13:30:00 and next 14:00 give 1800000 ms.
                    val startTime = DateUtil.parseToMillis(timeInterval, "HH:mm:ss")
                    val endTime = DateUtil.parseToMillis("${bean.data!!.next}:00","HH:mm:ss")
                    val timeInterval2 = "$startTime" + "++++" + "$endTime"

                    val intervalTime = (endTime.toLong() - startTime.toLong())

                    // The old timer is cancelled before a new one is built, so a refresh never
                    // leaves two timers writing the same label.
                    countDownTimer?.cancel()
                    countDownTimer = object :
                            CountDownTimer(intervalTime, 1000) {
                            override fun onFinish() {
                                loadSecKillTime()
                            }

                            // Shows the remaining time within the day as HH:mm:ss
                            override fun onTick(millisUntilFinished: Long) {
                                // Splits the remaining milliseconds: e.g. 3725000 gives 1 hour, 2
                                // minutes and 5 seconds, shown as 01:02:05; whole days are dropped
                                // first.
                                val second = 1000
                                val minute = 60 * second
                                val hour = 60 * minute
                                val day = 24 * hour
                                var leave = millisUntilFinished
                                leave -= leave / day * day
                                val hou = leave / hour
                                leave -= hou * hour
                                val min = leave / minute
                                leave -= min * minute
                                val sec = leave / second

                                var setHou = "$hou"
                                var setMin = "$min"
                                var setSec = "$sec"
                                // Each part is zero-padded to two digits; an hour value of 24 or
                                // more cannot occur because days were removed.
                                if (setHou.length == 1) {
                                    setHou = "0$hou"
                                }
                                if (setMin.length == 1) {
                                    setMin = "0$min"
                                }
                                if (setSec.length == 1) {
                                    setSec = "0$sec"
                                }
                                tv_countdown.text = "$setHou:$setMin:$setSec"
                            }
                        }
                        .start()
                }
            }

            override fun onError(call: Call, e: Exception, id: Int) {
                e.toString()
            }
        })
    }

    // One-shot high-accuracy location with address lookup
    private fun startLocation() {
        locationClient = AMapLocationClient(activity)
        locationClient!!.setLocationListener(this)
        val locationOption = AMapLocationClientOption()
        // High-accuracy mode with address lookup on, which supplies the city name that
        // onLocationChanged reads.
        locationOption.locationMode = AMapLocationClientOption.AMapLocationMode.Hight_Accuracy
        locationClient!!.run {
            locationOption.isOnceLocation = true
            locationOption.isNeedAddress = true
            // Mock locations are accepted.
            locationOption.isMockEnable = true
            setLocationOption(locationOption)

            startLocation()
        }
    }

    // Pull to refresh: reloads every section
    override fun onRefresh(refreshLayout: RefreshLayout) {
        refreshLayout.finishRefresh(true)
        isLoadMore = false

        loadBanner()
        loadTypes()
        loadLittleBanner()
        loadNews()
        loadMiddleBlocks()
        loadSecKillTime()
        // Unlike initView, refresh calls loadCommodities directly, using whatever city tv_city
        // already shows.
        loadCommodities()
    }

    // Load more: requests the recommended goods again
    override fun onLoadMore(refreshLayout: RefreshLayout) {
        refreshLayout.finishLoadMore(2000)
        isLoadMore = true
        loadCommodities()
    }

    override fun getLayoutId(): Int {
        return R.layout.frag_home
    }

    override fun initListeners() {
        // Everything registered here is handled by this fragment's onClick, onRefresh and
        // onLoadMore.
        refreshLayout.setOnRefreshListener(this)
        refreshLayout.setOnLoadMoreListener(this)
        tv_city.setOnClickListener(this)
        ll_search.setOnClickListener(this)
        rl_news.setOnClickListener(this)
        textSwitchView.setOnClickListener(this)

        rl_secKill.setOnClickListener(this)
        iv1.setOnClickListener(this)
        iv2.setOnClickListener(this)

        rl_goods.setOnClickListener(this)
        iv3.setOnClickListener(this)
        iv4.setOnClickListener(this)

        ll_specialOffer.setOnClickListener(this)
        tv_specialOffer.setOnClickListener(this)
        iv5.setOnClickListener(this)
        iv6.setOnClickListener(this)

        ll_release.setOnClickListener(this)
        tv_release.setOnClickListener(this)
        iv7.setOnClickListener(this)
        iv8.setOnClickListener(this)

        iv_top.setOnClickListener(this)
    }

    // Caches the chat partner's profile and opens the chat list after the last one
    private fun loadRongUser(currentUserId: String, pos: Int, size: Int) {
        // With no network it returns before the list-opening step, so the list does not open for
        // that call.
        if (NetworkChecker.isNetworkUnavailable(activity!!)) {
            return
        }

        // the list opens after the last one, whether or not its profile came
        val openListAfterLast = {
            if (pos == size - 1) {
                val conversationType: MutableMap<String, Boolean> = HashMap()
                conversationType[Conversation.ConversationType.PRIVATE.value.toString()] =
                    false
                RongIM.getInstance().startConversationList(
                        activity, conversationType)
            }
        }
        // The partner's id is appended to the request path and the request is sent as a POST.
        OkHttpUtils.post().url("http://203.0.113.1:8091/sysInformation/getUser/" + currentUserId).build().execute(object : StringCallback() {
                override fun onResponse(response: String, id: Int) {
                    val bean = GsonHelper.instance.gson.fromJson(response, RCUserInfoBean::class.java)
                    if (bean.status == 200) {
                        // Both the outer status and the inner data code must be 200 before a
                        // profile is built from the returned name and portrait URL.
                        if (bean.data!!.code == 200) {
                            val userInfo = UserInfo(
                                currentUserId, bean.data!!.userName,
                                Uri.parse(bean.data!!.userPortrait))

                            // The provider answers only for the id just fetched and returns null
                            // for every other id; the cache is then refreshed with the new
                            // profile.
                            RongIM.setUserInfoProvider(object : RongIM.UserInfoProvider {
                                    override fun getUserInfo(id: String): UserInfo? {
                                        return if (id == userInfo.userId) userInfo else null
                                    }
                                }, true)
                            RongIM.getInstance().refreshUserInfoCache(userInfo)
                        }
                    }
                    // Runs on success and on any status, so a failed lookup for the last partner
                    // still opens the list.
                    openListAfterLast()
                }

                override fun onError(call: Call, e: Exception, id: Int) {
                    e.toString()
                    // An error response also opens the list when it is the last partner.
                    openListAfterLast()
                }
            })
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    /**
     * Called by the main carousel for each page, because initView's banner setup passes this
     * fragment to setHolderCreator.
     */
    override fun createViewHolder(): BannerHolder {
        return BannerHolder()
    }

    /**
     * Page view for the main carousel; inner so it can load images through this fragment's Glide
     * request manager.
     */
    inner class BannerHolder : ViewHolder<BannerBean.BannerModel> {
        override fun getLayoutId(): Int {
            return R.layout.item_banner
        }

        /**
         * MATRIX scaling draws the image at its own size from the top-left corner without fitting
         * it to the view; the line colour shows until it loads.
         */
        override fun onBind(view: View?, data: BannerBean.BannerModel?, pos: Int, size: Int) {
            val iv = view!!.findViewById<ImageView>(R.id.iv)
            iv.scaleType = ImageView.ScaleType.MATRIX
            Glide.with(this@HomeFragment).load(data!!.img)
                .placeholder(R.color.line)
                .into(iv)
        }
    }

    /**
     * Page view for the small carousel, built by the anonymous factory in loadLittleBanner with
     * its own layout.
     */
    inner class LittleBannerHolder : ViewHolder<BannerBean.BannerModel> {
        override fun getLayoutId(): Int {
            return R.layout.item_little_banner
        }

        /**
         * Loads the page image with the same placeholder but keeps the scale type set by
         * item_little_banner.
         */
        override fun onBind(view: View?, data: BannerBean.BannerModel?, pos: Int, size: Int) {
            val iv = view!!.findViewById<ImageView>(R.id.iv)
            Glide.with(this@HomeFragment).load(data!!.img)
                .placeholder(R.color.line)
                .into(iv)
        }
    }
}
