/*
 * Shows one commodity's detail page. initView reads the commodity id and flags from the Intent,
 * stacks three inflated "floors" in a scroll view and starts loadDetails, whose response fills the
 * banner, texts and detail images and then chains the two recommendation grids. The TabLayout and
 * the scroll view drive each other through the shared touchActive flag, the floor offsets and
 * currentTab, so whichever area the user last touched leads and the other follows. Cart, buy,
 * store, chat and group actions check the stored LOGIN_STATUS and open the inner dialogs or other
 * activities. Every server call goes through OkHttpUtils, with callbacks that update views when
 * the response arrives.
 */
package com.dorrilor.homefurnishing.activity

import android.Manifest
import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.PointF
import android.net.Uri
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.android.material.tabs.TabLayout
import com.hjq.permissions.OnPermission
import com.hjq.permissions.XXPermissions
import com.dorrilor.homefurnishing.MyApplication
import com.dorrilor.homefurnishing.R
import com.dorrilor.homefurnishing.base.BaseAty
import com.dorrilor.homefurnishing.bean.BaseBean
import com.dorrilor.homefurnishing.bean.CommodityDetailsBean
import com.dorrilor.homefurnishing.bean.GroupGoodsBean
import com.dorrilor.homefurnishing.bean.LookAndLookBean
import com.dorrilor.homefurnishing.bean.SingleDataBean
import com.dorrilor.homefurnishing.view.ObservableScrollView
import com.dorrilor.homefurnishing.view.likebutton.LikeButton
import com.dorrilor.homefurnishing.view.likebutton.OnLikeListener
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject
import com.zhpan.bannerview.BannerViewPager
import com.zhy.http.okhttp.OkHttpUtils
import com.zhy.http.okhttp.callback.StringCallback

import com.davemorrissey.labs.subscaleview.ImageSource
import com.davemorrissey.labs.subscaleview.ImageViewState
import com.davemorrissey.labs.subscaleview.SubsamplingScaleImageView

import java.io.ByteArrayOutputStream
import java.io.File

import kotlinx.android.synthetic.main.aty_commoditydetails.*
import kotlinx.android.synthetic.main.item_floor_first.*
import kotlinx.android.synthetic.main.item_floor_second.*
import kotlinx.android.synthetic.main.item_floor_third.*

import org.json.JSONObject

import unnamed.BaseDialog
import unnamed.LookAndLookAdapter
import unnamed.GsonHelper
import unnamed.LoginDialog
import unnamed.MessageDialog
import unnamed.NetworkChecker
import com.bumptech.glide.load.resource.bitmap.CircleCrop
import com.bumptech.glide.request.RequestOptions
import com.scwang.smartrefresh.layout.listener.OnRefreshListener
import unnamed.ImagePreview
import okhttp3.Call
import androidx.core.content.ContextCompat
import com.bumptech.glide.Glide
import com.bumptech.glide.request.target.SimpleTarget
import com.scwang.smartrefresh.layout.api.RefreshLayout
import com.bumptech.glide.load.resource.bitmap.RoundedCorners
import com.bumptech.glide.request.transition.Transition
import okhttp3.FormBody
import com.zhpan.bannerview.holder.HolderCreator
import com.zhpan.bannerview.holder.ViewHolder
import unnamed.DensityUtils
import org.jetbrains.anko.internals.AnkoInternals
import okhttp3.MediaType.Companion.toMediaType

/**
 * The activity implements its listener interfaces itself so initData can pass this to every
 * widget. HolderCreator lets the banner ask this activity for a BannerHolder for each page.
 */
class CommodityDetailsAty : BaseAty(), View.OnTouchListener, TabLayout.OnTabSelectedListener,
        ObservableScrollView.ScrollViewListener,
    HolderCreator<CommodityDetailsAty.BannerHolder>, OnLikeListener, OnRefreshListener {

    override fun getLayoutId(): Int = R.layout.aty_commoditydetails
    /**
     * Handed to GroupDetailAty by start_group. It is set from the "model" extra, built in
     * loadDetails when still unset, or replaced in the look-and-look click handler; being
     * lateinit, reading it before any of these throws.
     */
    lateinit var groupModel: GroupGoodsBean.HomeCommoditiesModel
    /**
     * The three floors are added to containerLl in tab order, so tab positions 0, 1 and 2 map to
     * the first, second and third floor in both onTabSelected and onScrollChanged.
     */
    private lateinit var firstFloor: ViewGroup
    private lateinit var secondFloor: ViewGroup
    private lateinit var thirdFloor: ViewGroup
    // Screen offsets of the second and third floors relative to the first, used to sync tabs and scrolling
    private var secondFloorOffset = 0
    private var thirdFloorOffset = 0
    /**
     * Written only in onTabSelected. onScrollChanged compares against it so a tab is selected only
     * when the scroll position moves into a different floor, not on every scroll event.
     */
    private var currentTab = 0
    private lateinit var bannerView: BannerViewPager<String, BannerHolder>
    /**
     * Holds the last parsed detail response even when its status is not 200, and stays null until
     * the first response. The click handlers check details.data before opening any dialog that
     * reads it.
     */
    var details: CommodityDetailsBean? = null
    /**
     * Empty means the shop phone has not been fetched yet: the first ll_phone tap calls
     * loadShopPhone, and later taps open CallDialog directly with the cached number.
     */
    private var phone = ""
    /**
     * Read in initView and applied to ll_subsidy only once the details response arrives.
     */
    private var isMillionSubsidy = false

    /**
     * Chooses group_operation or common_operation before details load; loadDetails may switch the
     * bar again based on the shop in the response.
     */
    private var isGroupType = false

    /**
     * Key for the detail, footprint, collection, cart, neighbor and share requests. When it is
     * empty, initView starts no detail load.
     */
    private var commodityId = ""

    /**
     * Image URL supplied by the caller. CartDialog shows it, and loadDetails uses it as
     * groupModel's image when the goods has no banner.
     */
    private var commodityHead = ""

    /**
     * When non-empty, tapping rl_store does nothing; recommendation taps open new pages with an
     * empty store so their store row stays usable.
     */
    private var store = ""
    /**
     * Reads the extras, builds tabs and floors, then starts loading. The floors must be in
     * containerLl before any of their views is touched, because the synthetic properties for
     * item_floor_* views are looked up through the activity's view tree.
     */
    override fun initView() {
        if(intent != null){
            commodityId=intent.getStringExtra("commodityId")
            commodityHead = intent.getStringExtra("commodityHead")
            isGroupType = intent.getBooleanExtra("isGroupType",false)
            store = intent.getStringExtra("store")
            // The "model" extra is optional; it is cast to HomeCommoditiesModel when present, and
            // otherwise groupModel stays unset until loadDetails or a look-and-look click sets it.
            val model = intent.getSerializableExtra("model")
            if (model != null) {
                this.groupModel = model as GroupGoodsBean.HomeCommoditiesModel
            }
        }
        // The tabs are added in the same order as the floors below, since tab position is used
        // directly as the floor index.
        tabLayout.addTab(tabLayout.newTab().apply { setText("\u5b9d\u8d1d") })
        tabLayout.addTab(tabLayout.newTab().apply { setText("\u8be6\u60c5") })
        tabLayout.addTab(tabLayout.newTab().apply { setText("\u63a8\u8350") })
        firstFloor = LayoutInflater.from(this).inflate(R.layout.item_floor_first,null) as ViewGroup
        secondFloor = LayoutInflater.from(this).inflate(R.layout.item_floor_second,null) as ViewGroup
        thirdFloor = LayoutInflater.from(this).inflate(R.layout.item_floor_third,null) as ViewGroup
        containerLl.addView(firstFloor)
        containerLl.addView(secondFloor)
        containerLl.addView(thirdFloor)
        if(isGroupType){
            group_operation.visibility = View.VISIBLE
            common_operation.visibility = View.GONE
        }else{
            group_operation.visibility = View.GONE
            common_operation.visibility = View.VISIBLE
        }
        // The subsidy flag is consumed once
        if(presenter!!.get("MillionSubsidies", "").toString() == "MillionSubsidies"){
            isMillionSubsidy = true
            presenter!!.remove("MillionSubsidies")
        }
        bannerView = findViewById(R.id.bannerView)
        // The loading dialog is shown only here; both loadDetails callbacks dismiss it. With an
        // empty id the page keeps its layout defaults.
        if (commodityId.isNotEmpty()) {
            showLoadingDialog()
            loadDetails()
        }
        // The footprint call sends USER_ID, so it runs only for logged-in users; guests get the
        // not-login icon in place of the like button.
        if (presenter!!.get("LOGIN_STATUS", false) as Boolean){
            bt_collection.visibility = View.VISIBLE
            iv_notLogin.visibility=View.GONE
            addFootprint()
        }else{
            bt_collection.visibility = View.GONE
            iv_notLogin.visibility=View.VISIBLE
        }
    }

    override fun initData() {
        refreshLayout.setOnRefreshListener(this)
        // Touches on wrapperFl set touchActive true (see onTouch), and touches on the scroll view
        // set it false. The last touched area therefore decides whether a tab selection scrolls
        // the page or scrolling selects the tab.
        wrapperFl.setOnTouchListener(this)
        tabLayout.addOnTabSelectedListener(this)
        scrollView.setScrollViewListener(this)
        // Returning false leaves the event unconsumed, so the scroll view still scrolls normally
        // after the flag is cleared.
        scrollView.setOnTouchListener { _, _ ->
            touchActive = false
            return@setOnTouchListener false
        }
        ll_back.setOnClickListener(this)
        ll_share.setOnClickListener(this)
        bt_collection.setOnLikeListener(this)
        iv_notLogin.setOnClickListener(this)
        tv_nearby.setOnClickListener(this)
        ll_model.setOnClickListener(this)
        ll_style.setOnClickListener(this)
        ll_ship.setOnClickListener(this)
        rl_store.setOnClickListener(this)
        ll_advisory.setOnClickListener(this)
        ll_phone.setOnClickListener(this)
        tv_addCart.setOnClickListener(this)
        tv_buy.setOnClickListener(this)
        group_buy.setOnClickListener(this)
        start_group.setOnClickListener(this)
    }

    /**
     * Dispatches by view id. Most actions first check LOGIN_STATUS and show LoginDialog otherwise,
     * and those reading details also require details.data, so nothing opens before a detail
     * response has arrived.
     */
    override fun onClick(v: View) {
        when (v.id) {
            R.id.ll_back -> finish()
            R.id.ll_advisory -> if (presenter!!.get("LOGIN_STATUS",false) as Boolean) {
                // Needs the ry entry of the details. notifyContact and openChat start separate
                // requests, and neither waits for the other.
                if (details!=null&&details!!.data!=null&&details!!.data!!.ry!=null){
                    notifyContact()
                    openChat(details!!.data!!.ry!!.ryId)
                }
            } else {
                LoginDialog(this).show()
            }
            R.id.ll_phone -> if (phone.isEmpty()) loadShopPhone() else {
                CallDialog(this).show()
            }
            R.id.ll_share -> ShareDialog(this,tv_name.text.toString()).show()
            R.id.iv_notLogin -> LoginDialog(this).show()
            R.id.tv_nearby -> {
                AnkoInternals.internalStartActivity(this, ExperienceStoreAty::class.java, arrayOf(
                        "commodityId" to commodityId
                ))
            }
            // All three rows open the same specification dialog, and only when goodsInfo is
            // present.
            R.id.ll_style, R.id.ll_model, R.id.ll_ship -> {
                if (details!=null&&details!!.data!=null&&details!!.data!!.goodsInfo!=null){
                    GoodsInfoDialog(this,details!!.data!!.goodsInfo!!).show()
                }
            }
            // CartDialog with buyType 1 adds to the cart through addToCart; tv_buy and group_buy
            // pass 2, which opens ConfirmOrderAty instead. All three pass commodityHead as the
            // dialog image.
            R.id.tv_addCart -> if (presenter!!.get("LOGIN_STATUS",false) as Boolean){
                if (details!=null&&details!!.data!=null){
                    CartDialog(this,1,details!!,commodityHead).show()
                }
            }else{
                LoginDialog(this).show()
            }
            R.id.tv_buy -> if (presenter!!.get("LOGIN_STATUS",false) as Boolean){
                if (details!=null&&details!!.data!=null){
                    CartDialog(this,2,details!!,commodityHead).show()
                }
            }else{
                LoginDialog(this).show()
            }
            R.id.rl_store -> if (presenter!!.get("LOGIN_STATUS",false) as Boolean){
                // Navigation to StoreAty happens only when no store extra was given and shopInfo
                // exists; otherwise the tap does nothing.
                if (store.isEmpty()){
                    if (details!=null&&details!!.data!=null&&details!!.data!!.shopInfo!=null){
                        AnkoInternals.internalStartActivity(this, StoreAty::class.java, arrayOf(
                            "shopId" to details!!.data!!.shopInfo!!.shopId
                        ))
                    }
                }
            }else{
                LoginDialog(this).show()
            }
            R.id.start_group -> if (presenter!!.get("LOGIN_STATUS",false) as Boolean){
                // Passes groupModel, which must already be set by the extra, loadDetails or a
                // look-and-look click.
                AnkoInternals.internalStartActivity(this, GroupDetailAty::class.java, arrayOf(
                        "model" to groupModel
                ))
            }else{
                LoginDialog(this).show()
            }
            R.id.group_buy ->if (presenter!!.get("LOGIN_STATUS",false) as Boolean){
                if (details!=null&&details!!.data!=null){
                    CartDialog(this,2,details!!,commodityHead).show()
                }
            }else{
                LoginDialog(this).show()
            }
        }
    }

    /**
     * Records the commodity in the user's footprint.
     */
    private fun addFootprint(){
        // Sends a GET with the goods id and the stored user id. Both callbacks leave the UI
        // untouched, so the page looks the same whether the record succeeds or fails.
        if (NetworkChecker.isNetworkUnavailable(this)) return
        OkHttpUtils
                .get()
                .url("http://203.0.113.10:8091/sysUserAdminFootLl/inOne")
                .addParams("goodsId",commodityId)
                .addParams("id",presenter!!.get("USER_ID","").toString())
                .build()
                .execute(object : StringCallback() {
                    override fun onResponse(response: String?, id: Int) {
                    }

                    override fun onError(call: Call?, e: Exception?, id: Int) {
                        e.toString()
                    }
                })
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // For request code 200 the login state is read again. When logged in, the like button
        // replaces the not-login icon and loadCollectionState refreshes its state from the server.
        when(requestCode){
            200 ->
                if (presenter!!.get("LOGIN_STATUS",false) as Boolean){
                    bt_collection.visibility = View.VISIBLE
                    iv_notLogin.visibility=View.GONE
                    loadCollectionState()
                }else{
                    bt_collection.visibility = View.GONE
                    iv_notLogin.visibility=View.VISIBLE
                }
        }
    }

    /**
     * LikeButton changes its own look; this handler and unLiked only send the add or delete
     * request, and neither callback reads the response.
     */
    override fun liked(likeButton: LikeButton?) {
        addCollection()
    }

    override fun unLiked(likeButton: LikeButton?) {
        removeCollection()
    }

    private fun removeCollection(){
        if (NetworkChecker.isNetworkUnavailable(this)) return
        // The delete call sends code "1" and the commodity id as a form body, with the user id in
        // the path. The same "1" is the code in addCollection and the type in loadCollectionState.
        val body = FormBody.Builder().run {
            add("code","1")
            add("id",commodityId)
            build()
        }
        OkHttpUtils
                .delete()
                .url("http://203.0.113.10:8091/sysUserCol/delete/"+presenter!!.get("USER_ID","").toString())
                .requestBody(body)
                .build()
                .execute(object : StringCallback() {
                    override fun onResponse(response: String?, id: Int) {
                    }

                    override fun onError(call: Call?, e: Exception?, id: Int) {
                        e.toString()
                    }
                })
    }

    private fun addCollection(){
        if (NetworkChecker.isNetworkUnavailable(this)) return
        // The add call sends a JSON body instead: a fixed id "0", code "1", the user id, and the
        // commodity id under the key "enum".
        val jsonObject = JSONObject().apply {
            put("id","0")
            put("code","1")
            put("user",presenter!!.get("USER_ID","").toString())
            put("enum",commodityId)
        }
        OkHttpUtils
            .postString()
            .url("http://203.0.113.10:8091/sysUserCol/add")
            .content(jsonObject.toString())
            .mediaType("application/json".toMediaType())
            .build()
            .execute(object : StringCallback() {
                override fun onResponse(response: String?, id: Int) {
                }

                override fun onError(call: Call?, e: Exception?, id: Int) {
                    e.toString()
                }
            })
    }

    /**
     * Fetches the detail JSON into details. On status 200 with data it fills every floor, then
     * chains loadLookAndLook with the shop id and loadNeighborGoods. onRefresh calls it again, so
     * each step overwrites or rebuilds what an earlier run drew.
     */
    private fun loadDetails(){
        if (NetworkChecker.isNetworkUnavailable(this)) return
        OkHttpUtils.get().url("http://203.0.113.10:8091/goods/getOne/"+commodityId).build().execute(object :StringCallback(){
            override fun onResponse(response: String?, id: Int) {
                // Dismissing first means the loading dialog also closes when the status check
                // fails or data is null.
                dismissLoadingDialog()
                val item = GsonHelper.instance.gson.fromJson(response,CommodityDetailsBean::class.java)
                details = item
                if (item.status == 200 && item.data != null) {
                    // Goods of shop 1149 use the group-buy operation bar
                    if (item.data?.shopInfo?.shopId.equals("1149")) {
                        // 发起拼团 hands groupModel on; built from this goods where no "model" came in
                        if (!::groupModel.isInitialized) groupModel = GroupGoodsBean.HomeCommoditiesModel().apply {
                            img = item.data!!.goodsBanner?.firstOrNull() ?: commodityHead
                            price = item.data!!.price
                            this.id = commodityId
                            name = item.data!!.goodsName
                        }
                        group_operation.visibility = View.VISIBLE
                        common_operation.visibility = View.GONE
                    }else {
                        group_operation.visibility = View.GONE
                        common_operation.visibility = View.VISIBLE
                    }
                    // The banner is configured and created only for a non-empty goodsBanner list;
                    // otherwise it is hidden and iv_empty is shown.
                    if (item.data!!.goodsBanner!=null&&item.data!!.goodsBanner!!.size>0){
                        bannerView.visibility=View.VISIBLE
                        iv_empty.visibility=View.GONE
                        bannerView.setAutoPlay(true)
                        bannerView.setCanLoop(true)
                        bannerView.setInterval(3000)
                        bannerView.setPageStyle(0)
                        bannerView.setScrollDuration(1200)
                        bannerView.setIndicatorStyle(4)
                        bannerView.setIndicatorGap(DensityUtils.dpToPx(this@CommodityDetailsAty, 8))
                        bannerView.setIndicatorGravity(0)
                        bannerView.setIndicatorOrientation(0)
                        bannerView.setIndicatorSlideMode(0)
                        bannerView.setIndicatorRadius(DensityUtils.dpToPx(this@CommodityDetailsAty, 4))
                        // Tapping a page opens the full-screen preview on the same list, starting
                        // at the tapped position.
                        bannerView.setOnPageClickListener(BannerViewPager.OnPageClickListener { position -> ImagePreview.getInstance().run {
                                    this.setContext(this@CommodityDetailsAty)
                                    this.setIndex(position)
                                    this.setImages(item.data!!.goodsBanner!!)
                                    this.setFullScreen(true)
                                    this.setShowIndicator(true)
                                    show()
                                } })
                        bannerView.setIndicatorSliderColor(this@CommodityDetailsAty.resources.getColor(R.color.white),
                                this@CommodityDetailsAty.resources.getColor(R.color.orange))
                        bannerView.setIndicatorSliderWidth(DensityUtils.dpToPx(this@CommodityDetailsAty, 8), DensityUtils.dpToPx(this@CommodityDetailsAty, 15))
                        bannerView.setHolderCreator(this@CommodityDetailsAty)
                        bannerView.create(item.data!!.goodsBanner)
                    }else{
                        bannerView.visibility=View.GONE
                        iv_empty.visibility=View.VISIBLE
                    }
                    ll_subsidy.visibility = if (isMillionSubsidy) View.VISIBLE else View.GONE
                    tv_money.text = item.data!!.price
                    tv_name.text = item.data!!.goodsName
                    // td is split on the comma and the second separator listed. For example,
                    // "a,b,c" gives three parts, so "a" and "b" are shown; "a" alone shows only
                    // tv_features1. An empty td leaves both views as laid out.
                    if (item.data!!.td.isNotEmpty()){
                        if (item.data!!.td.split(",","\uff0c").size==1){
                            tv_features1.visibility=View.VISIBLE
                            tv_features2.visibility=View.GONE
                            tv_features1.text=item.data!!.td.split(",","\uff0c")[0]
                        }else if (item.data!!.td.split(",","\uff0c").size>=2){
                            tv_features1.visibility=View.VISIBLE
                            tv_features2.visibility=View.VISIBLE
                            tv_features1.text=item.data!!.td.split(",","\uff0c")[0]
                            tv_features2.text=item.data!!.td.split(",","\uff0c")[1]
                        }else{
                            tv_features1.visibility=View.VISIBLE
                            tv_features2.visibility=View.GONE
                            tv_features1.text=item.data!!.td
                        }
                    }
                    tv_collection.text = "${item.data!!.peopleForSC}\u4eba\u6536\u85cf"
                    tv_address.text = item.data!!.address
                    // fj equal to 0 hides the nearby-store entry; any other value shows it.
                    if (item.data!!.fj == 0){
                        tv_nearby.visibility=View.GONE
                    }else{
                        tv_nearby.visibility=View.VISIBLE
                    }
                    tv_model.text=item.data!!.goodsInfo!!.xh
                    tv_style.text=item.data!!.goodsInfo!!.fg
                    tv_ship.text=item.data!!.goodsInfo!!.address

                    // The collection state is queried only for logged-in users, since the like
                    // button is hidden for guests.
                    if (presenter!!.get("LOGIN_STATUS",false) as Boolean) loadCollectionState()

                    Glide.with(this@CommodityDetailsAty).load(item.data!!.shopInfo!!.heard).placeholder(R.mipmap.iv_default_head)
                            .apply(RequestOptions.bitmapTransform(CircleCrop()))
                            .into(iv_storeHead)


                    tv_storeName.text=item.data!!.shopInfo!!.name

                    tv_main.text=item.data!!.shopInfo!!.info

                    // Clearing ll_addImg first stops a refresh from stacking a second set of
                    // detail images under the first.
                    if (item.data!!.infoImage!=null&&item.data!!.infoImage!!.size>0){
                        ll_addImg.removeAllViews()
                        for ((index, str) in item.data!!.infoImage!!.withIndex()) {
                            val image = SubsamplingScaleImageView(this@CommodityDetailsAty).apply {
                                // The tag stores the image's position in infoImage. For example,
                                // with tags 0 and 2 already shown, image 1 counts one smaller tag
                                // and is inserted at child position 1.
                                tag = index
                                // Zoom and quick scale are off, so the images act as static long
                                // pictures inside the outer scroll view.
                                setQuickScaleEnabled(false)
                                maxScale=15f
                                setZoomEnabled( false)
                                setMinimumScaleType(SubsamplingScaleImageView.SCALE_TYPE_CUSTOM)
                            }
                            // Glide downloads to a file because SubsamplingScaleImageView loads
                            // from a file URI. The decoded bitmap is used only to read its width
                            // and height.
                            Glide.with(this@CommodityDetailsAty).download(str).into(object : SimpleTarget<File>(){
                                override fun onResourceReady(resource: File, transition: Transition<in File>?) {
                                    val w = BitmapFactory.decodeFile(resource.absolutePath).width
                                    val h = BitmapFactory.decodeFile(resource.absolutePath).height
                                    val manager = ContextCompat.getSystemService(this@CommodityDetailsAty, WindowManager::class.java)
                                    val width = if (manager != null) manager.defaultDisplay?.width else 0
                                    val height = manager?.defaultDisplay?.height ?: 0
                                    // Tall images start at the top at half scale; others fit inside
                                    if (h>=height){
                                        // h/w is integer division. A 1000x3000 image gives 3 and
                                        // takes the center-crop path, while 1000x2900 gives 2 and
                                        // uses the custom fit. Images shorter than the screen
                                        // height always take the fit branch below.
                                        if (h/w>=3){
                                            image.setMinimumScaleType(SubsamplingScaleImageView.SCALE_TYPE_CENTER_CROP)
                                            image.setImage(ImageSource.uri(Uri.fromFile(resource)), ImageViewState(0.5f, PointF(0f,0f), SubsamplingScaleImageView.ORIENTATION_0))
                                        }else{
                                            image.setMinimumScaleType(SubsamplingScaleImageView.SCALE_TYPE_CUSTOM)
                                            image.setImage(ImageSource.uri(Uri.fromFile(resource)))
                                            image.setDoubleTapZoomStyle(SubsamplingScaleImageView.ZOOM_FOCUS_CENTER_IMMEDIATE)
                                        }
                                    }else{
                                        image.setMinimumScaleType(SubsamplingScaleImageView.SCALE_TYPE_CUSTOM)
                                        image.setImage(ImageSource.uri(Uri.fromFile(resource)))
                                        image.setDoubleTapZoomStyle(SubsamplingScaleImageView.ZOOM_FOCUS_CENTER_IMMEDIATE)
                                    }
                                    // in its listed place among the images already in, whatever order they arrive in
                                    ll_addImg.addView(image, (0 until ll_addImg.childCount).count { (ll_addImg.getChildAt(it).tag as Int) < index })
                                }
                            })
                        }
                    }

                    // Both recommendation loads start only after a successful detail response,
                    // because look-and-look needs the shop id from it.
                    loadLookAndLook(item.data!!.shopInfo!!.shopId)
                    loadNeighborGoods()
                }
            }

            override fun onError(call: Call?, e: Exception?, id: Int) {
                dismissLoadingDialog()
                e.toString()
            }
        })
    }

    /**
     * Requires shopInfo from a loaded detail response. On status 200 the message field is taken as
     * the phone number and CallDialog opens at once. On other statuses phone stays empty, so the
     * next tap fetches it again.
     */
    private fun loadShopPhone(){
        if (NetworkChecker.isNetworkUnavailable(this)) return
        if (details==null||details!!.data==null||details!!.data!!.shopInfo==null) return
        showLoadingDialog()
        OkHttpUtils
                .get()
                .url("http://203.0.113.10:8091/shop/phone/"+details!!.data!!.shopInfo!!.shopId)
                .build()
                .execute(object :StringCallback(){
                    override fun onResponse(response: String?, id: Int) {
                        dismissLoadingDialog()
                        val item = GsonHelper.instance.gson.fromJson(response,BaseBean::class.java)
                        if (item.status == 200){
                            phone = item.message
                            CallDialog(this@CommodityDetailsAty).show()
                        }
                    }

                    override fun onError(call: Call?, e: Exception?, id: Int) {
                        dismissLoadingDialog()
                        e.toString()
                    }
                })
    }

    /**
     * Posts the commodity id with type "1". The button is marked liked only when data is exactly
     * the string "true"; any other value unlikes it, and a non-200 status leaves it unchanged.
     */
    private fun loadCollectionState(){
        if (NetworkChecker.isNetworkUnavailable(this)) return
        OkHttpUtils
            .post()
            .url("http://203.0.113.10:8091/sysUser/isSC/"+presenter!!.get("USER_ID","").toString())
            .addParams("id",commodityId)
            .addParams("type","1")
            .build()
            .execute(object :StringCallback(){
                override fun onResponse(response: String?, id: Int) {
                    val item = GsonHelper.instance.gson.fromJson(response,SingleDataBean::class.java)
                    if (item.status == 200){
                        bt_collection.isLiked = item.data == "true"
                    }
                }

                override fun onError(call: Call?, e: Exception?, id: Int) {
                    e.toString()
                }
            })
    }

    /**
     * Posts with only the user id in the path; the response is not read.
     */
    private fun notifyContact(){
        if (NetworkChecker.isNetworkUnavailable(this)) return
        OkHttpUtils
            .post()
            .url("http://203.0.113.10:8091/sysInformation/goutong/${presenter!!.get("USER_ID","")}")
            .build()
            .execute(object : StringCallback() {
                override fun onResponse(response: String?, id: Int) {
                }

                override fun onError(call: Call?, e: Exception?, id: Int) {
                    e.toString()
                }
            })
    }

    /**
     * Ignored while touchActive, so the smoothScrollTo started by a tab tap does not reselect tabs
     * on the way. Offsets are recomputed from the floor tops on each event because floors grow as
     * images and grids load. Example: with floors at 0, 1800 and 3500, y=2000 selects tab 1 and
     * y=3600 selects tab 2.
     */
    override fun onScrollChanged(scrollView: ObservableScrollView?, x: Int, y: Int, oldx: Int, oldy: Int) {
        if (touchActive) return
        secondFloorOffset = secondFloor.top - firstFloor.top
        thirdFloorOffset = thirdFloor.top - firstFloor.top
        if (y < secondFloorOffset) {
            if (currentTab != 0) {
                scrollView!!.computeScroll()
                tabLayout.getTabAt(0)!!.select()
            }
        } else if (y < thirdFloorOffset) {
            if (currentTab != 1) {
                scrollView!!.computeScroll()
                tabLayout.getTabAt(1)!!.select()
            }
        } else {
            if (currentTab != 2) {
                scrollView!!.computeScroll()
                tabLayout.getTabAt(2)!!.select()
            }
        }
    }

    /**
     * Fills a two-column grid with goods neighboring this commodity. Tapping one opens a new
     * detail page on top of this one with an empty store. When the list is empty or the status is
     * not 200, both the header and the grid are hidden.
     */
    private fun loadNeighborGoods(){
        if (NetworkChecker.isNetworkUnavailable(this)) return
        OkHttpUtils
            .get()
            .url("http://203.0.113.10:8091/goods/neighbor/" + commodityId)
            .build()
            .execute(object :StringCallback(){
                override fun onResponse(response: String?, id: Int) {
                    val item = GsonHelper.instance.gson.fromJson(response, LookAndLookBean::class.java)
                    if (item.status == 200){
                        if (item.data!=null&&item.data!!.size > 0){
                            ll_nextDoor.visibility = View.VISIBLE
                            rv_nextDoor.visibility =View.VISIBLE
                            val manager = GridLayoutManager(this@CommodityDetailsAty,2)
                            rv_nextDoor.layoutManager = manager
                            // Glide.with(this activity) is one request manager for the page, so
                            // pausing while the grid moves also holds back banner and detail-image
                            // loads until scrolling stops.
                            rv_nextDoor.addOnScrollListener(object : RecyclerView.OnScrollListener(){
                                override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                                    if (newState== RecyclerView.SCROLL_STATE_IDLE){
                                        Glide.with(this@CommodityDetailsAty).resumeRequests()
                                    }else{
                                        Glide.with(this@CommodityDetailsAty).pauseRequests()
                                    }
                                }
                            })
                            val rg = LookAndLookAdapter(this@CommodityDetailsAty,item.data!!)
                            rv_nextDoor.adapter = rg
                            rg.setOnItemClickListener(object :LookAndLookAdapter.OnItemClickListener{
                                override fun onItemClick(position: Int, model: LookAndLookBean.LookAndLookModel) {
                                    AnkoInternals.internalStartActivity(this@CommodityDetailsAty, CommodityDetailsAty::class.java, arrayOf(
                                            "commodityId" to model.goodsId,
                                            "commodityHead" to model.img,
                                            "store" to ""
                                    ))
                                }
                            })
                        }else{
                            ll_nextDoor.visibility = View.GONE
                            rv_nextDoor.visibility =View.GONE
                        }
                    }else{
                        ll_nextDoor.visibility = View.GONE
                        rv_nextDoor.visibility =View.GONE
                    }
                }

                override fun onError(call: Call?, e: Exception?, id: Int) {
                    e.toString()
                }
            })
    }

    /**
     * The id parameter is a shop id, not a commodity id. A tap builds a HomeCommoditiesModel from
     * the clicked item, passes it as "model" and finishes this page, so the new detail page
     * replaces it in the back stack.
     */
    private fun loadLookAndLook(id: String){
        if (NetworkChecker.isNetworkUnavailable(this)) return
        OkHttpUtils
            .get()
            .url("http://203.0.113.10:8091/goods/lookAndLook/"+id)
            .build()
            .execute(object :StringCallback(){
                override fun onResponse(response: String?, id: Int) {
                    val item = GsonHelper.instance.gson.fromJson(response,LookAndLookBean::class.java)
                    if (item.status == 200){
                        if (item.data!=null&&item.data!!.size > 0){
                            rv_look.visibility =View.VISIBLE
                            val manager = GridLayoutManager(this@CommodityDetailsAty,2)
                            rv_look.layoutManager = manager
                            rv_look.addOnScrollListener(object : RecyclerView.OnScrollListener(){
                                override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                                    if (newState== RecyclerView.SCROLL_STATE_IDLE){
                                        Glide.with(this@CommodityDetailsAty).resumeRequests()
                                    }else{
                                        Glide.with(this@CommodityDetailsAty).pauseRequests()
                                    }
                                }
                            })
                            val rg = LookAndLookAdapter(this@CommodityDetailsAty,item.data!!)
                            rv_look.adapter = rg
                            rg.setOnItemClickListener(object :LookAndLookAdapter.OnItemClickListener{
                                override fun onItemClick(position: Int, model: LookAndLookBean.LookAndLookModel) {
                                    groupModel = GroupGoodsBean.HomeCommoditiesModel()
                                    groupModel.img=model.img
                                    groupModel.price=model.price
                                    groupModel.id=model.goodsId
                                    groupModel.name=model.name
                                    AnkoInternals.internalStartActivity(this@CommodityDetailsAty, CommodityDetailsAty::class.java, arrayOf(
                                            "commodityId" to model.goodsId,
                                            "commodityHead" to model.img,
                                            "store" to "",
                                            "model" to groupModel
                                    ))
                                    finish()
                                }
                            })
                        }else{
                            ll_look.visibility = View.GONE
                            rv_look.visibility =View.GONE
                        }
                    }else{
                        ll_look.visibility = View.GONE
                        rv_look.visibility =View.GONE
                    }
                }

                override fun onError(call: Call?, e: Exception?, id: Int) {
                    e.toString()
                }
            })
    }

    /**
     * Looks up the chat user for rid and hands the response to RcUserInfoCallback together with
     * rid.
     */
    private fun openChat(rid: String) {
        if (NetworkChecker.isNetworkUnavailable(this)) return
        OkHttpUtils.post().url("http://203.0.113.10:8091/sysInformation/getUser/$rid") .build().execute(RcUserInfoCallback(this, rid))
    }

    /**
     * Asks for confirmation before dialing the shop's phone number.
     */
    inner class CallDialog(context: Context) : BaseDialog(context) {
        override fun getLayoutId() = R.layout.dialog_center
        override fun initViews() {
            findViewById<TextView>(R.id.tv_dialog_tips).text = "\u662f\u5426\u786e\u5b9a\u62e8\u6253\u7535\u8bdd"
            findViewById<TextView>(R.id.tv_dialog_bt1).text = "\u5173\u95ed"
            findViewById<TextView>(R.id.tv_dialog_bt2).text = "\u547c\u53eb"
            findViewById<TextView>(R.id.tv_dialog_bt1).setOnClickListener {
                dismiss()
            }
            // The dialer opens only when every requested permission is granted. The dialog is
            // dismissed in that callback either way, while on denial it stays open with a toast.
            findViewById<TextView>(R.id.tv_dialog_bt2).setOnClickListener {
                XXPermissions.with(this@CommodityDetailsAty)
                        .constantRequest()
                        .permission(Manifest.permission.CALL_PHONE)
                        .request(object : OnPermission {
                            override fun hasPermission(granted: MutableList<String>?, all: Boolean) {
                                if (all) {
                                    // ACTION_DIAL fills the number into the dialer without
                                    // calling. Dashes are removed first, so "12-34-56" becomes
                                    // "tel:123456".
                                    val intent = Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + phone.replace("-", "")))
                                    intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                                    this@CommodityDetailsAty.startActivity(intent)
                                }
                                dismiss()
                            }

                            // quick selects between two toast texts; neither retries the request.
                            override fun noPermission(denied: MutableList<String>?, quick: Boolean) {
                                if (quick) {
                                    val toast = Toast.makeText(this@CommodityDetailsAty, "\u6743\u9650\u83b7\u53d6\u5931\u8d25\uff0c\u524d\u5f80\u6743\u9650\u8bbe\u7f6e\u8fdb\u884c\u5f00\u542f", Toast.LENGTH_SHORT)
                                    toast.show()
                                } else {
                                    val toast = Toast.makeText(this@CommodityDetailsAty, "\u6743\u9650\u83b7\u53d6\u5931\u8d25", Toast.LENGTH_SHORT)
                                    toast.show()
                                }
                            }
                        })
            }
        }
    }

    override fun onTabReselected(tab: TabLayout.Tab?) = Unit

    override fun onTabUnselected(tab: TabLayout.Tab?) = Unit

    /**
     * currentTab is recorded even when the selection came from scrolling, which onScrollChanged
     * relies on. The page scrolls only when the user last touched wrapperFl. Example: with the
     * second floor 1800 px below the first, tab 1 scrolls to y=1800.
     */
    override fun onTabSelected(tab: TabLayout.Tab) {
        currentTab = tab.position
        if (!touchActive) {
            return
        }
        secondFloorOffset = secondFloor.top - firstFloor.top
        thirdFloorOffset = thirdFloor.top - firstFloor.top
        scrollView.computeScroll()
        when (currentTab) {
            0 -> scrollView.smoothScrollTo(0, 0)
            1 -> scrollView.smoothScrollTo(0, secondFloorOffset)
            2 -> scrollView.smoothScrollTo(0, thirdFloorOffset)
            else -> Unit
        }
    }

    /**
     * finishRefresh(2000) closes the refresh header after 2000 ms whether or not loadDetails has
     * answered. No loading dialog is shown for this reload.
     */
    override fun onRefresh(refreshLayout: RefreshLayout) {
        refreshLayout.finishRefresh(2000)
        loadDetails()
    }

    // True when tab selection drives scrolling; false once the scroll view itself is touched
    private var touchActive = true
    /**
     * Returns false so the touch still reaches wrapperFl's children; only the flag changes.
     */
    override fun onTouch(view: View?, event: MotionEvent?): Boolean {
        touchActive = true
        return false
    }

    /**
     * True until the first window focus change, when the floors have been laid out and their
     * screen positions can be measured.
     */
    private var needsOffsetMeasure = true
    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        // Measures only once. Later changes in floor height are picked up by onScrollChanged and
        // onTabSelected, which recompute the offsets from view tops.
        if (needsOffsetMeasure) {
            needsOffsetMeasure = false
            val firstLoc = IntArray(2)
            val secondLoc = IntArray(2)
            val thirdLoc = IntArray(2)
            firstFloor.getLocationOnScreen(firstLoc)
            secondFloor.getLocationOnScreen(secondLoc)
            thirdFloor.getLocationOnScreen(thirdLoc)
            val firstY = firstLoc[1]
            val secondY = secondLoc[1]
            val thirdY = thirdLoc[1]
            secondFloorOffset = secondY - firstY
            thirdFloorOffset = thirdY - firstY
        }
    }

    /**
     * Each banner page loads its URL into iv, with the line color shown until the image arrives.
     * createViewHolder returns a new holder every time the banner asks.
     */
    inner class BannerHolder : ViewHolder<String> {
        override fun getLayoutId(): Int = R.layout.item_banner
        override fun onBind(itemView: View?, data: String?, position: Int, size: Int) {
            val iv = itemView!!.findViewById<ImageView>(R.id.iv)
            Glide.with(this@CommodityDetailsAty).load(data)
                    .placeholder(R.color.line)
                    .into(iv)
        }
    }

    override fun createViewHolder(): BannerHolder {
        return BannerHolder()
    }

    /**
     * Bottom dialog sharing the commodity page to WeChat chats or moments.
     */
    inner class ShareDialog(context: Context, private val description: String): Dialog(context,R.style.DialogTransparent){
        /**
         * The dialog is stretched to the full screen width and anchored to the bottom with the
         * BottomDialog animation; CartDialog and GoodsInfoDialog set up their windows the same
         * way.
         */
        override fun onCreate(savedInstanceState: Bundle?) {
            super.onCreate(savedInstanceState)
            this.setContentView(R.layout.dialog_share)
            val win = this.window!!
            val lp = win.attributes
            lp.width = context.resources.displayMetrics.widthPixels
            win.attributes = lp
            win.setGravity(Gravity.BOTTOM)
            win.setWindowAnimations(R.style.BottomDialog)
            findViewById<LinearLayout>(R.id.ll_weChat).setOnClickListener{
                shareTo(SendMessageToWX.Req.WXSceneSession)
            }
            findViewById<LinearLayout>(R.id.ll_friends).setOnClickListener {
                shareTo(SendMessageToWX.Req.WXSceneTimeline)
            }
            findViewById<TextView>(R.id.tv_cancel).setOnClickListener{
                dismiss()
            }
        }

        /**
         * When WeChat is missing, a message is shown and the share dialog stays open. Otherwise a
         * webpage message is built that carries the commodity id in its URL and the product name
         * passed as description, sent to the chosen scene, and the dialog closes.
         */
        private fun shareTo(flag: Int){
            if (!MyApplication.wxApi!!.isWXAppInstalled) {
                val ci = MessageDialog(this@CommodityDetailsAty)
                ci.showMessage("\u624b\u673a\u5c1a\u672a\u5b89\u88c5\u5fae\u4fe1",R.mipmap.iv_exclamatory_mark)
                ci.cancel()
                return
            }
            val wxWebpageObject = WXWebpageObject()
            wxWebpageObject.webpageUrl = "http://share.example/fx/index.html?id=${commodityId}"
            val wxMediaMessage = WXMediaMessage(wxWebpageObject)
            wxMediaMessage.title = "\u5bb6\u5c45\u90fd"
            wxMediaMessage.description = this.description
            val bd = BitmapFactory.decodeResource(this@CommodityDetailsAty.resources,R.mipmap.iv_logo)
            // The thumbnail is a 150 by 150 copy of the logo, and the full-size decode is recycled
            // once the copy exists.
            val thumbBd = Bitmap.createScaledBitmap(bd,150,150,true)
            bd.recycle()
            wxMediaMessage.thumbData = encodeThumb(thumbBd)
            val req = SendMessageToWX.Req()
            req.transaction = "webPage"
            req.message = wxMediaMessage
            req.scene = flag
            MyApplication.wxApi!!.sendReq(req)
            dismiss()
        }

        /**
         * Encodes the thumbnail as JPEG at quality 100 into the byte array set as thumbData.
         */
        private fun encodeThumb(thumbBd: Bitmap): ByteArray {
            val output = ByteArrayOutputStream()
            thumbBd.compress(Bitmap.CompressFormat.JPEG, 100, output)
            return output.toByteArray()
        }
    }

    /**
     * Bottom dialog choosing the quantity; buyType 1 adds to the cart, otherwise confirms an order.
     */
    inner class CartDialog(context: Context, private val buyType: Int, private val details: CommodityDetailsBean, private val imageUrl: String):Dialog(context,R.style.DialogTransparent){

        /**
         * Upper bound for quantity, taken from data.kucun when the dialog is created.
         */
        private var stock = 0

        /**
         * Kept in step with number_dialog. It starts at 1, or at 0 when stock is 0, and the
         * buttons keep it within 0 to stock.
         */
        private var quantity = 0
        override fun onCreate(savedInstanceState: Bundle?) {
            super.onCreate(savedInstanceState)
            this.setContentView(R.layout.dialog_cartandbuy)
            val win = this.window!!
            val lp = win.attributes
            lp.width = context.resources.displayMetrics.widthPixels
            win.attributes = lp
            win.setGravity(Gravity.BOTTOM)
            win.setWindowAnimations(R.style.BottomDialog)
            Glide.with(this@CommodityDetailsAty).load(this.imageUrl).placeholder(R.mipmap.iv_logo)
                    .apply(RequestOptions.bitmapTransform(RoundedCorners(DensityUtils.dpToPx(this@CommodityDetailsAty, 4))))
                    .into(findViewById<ImageView>(R.id.iv_dialog))
            findViewById<TextView>(R.id.money_dialog).text=this.details.data!!.price
            val stockVal = this.details.data!!.kucun
            this.stock=stockVal
            findViewById<TextView>(R.id.stock_dialog).text= stockVal.toString()
            if (this.stock==0){
                findViewById<TextView>(R.id.number_dialog).text="0"
            }else{
                findViewById<TextView>(R.id.number_dialog).text="1"
            }
            // The starting quantity is read back from the text just set, so text and field agree
            // from the start.
            this.quantity=findViewById<TextView>(R.id.number_dialog).text.toString().toInt()
            findViewById<LinearLayout>(R.id.close_dialog).setOnClickListener {
                dismiss()
            }
            findViewById<TextView>(R.id.reduce_dialog).setOnClickListener {
                // With stock 3: one reduce from 1 gives 0 and another stays at 0; add then goes 1,
                // 2, 3 and stays at 3.
                quantity = if (quantity<=0) 0 else quantity-1
                findViewById<TextView>(R.id.number_dialog).text="$quantity"
            }
            findViewById<TextView>(R.id.add_dialog).setOnClickListener {
                quantity = if (quantity>=stock) stock else quantity+1
                findViewById<TextView>(R.id.number_dialog).text="$quantity"
            }
            // Checks run in order: no stock shows a toast and closes the dialog, quantity 0 shows
            // a toast and keeps it open, and only then does the purchase path run.
            findViewById<TextView>(R.id.sure_dialog).setOnClickListener {
                if (stock==0){
                    Toast.makeText(this@CommodityDetailsAty,"\u5e93\u5b58\u4e0d\u8db3",Toast.LENGTH_SHORT).show()
                    dismiss()
                    return@setOnClickListener
                }
                if (quantity==0){
                    Toast.makeText(this@CommodityDetailsAty,"\u65e0\u6cd5\u8d2d\u4e70",Toast.LENGTH_SHORT).show()
                    return@setOnClickListener
                }
                if (buyType==1){
                    addToCart(findViewById<TextView>(R.id.number_dialog).text.toString())
                }else{
                    // The order string is "|" + id + "%" + count, so commodity "88" with 2 pieces
                    // gives "|88%2". The extras mark the order as coming from home with no cart id
                    // and an empty room code.
                    val goods="|$commodityId%${findViewById<TextView>(R.id.number_dialog).text}"
                    AnkoInternals.internalStartActivity(this@CommodityDetailsAty, ConfirmOrderAty::class.java, arrayOf(
                            "goods" to goods,
                            "from" to "home",
                            "cartId" to "no",
                            "roomCode" to ""
                    ))
                }
                dismiss()
            }
        }
    }

    /**
     * Sends the dialog's count text as num. The success message appears only when the status is
     * 200 and data is the string "true"; other replies show nothing.
     */
    private fun addToCart(num: String){
        if (NetworkChecker.isNetworkUnavailable(this)) return
        val jsonObject = JSONObject().apply {
            put("goods",commodityId)
            put("id","0")
            put("num",num)
            put("user",presenter!!.get("USER_ID","").toString())
        }
        OkHttpUtils
                .postString()
                .url("http://203.0.113.10:8091/sysBuyTrolley/add")
                .content(jsonObject.toString())
                .mediaType("application/json".toMediaType())
                .build()
                .execute(object :StringCallback(){
                    override fun onResponse(response: String?, id: Int) {
                        val item = GsonHelper.instance.gson.fromJson(response,SingleDataBean::class.java)
                        if (item.status == 200 && item.data == "true"){
                            val ci = MessageDialog(this@CommodityDetailsAty)
                            ci.showMessage("\u52a0\u5165\u8d2d\u7269\u8f66\u6210\u529f", R.mipmap.iv_success)
                            ci.cancel()
                        }
                    }
                    override fun onError(call: Call?, e: Exception?, id: Int) {
                        e.toString()
                    }
                })
    }

    /**
     * Bottom dialog listing the commodity's specifications.
     */
    inner class GoodsInfoDialog(context: Context, private val goodsInfo: CommodityDetailsBean.GoodsInfoModel): Dialog(context,R.style.DialogTransparent){
        override fun onCreate(savedInstanceState: Bundle?) {
            super.onCreate(savedInstanceState)
            this.setContentView(R.layout.dialog_goodsinfo)
            val win = this.window!!
            val lp = win.attributes
            lp.width = context.resources.displayMetrics.widthPixels
            win.attributes = lp
            win.setGravity(Gravity.BOTTOM)
            win.setWindowAnimations(R.style.BottomDialog)
            findViewById<TextView>(R.id.dialog_model).text=goodsInfo.xh
            findViewById<TextView>(R.id.dialog_style).text=goodsInfo.fg
            findViewById<TextView>(R.id.dialog_size).text=goodsInfo.size
            // isDz and isZz use 0 for one label and any other value for the other; FJS is shown as
            // its number.
            findViewById<TextView>(R.id.dialog_made).text= if (goodsInfo.isDz==0) "\u5426" else "\u662f"
            findViewById<TextView>(R.id.dialog_assemble).text= if (goodsInfo.isZz==0) "\u5426" else "\u662f"
            findViewById<TextView>(R.id.dialog_number).text= goodsInfo.FJS.toString()
            findViewById<TextView>(R.id.dialog_address).text= goodsInfo.address
            findViewById<TextView>(R.id.dialog_sure).setOnClickListener {
                dismiss()
            }
        }
    }
}
