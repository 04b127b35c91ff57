/*
 * Shows one unpaid order fetched by its id and offers the actions on it: pay, cancel, call, open
 * the store or chat with the seller. initView reads the order id from the launching intent and,
 * when it is non-empty, loadOrderDetails requests the order and fills the status, address, goods
 * list and price fields from the parsed OrderDetailsBean. It then wires each button to a listener
 * that captures that bean. Paying goes through WxPayDialog, which fetches signed parameters and
 * hands a PayReq to the shared wxApi, while cancelOrder sets result 200 and closes. onResume
 * watches a "Details" flag in presenter and, when it is set, clears it, sets result 300 and
 * closes.
 */
package com.dorrilor.homefurnishing.activity

import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.view.Gravity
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
import com.hjq.permissions.Permission
import com.hjq.permissions.XXPermissions
import com.dorrilor.homefurnishing.MyApplication
import com.dorrilor.homefurnishing.R
import com.dorrilor.homefurnishing.base.BaseAty
import com.dorrilor.homefurnishing.bean.OrderDetailsBean
import com.dorrilor.homefurnishing.bean.RCUserInfoBean
import com.dorrilor.homefurnishing.bean.SingleDataBean
import com.dorrilor.homefurnishing.bean.WXPayBean
import com.tencent.mm.opensdk.modelpay.PayReq
import com.zhy.http.okhttp.OkHttpUtils
import com.zhy.http.okhttp.callback.StringCallback

import io.rong.imkit.RongIM
import io.rong.imlib.model.Conversation
import io.rong.imlib.model.UserInfo

import okhttp3.Call
import unnamed.BaseDialog
import unnamed.MessageDialog
import unnamed.NetworkChecker
import unnamed.DensityUtils
import unnamed.ActivityNavigator
import unnamed.GsonHelper

class PendingPaymentDetailsAty : BaseAty() {

    /**
     * Id of the order to show. It stays empty when the intent carries none, and then no request is
     * made and the screen keeps its layout defaults.
     */
    private var orderId = ""

    override fun getLayoutId(): Int = R.layout.aty_order_detail

    override fun initView() {
        if (intent != null) {

            orderId = intent.getStringExtra("orderId")
        }
        // The goods list needs a layout manager before loadOrderDetails attaches its adapter: a
        // vertical, non-reversed list.
        val manager = LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false)
        findViewById<RecyclerView>(R.id.rv_goods).layoutManager = manager
        if (orderId.isNotEmpty()) {
            loadOrderDetails()
        }
    }

    override fun onClick(v: View) {
        when (v.id) {
            R.id.ll_back -> {
                finish()
            }
        }
    }

    public override fun onResume() {
        super.onResume()
        // The stored value is compared as text, so a missing key yields the default "" and nothing
        // happens. Removing the entry before finishing means each set flag closes this screen
        // once, with result code 300, distinct from the 200 used after a cancel.
        if (presenter!!.get("Details", "").toString() == "Details") {
            presenter!!.remove("Details")
            setResult(300)
            finish()
        }
    }

    override fun initData() {
        findViewById<LinearLayout>(R.id.ll_back).setOnClickListener(this)

    }

    private fun loadOrderDetails() {
        // Returns silently when the network check reports unavailable, so no loading dialog
        // appears and the fields keep their layout defaults.
        if (NetworkChecker.isNetworkUnavailable(this)) return
        showLoadingDialog()
        OkHttpUtils.get().url("http://203.0.113.10:8091/sysPay/getOne/$orderId").build().execute(object : StringCallback() {
            override fun onResponse(response: String, id: Int) {
                // The loading dialog is dismissed before parsing, so it also closes when the
                // status is not 200 and nothing gets filled in.
                dismissLoadingDialog()

                val orderDetailsBean = GsonHelper.instance.gson.fromJson(response, OrderDetailsBean::class.java)
                // Only status 200 fills the screen, and the !! accesses on data, top, address and
                // info expect those sections in every 200 reply.
                if (orderDetailsBean.status == 200) {
                    findViewById<TextView>(R.id.tv_status1).setText(orderDetailsBean.data!!.top!!.key)
                    findViewById<TextView>(R.id.tv_description).setText(orderDetailsBean.data!!.top!!.value)
                    findViewById<TextView>(R.id.tv_name).setText(orderDetailsBean.data!!.address!!.peopleName)
                    findViewById<TextView>(R.id.tv_phone).setText(orderDetailsBean.data!!.address!!.phone)
                    // Any '+' characters are stripped from the address before display, e.g.
                    // "A+B+C" shows as "ABC".
                    findViewById<TextView>(R.id.tv_address).setText(orderDetailsBean.data!!.address!!.address.replace("+", ""))
                    // The shop header comes from the first goods entry. With a null or empty list,
                    // the shop image, shop name, second status label and goods adapter are all
                    // left unset.
                    if (orderDetailsBean.data!!.goods != null) {
                        val ordergoods = orderDetailsBean.data!!.goods
                        if (ordergoods!!.size > 0) {
                            // The shop logo is cropped to a circle, with the default head image
                            // shown while it loads.
                            Glide.with(this@PendingPaymentDetailsAty)
                                    .load(ordergoods[0].shopimg)
                                    .placeholder(R.mipmap.iv_default_head)
                                    .apply(RequestOptions.bitmapTransform(CircleCrop()))
                                    .into(findViewById<ImageView>(R.id.iv_shopImg))
                            findViewById<TextView>(R.id.tv_shopName).setText(ordergoods[0].shopname)
                            findViewById<TextView>(R.id.tv_status2).setText(orderDetailsBean.data!!.top!!.key)
                            findViewById<RecyclerView>(R.id.rv_goods).adapter = GoodsAdapter(this@PendingPaymentDetailsAty, orderDetailsBean.data!!.goods!!)
                        }
                    }
                    findViewById<TextView>(R.id.tv_price).setText(orderDetailsBean.data!!.price)
                    findViewById<TextView>(R.id.tv_number).setText(orderDetailsBean.data!!.info!!.orderCode)
                    findViewById<TextView>(R.id.tv_createTime).setText(orderDetailsBean.data!!.info!!.creatTime)
                    // A payType of 1 shows the full-payment label; every other value, 0 included,
                    // shows the deposit label.
                    findViewById<TextView>(R.id.tv_way).setText(if (orderDetailsBean.data!!.info!!.payType == 1) "全款" else "订金")
                    // An order still awaiting payment has no pay time or completion time, so both
                    // rows are hidden.
                    findViewById<LinearLayout>(R.id.ll_payTime).visibility = View.GONE
                    findViewById<LinearLayout>(R.id.ll_completeTime).visibility = View.GONE

                    // tv1 is restyled as the orange pay-now button and tv2 is made visible as the
                    // cancel button; both get their listeners below.
                    findViewById<TextView>(R.id.tv1).setText("立即付款")
                    findViewById<TextView>(R.id.tv1).setTextColor(resources.getColor(R.color.orange))
                    findViewById<TextView>(R.id.tv1).setBackground(resources.getDrawable(R.drawable.shape_orange_bac_null15))
                    findViewById<TextView>(R.id.tv2).visibility = View.VISIBLE

                    // Each listener captures this response's bean, so a tap uses the data as
                    // loaded here. The empty-goods guard keeps get(0) from being reached when
                    // there is no shop to open.
                    findViewById<LinearLayout>(R.id.ll_store).setOnClickListener {
                        if (orderDetailsBean.data!!.goods.isNullOrEmpty()) return@setOnClickListener
                        ActivityNavigator.startActivity(this@PendingPaymentDetailsAty, StoreAty::class.java, *arrayOf<Pair<String, Any?>>("shopId".to(orderDetailsBean.data!!.goods!!.get(0).shopid)))
                    }

                    findViewById<TextView>(R.id.tv1).setOnClickListener {
                        // The price is passed on as the string from the reply, and WxPayDialog
                        // sends it as totalPrice.
                        WxPayDialog(this@PendingPaymentDetailsAty, orderId, orderDetailsBean.data!!.price).show()
                    }
                    findViewById<TextView>(R.id.tv2).setOnClickListener { cancelOrder(orderId) }

                    findViewById<LinearLayout>(R.id.ll_phone).setOnClickListener { CallDialog(this@PendingPaymentDetailsAty, orderDetailsBean.data!!.bottom_phone).show() }

                    findViewById<LinearLayout>(R.id.ll_advisory).setOnClickListener {
                        if (orderDetailsBean.data!!.goods.isNullOrEmpty()) return@setOnClickListener
                        // The chat partner is the ry user of the first goods entry, guarded by the
                        // same empty-goods check as the store row.
                        startChat(orderDetailsBean.data!!.goods!!.get(0).ry!!.id)
                    }
                }
            }

            override fun onError(call: Call, e: Exception, id: Int) {
                // On failure only the loading dialog closes. No message is shown, and the fields
                // keep their layout defaults.
                dismissLoadingDialog()

                e.toString()
            }
        })
    }

    /**
     * 获取对方用户信息并发起融云私聊
     */
    private fun startChat(userId: String) {
        // No loading dialog is shown for this request, so a network check failure or an error
        // reply leaves the screen unchanged.
        if (NetworkChecker.isNetworkUnavailable(this)) return

        OkHttpUtils
                .post()
                .url("http://203.0.113.10:8091/sysInformation/getUser/$userId")
                .build()
                .execute(object : StringCallback() {
                    override fun onResponse(response: String, i: Int) {

                        val rcUserInfoBean = GsonHelper.instance.gson.fromJson(response, RCUserInfoBean::class.java)
                        // Both the outer status and the inner data.code must be 200. Either
                        // failing shows the same cannot-consult-online message.
                        if (rcUserInfoBean.status == 200) {
                            if (rcUserInfoBean.data!!.code == 200) {
                                val name = rcUserInfoBean.data!!.userName
                                val portrait = Uri.parse(rcUserInfoBean.data!!.userPortrait)
                                val userInfo = UserInfo(userId, name, portrait)
                                // The provider answers only for this userId, so the conversation
                                // resolves the fetched name and portrait. refreshUserInfoCache
                                // puts the same info into the kit's cache.
                                RongIM.setUserInfoProvider(UserInfoProvider(userInfo), true)
                                RongIM.getInstance().refreshUserInfoCache(userInfo)
                                // connectRongIM receives the stored "TOKEN" value, or "" when none
                                // is stored, before the private conversation is started.
                                connectRongIM(presenter!!.get("TOKEN", "").toString())

                                // Opens a private conversation with the fetched user, titled with
                                // the userName from the reply.
                                RongIM.getInstance().startConversation(this@PendingPaymentDetailsAty, Conversation.ConversationType.PRIVATE, userId, rcUserInfoBean.data!!.userName, null)
                            } else {
                                val dialog = MessageDialog(this@PendingPaymentDetailsAty)
                                dialog.showMessage("暂时无法在线咨询", R.mipmap.iv_exclamatory_mark)
                                dialog.cancel()
                            }
                        } else {
                            val dialog = MessageDialog(this@PendingPaymentDetailsAty)
                            dialog.showMessage("暂时无法在线咨询", R.mipmap.iv_exclamatory_mark)
                            dialog.cancel()
                        }
                    }

                    override fun onError(call: Call, e: Exception, id: Int) {
                        e.toString()
                    }
                })
    }

    /**
     * Centre confirmation dialog that opens the dialer with the phone number it was built with,
     * once CALL_PHONE is granted.
     */
    private inner class CallDialog(context: Context, private val phone: String) : BaseDialog(context) {

        override fun getLayoutId(): Int {
            return R.layout.dialog_center
        }

        override fun initViews() {
            findViewById<TextView>(R.id.tv_dialog_tips).text = "是否确定拨打电话"
            findViewById<TextView>(R.id.tv_dialog_bt1).text = "关闭"
            findViewById<TextView>(R.id.tv_dialog_bt2).text = "呼叫"

            findViewById<TextView>(R.id.tv_dialog_bt1).setOnClickListener { dismiss() }
            findViewById<TextView>(R.id.tv_dialog_bt2).setOnClickListener {
                XXPermissions.with(this@PendingPaymentDetailsAty) // 申请单个权限
                        .constantRequest() // 可设置被拒绝后继续申请，直到用户授权或者永久拒绝
                        .permission(Permission.CALL_PHONE)
                        .request(object : OnPermission {

                            override fun hasPermission(granted: List<String>, isAll: Boolean) {
                                // isAll is true when every requested permission was granted. Since
                                // only CALL_PHONE is requested, that is the one the dialer intent
                                // needs.
                                if (isAll) {
                                    // Hyphens are removed, e.g. "400-123-4567" becomes
                                    // "tel:4001234567". ACTION_DIAL fills the number into the
                                    // dialer rather than placing the call.
                                    val intent = Intent(Intent.ACTION_DIAL, Uri.parse("tel:${phone.replace("-", "")}"))
                                    // FLAG_ACTIVITY_NEW_TASK starts the dialer as its own task.
                                    intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                                    this@PendingPaymentDetailsAty.startActivity(intent)
                                }
                                // The dialog closes after any grant callback, whether or not isAll
                                // held.
                                dismiss()
                            }

                            override fun noPermission(denied: List<String>, quick: Boolean) {
                                // The quick case gets the message pointing to permission settings,
                                // and the other case gets the plain failure message. The dialog
                                // stays open either way.
                                if (quick) {
                                    Toast.makeText(this@PendingPaymentDetailsAty, "权限获取失败，前往权限设置进行开启", Toast.LENGTH_SHORT).show()
                                } else {
                                    Toast.makeText(this@PendingPaymentDetailsAty, "权限获取失败", Toast.LENGTH_SHORT).show()
                                }
                            }
                        })
            }
        }
    }

    /**
     * Binds each goods entry of the order to an item row showing its image, name and quantity.
     */
    private inner class GoodsAdapter(private val context: Context, private val goods: java.util.ArrayList<OrderDetailsBean.OrderDetailsGoods>) : RecyclerView.Adapter<GoodsAdapter.GoodsViewHolder>() {

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): GoodsViewHolder {
            val view = LayoutInflater.from(context).inflate(R.layout.item_confirmorder_child, parent, false)
            return GoodsViewHolder(view)
        }

        override fun onBindViewHolder(holder: GoodsViewHolder, position: Int) {
            val goodsBean = goods[position]
            Glide.with(context)
                    .load(goodsBean.goodsimg)
                    .placeholder(R.mipmap.iv_logo)
                    .apply(RequestOptions.bitmapTransform(RoundedCorners(DensityUtils.dpToPx(this@PendingPaymentDetailsAty, 4))))
                    .into(holder.goodsImage)
            holder.nameView.text = goodsBean.goodsname
            // Quantity gets an x prefix, e.g. 3 becomes "x3".
            holder.numView.text = "x" + goodsBean.goodsNumber
            // The ll section of the shared item layout is hidden on this screen.
            holder.itemLayout.visibility = View.GONE

        }

        override fun getItemCount(): Int {
            return goods.size
        }

        /**
         * Looks up the four views once per holder, so binding a recycled row only sets their
         * contents.
         */
        inner class GoodsViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            val goodsImage: ImageView
            val nameView: TextView
            val numView: TextView
            val itemLayout: LinearLayout

            init {
                goodsImage = itemView.findViewById(R.id.iv)
                nameView = itemView.findViewById(R.id.name)
                numView = itemView.findViewById(R.id.num)
                itemLayout = itemView.findViewById(R.id.ll)
            }
        }
    }

    /**
     * Sends a DELETE for the order. On success it shows a confirmation and, 1500 ms later, sets
     * result 200 and finishes.
     */
    private fun cancelOrder(orderId: String) {
        if (NetworkChecker.isNetworkUnavailable(this)) return
        showLoadingDialog()
        OkHttpUtils.delete().url("http://203.0.113.10:8091/sysPay/qx/$orderId").build().execute(object : StringCallback() {
            override fun onResponse(response: String, id: Int) {
                dismissLoadingDialog()
                val singleDataBean = GsonHelper.instance.gson.fromJson(response, SingleDataBean::class.java)
                // data is compared as the string "true". Any other value or status closes the
                // loading dialog but leaves the screen open with no message.
                if (singleDataBean.status == 200 && singleDataBean.data == "true") {
                    val dialog = MessageDialog(this@PendingPaymentDetailsAty)
                    dialog.showMessage("取消订单成功", R.mipmap.iv_success)
                    dialog.cancel()

                    // Setting the result and finishing wait 1500 ms after the success message is
                    // shown.
                    Handler().postDelayed({
                        setResult(200)
                        finish()
                    }, 1500)
                }
            }

            override fun onError(call: Call, e: Exception, id: Int) {
                dismissLoadingDialog()
                e.toString()
            }
        })
    }

    /**
     * Bottom sheet that requests payment parameters for this order and hands them to the shared
     * wxApi as a PayReq.
     */
    private inner class WxPayDialog(context: Context, private val orderId: String, private val price: String) : Dialog(context, R.style.DialogTransparent) {

        override fun onCreate(savedInstanceState: Bundle?) {
            super.onCreate(savedInstanceState)
            setContentView(R.layout.dialog_wx_pay)
            val dialogWindow = window
            val lp = dialogWindow!!.attributes
            val d = context.resources.displayMetrics
            // The window is stretched to the full display width and pinned to the bottom, with the
            // BottomDialog animation.
            lp.width = d.widthPixels // 宽度
            dialogWindow.attributes = lp
            dialogWindow.setGravity(Gravity.BOTTOM)
            dialogWindow.setWindowAnimations(R.style.BottomDialog)

            findViewById<ImageView>(R.id.iv_fork).setOnClickListener { dismiss() }
            findViewById<TextView>(R.id.tv_pay).setOnClickListener {
                if (NetworkChecker.isNetworkUnavailable(context)) return@setOnClickListener
                // showLoadingDialog belongs to the activity, so the loading dialog appears on the
                // screen behind this sheet.
                showLoadingDialog()
                OkHttpUtils.post()
                        .url("http://203.0.113.10:8091/wx/wxpay")
                        .addParams("goods", "家居都")
                        .addParams("orderId", orderId)
                        .addParams("totalPrice", price)
                        .build()
                        .execute(object : StringCallback() {
                            override fun onResponse(response: String, id: Int) {
                                dismissLoadingDialog()
                                val wxPayBean = GsonHelper.instance.gson.fromJson(response, WXPayBean::class.java)
                                // Status 200, a non-null data and a non-null parameterMap are all
                                // required. Otherwise the sheet stays open with no message.
                                if (wxPayBean.status == 200) {
                                    if (wxPayBean.data != null) {
                                        if (wxPayBean.data!!.parameterMap != null) {
                                            // Before the request is sent, presenter stores the
                                            // order number, a Payment_Place of 2 and an empty
                                            // OrderFragment entry.
                                            presenter!!.put("OrderNumber", orderId)
                                            presenter!!.put("Payment_Place", 2)
                                            presenter!!.put("OrderFragment", "")

                                            val request = PayReq()
                                            request.appId = wxPayBean.data!!.parameterMap!!.appid
                                            request.partnerId = wxPayBean.data!!.parameterMap!!.partnerid
                                            request.prepayId = wxPayBean.data!!.parameterMap!!.prepayid
                                            // packageValue is the fixed "Sign=WXPay" string; the
                                            // other fields are copied unchanged from parameterMap.
                                            request.packageValue = "Sign=WXPay"
                                            request.nonceStr = wxPayBean.data!!.parameterMap!!.noncestr
                                            request.timeStamp = wxPayBean.data!!.parameterMap!!.timestamp
                                            request.sign = wxPayBean.data!!.parameterMap!!.sign
                                            MyApplication.wxApi!!.sendReq(request)
                                            // The sheet closes only after sendReq has been called.
                                            dismiss()
                                        }
                                    }
                                }
                            }

                            override fun onError(call: Call, e: Exception, id: Int) {
                                e.toString()
                                dismissLoadingDialog()
                            }
                        })
            }
        }
    }
}
