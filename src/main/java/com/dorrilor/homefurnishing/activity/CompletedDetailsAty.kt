/*
 * Shows the detail of one completed order, identified by the "orderId" intent extra. initView sets
 * up the goods list and, when an id is present, loadOrderDetail fetches the order with a GET and
 * fills the status, address, store, goods, price and time fields. After a 200 response it wires
 * the store, delete, phone and chat buttons, whose listeners capture the parsed bean. Delete sends
 * an HTTP DELETE and on success returns result 200 and closes after 1.5 seconds. The phone button
 * opens a confirm dialog that requests CALL_PHONE before opening the dialer. The chat button looks
 * up the seller's chat profile, registers it with RongIM, connects and opens a private
 * conversation.
 */
package com.dorrilor.homefurnishing.activity

import android.Manifest
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Handler
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.bitmap.CircleCrop
import com.bumptech.glide.load.resource.bitmap.RoundedCorners
import com.bumptech.glide.request.RequestOptions
import com.hjq.permissions.OnPermission
import com.hjq.permissions.XXPermissions
import com.dorrilor.homefurnishing.R
import com.dorrilor.homefurnishing.base.BaseAty
import com.dorrilor.homefurnishing.bean.OrderDetailsBean
import com.dorrilor.homefurnishing.bean.RCUserInfoBean
import com.dorrilor.homefurnishing.bean.SingleDataBean
import com.zhy.http.okhttp.OkHttpUtils
import com.zhy.http.okhttp.callback.StringCallback
import io.rong.imkit.RongIM
import io.rong.imlib.model.Conversation
import io.rong.imlib.model.UserInfo
import okhttp3.Call
import unnamed.ActivityNavigator
import unnamed.BaseDialog
import unnamed.DensityUtils
import unnamed.GsonHelper
import unnamed.MessageDialog
import unnamed.NetworkChecker
import unnamed.ViewIds

/**
 * Gets its layout from getLayoutId and its click routing from onClick; it also uses the loading
 * dialog helpers and presenter, which this class does not declare.
 */
class CompletedDetailsAty : BaseAty() {

    /**
     * Stays empty when no id arrives, which skips the detail request; otherwise it becomes the
     * last path segment of both the detail and delete requests.
     */
    private var orderId = ""

    override fun initView() {
        if (intent != null) {
            orderId = intent.getStringExtra("orderId")
        }

        // The vertical manager is attached up front so the adapter set later in loadOrderDetail
        // can lay out rows as soon as it arrives.
        val manager = LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false)
        val recyclerView = findViewById<RecyclerView>(ViewIds.rv_goods)
        recyclerView.layoutManager = manager

        // With an empty id nothing is fetched and the layout keeps whatever its XML shows.
        if (orderId.isNotEmpty()) {
            loadOrderDetail()
        }
    }

    override fun getLayoutId(): Int {
        return R.layout.aty_order_detail
    }

    /**
     * Only the back row reaches this method, registered in initData; every other button here uses
     * a lambda set after the order loads.
     */
    override fun onClick(v: View) {
        when (v.id) {
            R.id.ll_back -> finish()
        }
    }

    override fun initData() {
        findViewById<LinearLayout>(ViewIds.ll_back).setOnClickListener(this)
    }

    private fun deleteOrder() {
        // Returns before the loading dialog is shown whenever NetworkChecker reports the network
        // as unavailable.
        if (NetworkChecker.isNetworkUnavailable(this)) return

        showLoadingDialog()
        OkHttpUtils.delete()
            .url("http://203.0.113.1:8091/sysPay/delete/$orderId")
            .build()
            .execute(object : StringCallback() {
                override fun onResponse(response: String?, id: Int) {
                    dismissLoadingDialog()
                    val singleDataBean = GsonHelper.instance.gson.fromJson(response, SingleDataBean::class.java)
                    // Both checks must pass: status 200 and data equal to the string "true". Any
                    // other response only dismisses the loading dialog and leaves the screen open.
                    if (singleDataBean.status == 200 && singleDataBean.data == "true") {
                        val messageDialog = MessageDialog(this@CompletedDetailsAty)
                        messageDialog.showMessage("删除成功", R.mipmap.iv_success)
                        messageDialog.cancel()

                        //延时关闭
                        Handler().postDelayed({
                            setResult(200)
                            finish()
                        }, 1500)
                    }
                }

                override fun onError(call: Call?, e: Exception, id: Int) {
                    dismissLoadingDialog()
                    e.toString()
                }
            })
    }

    private fun loadOrderDetail() {
        if (NetworkChecker.isNetworkUnavailable(this)) return

        showLoadingDialog()
        OkHttpUtils.get()
            .url("http://203.0.113.1:8091/sysPay/getOne/$orderId")
            .build()
            .execute(object : StringCallback() {
                override fun onResponse(response: String?, id: Int) {
                    dismissLoadingDialog()
                    // A status other than 200 leaves every field untouched and wires no buttons.
                    val orderDetailsBean = GsonHelper.instance.gson.fromJson(response, OrderDetailsBean::class.java)
                    if (orderDetailsBean.status == 200) {
                        findViewById<TextView>(ViewIds.tv_status1).text = orderDetailsBean.data!!.top!!.key
                        findViewById<TextView>(ViewIds.tv_description).text = orderDetailsBean.data!!.top!!.value
                        findViewById<TextView>(ViewIds.tv_name).text = orderDetailsBean.data!!.address!!.peopleName
                        findViewById<TextView>(ViewIds.tv_phone).text = orderDetailsBean.data!!.address!!.phone
                        // Plus signs are stripped from the address, so "Road+12" shows as
                        // "Road12".
                        findViewById<TextView>(ViewIds.tv_address).text = orderDetailsBean.data!!.address!!.address.replace("+", "")

                        // The store header and goods list are filled only when at least one good
                        // exists; the first good's shop stands for the whole order.
                        if (orderDetailsBean.data!!.goods != null && orderDetailsBean.data!!.goods!!.size > 0) {
                            Glide.with(this@CompletedDetailsAty)
                                    .load(orderDetailsBean.data!!.goods!![0].shopimg)
                                    .placeholder(R.mipmap.iv_default_head)
                                    .apply(RequestOptions.bitmapTransform(CircleCrop()))
                                    .into(findViewById<ImageView>(ViewIds.iv_shopImg))
                            findViewById<TextView>(ViewIds.tv_shopName).text = orderDetailsBean.data!!.goods!![0].shopname
                            findViewById<TextView>(ViewIds.tv_status2).text = orderDetailsBean.data!!.top!!.key
                            findViewById<RecyclerView>(ViewIds.rv_goods).adapter = GoodsAdapter(this@CompletedDetailsAty, orderDetailsBean.data!!.goods!!)
                        }

                        findViewById<TextView>(ViewIds.tv_price).text = orderDetailsBean.data!!.price
                        findViewById<TextView>(ViewIds.tv_number).text = orderDetailsBean.data!!.info!!.orderCode
                        findViewById<TextView>(ViewIds.tv_createTime).text = orderDetailsBean.data!!.info!!.creatTime
                        // A payType of 1 shows the full-payment label; any other value, including
                        // 0, shows the deposit label.
                        findViewById<TextView>(ViewIds.tv_way).text = if (orderDetailsBean.data!!.info!!.payType == 1) "全款" else "订金"
                        // The payment and completion time rows are forced visible, since both
                        // times are shown for this order state.
                        findViewById<LinearLayout>(ViewIds.ll_payTime).visibility = View.VISIBLE
                        findViewById<TextView>(ViewIds.tv_payTime).text = orderDetailsBean.data!!.info!!.payTime

                        findViewById<LinearLayout>(ViewIds.ll_completeTime).visibility = View.VISIBLE
                        findViewById<TextView>(ViewIds.tv_completeTime).text = orderDetailsBean.data!!.info!!.endTime

                        // tv1 becomes the delete button with grey styling, and tv2 is hidden, so
                        // only one action appears at the bottom.
                        findViewById<TextView>(ViewIds.tv1).text = "删除订单"
                        findViewById<TextView>(ViewIds.tv1).setTextColor(resources.getColor(R.color.black33))
                        findViewById<TextView>(ViewIds.tv1).background = resources.getDrawable(R.drawable.shape_black99_bac_null15)
                        findViewById<TextView>(ViewIds.tv2).visibility = View.GONE

                        findViewById<LinearLayout>(ViewIds.ll_store).setOnClickListener {
                            // An empty or missing goods list makes the tap do nothing; otherwise
                            // the store page opens with the first good's shopid.
                            if (orderDetailsBean.data!!.goods.isNullOrEmpty()) return@setOnClickListener
                            ActivityNavigator.startActivity(this@CompletedDetailsAty, StoreAty::class.java, "shopId" to orderDetailsBean.data!!.goods!![0].shopid)
                        }

                        findViewById<TextView>(ViewIds.tv1).setOnClickListener {
                            deleteOrder()
                        }

                        findViewById<LinearLayout>(ViewIds.ll_phone).setOnClickListener {
                            // The number comes from bottom_phone in the loaded order, not from the
                            // address block.
                            PhoneDialog(this@CompletedDetailsAty, orderDetailsBean.data!!.bottom_phone).show()
                        }

                        findViewById<LinearLayout>(ViewIds.ll_advisory).setOnClickListener {
                            if (orderDetailsBean.data!!.goods.isNullOrEmpty()) return@setOnClickListener
                            // The chat target is the id in the first good's ry object.
                            startChat(orderDetailsBean.data!!.goods!![0].ry!!.id)
                        }
                    }
                }

                override fun onError(call: Call?, e: Exception, id: Int) {
                    dismissLoadingDialog()
                    e.toString()
                }
            })
    }

    /*************************************** adapter ****************************************/

    private inner class GoodsAdapter(private val context: Context, private val goods: ArrayList<OrderDetailsBean.OrderDetailsGoods>) : RecyclerView.Adapter<GoodsAdapter.GoodsViewHolder>() {

        /**
         * Each row inflates item_confirmorder_child without attaching it; RecyclerView attaches it
         * itself.
         */
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): GoodsViewHolder {
            return GoodsViewHolder(LayoutInflater.from(context).inflate(R.layout.item_confirmorder_child, parent, false))
        }

        override fun onBindViewHolder(holder: GoodsViewHolder, position: Int) {
            val bean = goods[position]

            //图片
            Glide.with(context)
                    .load(bean.goodsimg)
                    .placeholder(R.mipmap.iv_logo)
                    .apply(RequestOptions.bitmapTransform(RoundedCorners(DensityUtils.dpToPx(this@CompletedDetailsAty, 4))))
                    .into(holder.icon)

            holder.nameView.text = bean.goodsname
            // A goodsNumber of 3 displays as "x3".
            holder.numView.text = "x" + bean.goodsNumber
            // The ll section of the shared item layout is hidden on every row.
            holder.layout.visibility = View.GONE
        }

        override fun getItemCount(): Int {
            return goods.size
        }

        inner class GoodsViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            /**
             * The lookups are non-null asserted, so a row layout missing any of these ids fails
             * when the holder is created.
             */
            val icon = itemView.findViewById<ImageView>(R.id.iv)!!
            val nameView = itemView.findViewById<TextView>(R.id.name)!!
            val numView = itemView.findViewById<TextView>(R.id.num)!!
            val layout = itemView.findViewById<LinearLayout>(R.id.ll)!!
        }
    }

    /**
     * A centered confirm dialog that holds the phone number to dial.
     */
    private inner class PhoneDialog(context: Context, private val phone: String) : BaseDialog(context) {

        override fun getLayoutId(): Int {
            return R.layout.dialog_center
        }

        override fun initViews() {
            findViewById<TextView>(ViewIds.tv_dialog_tips).text = "是否确定拨打电话"
            findViewById<TextView>(ViewIds.tv_dialog_bt1).text = "关闭"
            findViewById<TextView>(ViewIds.tv_dialog_bt2).text = "呼叫"

            // Closing the dialog needs no permission.
            findViewById<TextView>(ViewIds.tv_dialog_bt1).setOnClickListener {
                dismiss()
            }

            findViewById<TextView>(ViewIds.tv_dialog_bt2).setOnClickListener {
                XXPermissions.with(this@CompletedDetailsAty)
                        .constantRequest()
                        .permission(Manifest.permission.CALL_PHONE)
                        .request(object : OnPermission {

                            override fun hasPermission(granted: List<String>?, isAll: Boolean) {
                                // The dialer opens only when every requested permission is
                                // granted, and the dialog closes either way. Hyphens are removed
                                // first, so "010-1234" becomes "tel:0101234". ACTION_DIAL fills in
                                // the dialer without placing the call.
                                if (isAll) {
                                    val intent = Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + phone.replace("-", "")))
                                    // The new-task flag lets this intent start from the dialog's
                                    // listener rather than directly from the activity.
                                    intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                                    startActivity(intent)
                                }

                                dismiss()
                            }

                            override fun noPermission(denied: List<String>?, quick: Boolean) {
                                // When quick is true the toast points the user to the permission
                                // settings; otherwise it reports a plain failure. The dialog stays
                                // open in both cases.
                                if (quick) {
                                    Toast.makeText(this@CompletedDetailsAty, "权限获取失败，前往权限设置进行开启", Toast.LENGTH_SHORT).show()
                                } else {
                                    Toast.makeText(this@CompletedDetailsAty, "权限获取失败", Toast.LENGTH_SHORT).show()
                                }
                            }
                        })
            }
        }
    }

    /*************************************** 启动聊天 ****************************************/

    private fun startChat(userId: String) {
        // Gives no feedback when NetworkChecker reports no network, unlike the dialogs shown for a
        // failed lookup.
        if (NetworkChecker.isNetworkUnavailable(this)) return

        OkHttpUtils.post()
                .url("http://203.0.113.1:8091/sysInformation/getUser/$userId")
                .build()
                .execute(object : StringCallback() {

                    override fun onResponse(response: String?, id: Int) {
                        val rcUserInfoBean = GsonHelper.instance.gson.fromJson(response, RCUserInfoBean::class.java)
                        // The lookup counts as successful only when the outer status and the inner
                        // data.code are both 200; any other combination shows the same
                        // unavailable-consultation dialog.
                        if (rcUserInfoBean.status == 200) {
                            if (rcUserInfoBean.data!!.code == 200) {
                                val userInfo = UserInfo(userId, rcUserInfoBean.data!!.userName, Uri.parse(rcUserInfoBean.data!!.userPortrait))
                                // The provider resolves only the user just fetched and returns
                                // null for any other id; the true flag asks RongIM to cache what
                                // it returns.
                                RongIM.setUserInfoProvider(object : RongIM.UserInfoProvider {
                                    override fun getUserInfo(userId: String?): UserInfo? {
                                        return if (userId == userInfo.userId) userInfo else null
                                    }
                                }, true)
                                // Refreshing the cache makes the fetched name and portrait
                                // available before the conversation screen opens.
                                RongIM.getInstance().refreshUserInfoCache(userInfo)
                                // Connects with the "TOKEN" value read from presenter, falling
                                // back to an empty string, right before the private conversation
                                // is started with the fetched user name as its title.
                                connectRongIM(presenter!!.get("TOKEN", "").toString())
                                RongIM.getInstance().startConversation(this@CompletedDetailsAty, Conversation.ConversationType.PRIVATE, userId, rcUserInfoBean.data!!.userName, null)
                            } else {
                                val messageDialog = MessageDialog(this@CompletedDetailsAty)
                                messageDialog.showMessage("暂时无法在线咨询", R.mipmap.iv_exclamatory_mark)
                                messageDialog.cancel()
                            }
                        } else {
                            val messageDialog = MessageDialog(this@CompletedDetailsAty)
                            messageDialog.showMessage("暂时无法在线咨询", R.mipmap.iv_exclamatory_mark)
                            messageDialog.cancel()
                        }
                    }

                    // Request failures are dropped with no message, and no loading dialog was
                    // shown to dismiss.
                    override fun onError(call: Call?, e: Exception, id: Int) {
                        e.toString()
                    }
                })
    }
}
