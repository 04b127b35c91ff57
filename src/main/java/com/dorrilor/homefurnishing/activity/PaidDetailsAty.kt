/*
 * Shows the details of one paid order. The order id from the launching intent drives a GET
 * request, and its JSON response fills the status, recipient, goods, total and order-info views
 * and wires the action buttons. The store, refund, phone and consult listeners read the parsed
 * response they capture, so they exist only after a load that returned status 200. Consulting
 * sends a second request for the chat partner's profile, registers it with RongIM as a user info
 * provider and opens a private conversation. GoodsAdapter lists the order's goods, and PhoneDialog
 * asks for confirmation and a permission before opening the dialer.
 */
package com.dorrilor.homefurnishing.activity

import android.Manifest
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.hjq.permissions.OnPermission
import com.hjq.permissions.XXPermissions
import com.dorrilor.homefurnishing.R
import com.dorrilor.homefurnishing.base.BaseAty
import com.dorrilor.homefurnishing.bean.OrderDetailsBean
import com.dorrilor.homefurnishing.bean.RCUserInfoBean
import com.dorrilor.homefurnishing.bean.RefundGoodsBean
import com.zhy.http.okhttp.OkHttpUtils
import com.zhy.http.okhttp.callback.StringCallback
import io.rong.imkit.RongIM
import io.rong.imlib.model.Conversation
import io.rong.imlib.model.UserInfo
import unnamed.BaseDialog
import unnamed.GsonHelper
import unnamed.MessageDialog
import unnamed.NetworkChecker
import com.bumptech.glide.load.resource.bitmap.CircleCrop
import com.bumptech.glide.request.RequestOptions
import okhttp3.Call
import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.bitmap.RoundedCorners
import unnamed.DensityUtils
import org.jetbrains.anko.internals.AnkoInternals

/**
 * Expects an "orderId" string extra; with an empty id no request is sent and every view keeps its
 * layout default.
 */
class PaidDetailsAty : BaseAty() {

    override fun getLayoutId(): Int = R.layout.aty_order_detail
    /**
     * Stays empty when there is no intent, and initView only calls loadOrderDetail when this is
     * non-empty.
     */
    private var orderId: String = ""

    override fun initView() {
        //数据加载--start
        if (intent != null) {
            orderId = intent.getStringExtra("orderId")
        }
        //数据加载--end

        val layoutManager = LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false)
        // The layout manager is set before the request so the adapter assigned later in the
        // response callback can render at once.
        findViewById<RecyclerView>(R.id.rv_goods).layoutManager = layoutManager

        if (orderId.isNotEmpty()) {
            loadOrderDetail()
        }
    }

    override fun onClick(v: View) {
        // Only the back row is routed here; other views use their own lambda listeners set after
        // loading.
        when (v.id) {
            R.id.ll_back -> finish()
        }
    }

    override fun initData() {
        findViewById<LinearLayout>(R.id.ll_back).setOnClickListener(this)
    }

    private fun loadOrderDetail() {
        // Returns quietly when offline, before the loading dialog is shown, so no spinner is left
        // open.
        if (NetworkChecker.isNetworkUnavailable(this)) {
            return
        }

        // The dialog is dismissed first thing in both onError and onResponse, so each finished
        // request closes it.
        showLoadingDialog()

        // The order id is appended unencoded as the last path segment of the request.
        OkHttpUtils.get()
            .url("http://203.0.113.10:8091/sysPay/getOne/" + orderId)
            .build()
            .execute(object : StringCallback() {
                override fun onError(call: Call, e: Exception, id: Int) {
                    dismissLoadingDialog()
                    e.toString()
                }

                override fun onResponse(response: String, id: Int) {
                    dismissLoadingDialog()

                    val orderBean =
                        GsonHelper.instance.gson.fromJson(response, OrderDetailsBean::class.java)
                    // Any other status leaves the screen as it is; with 200, data, top, address
                    // and info are all dereferenced with !! and must be present.
                    if (orderBean.status == 200) {
                        val data = orderBean.data!!

                        //订单状态和描述
                        val top = data.top!!
                        findViewById<TextView>(R.id.tv_status1).text = top.key
                        findViewById<TextView>(R.id.tv_description).text = top.value

                        //收货人
                        val address = data.address!!
                        findViewById<TextView>(R.id.tv_name).text = address.peopleName
                        findViewById<TextView>(R.id.tv_phone).text = address.phone
                        // Removes every plus sign from the address, e.g. "Main+Road+5" is shown as
                        // "MainRoad5".
                        findViewById<TextView>(R.id.tv_address).text = address.address.replace("+", "")

                        //商品详情
                        if (data.goods != null) {
                            val goods = data.goods!!
                            // The shop header and goods list are filled only when the list has
                            // items, and the shop logo, name and id are taken from the first item.
                            if (goods.size > 0) {
                                // The shop logo is drawn as a circle, with the default head image
                                // shown while it loads.
                                Glide.with(this@PaidDetailsAty)
                                    .load(goods[0].shopimg)
                                    .placeholder(R.mipmap.iv_default_head)
                                    .apply(RequestOptions.bitmapTransform(CircleCrop()))
                                    .into(findViewById<ImageView>(R.id.iv_shopImg))

                                findViewById<TextView>(R.id.tv_shopName).text = goods[0].shopname
                                // The second status label repeats top.key from the order header.
                                findViewById<TextView>(R.id.tv_status2).text = top.key
                                findViewById<RecyclerView>(R.id.rv_goods).adapter =
                                    GoodsAdapter(this@PaidDetailsAty, goods)
                            }
                        }

                        //支付总计
                        findViewById<TextView>(R.id.tv_price).text = data.price

                        //订单信息
                        val info = data.info!!
                        findViewById<TextView>(R.id.tv_number).text = info.orderCode
                        findViewById<TextView>(R.id.tv_createTime).text = info.creatTime
                        // payType 1 shows the full-payment label; any other value, 0 included,
                        // shows the deposit label.
                        findViewById<TextView>(R.id.tv_way).text =
                            if (info.payType == 1) "全款" else "订金"

                        //支付时间
                        findViewById<LinearLayout>(R.id.ll_payTime).visibility =
                            View.VISIBLE
                        // A paid order shows its pay time row and hides the completion time row.
                        findViewById<TextView>(R.id.tv_payTime).text = info.payTime
                        //完成时间
                        findViewById<LinearLayout>(R.id.ll_completeTime).visibility =
                            View.GONE

                        //底部按钮
                        findViewById<TextView>(R.id.tv1).text =
                            "申请退款"
                        findViewById<TextView>(R.id.tv1).setTextColor(resources.getColor(R.color.black33))
                        findViewById<TextView>(R.id.tv1).background =
                            resources.getDrawable(R.drawable.shape_black99_bac_null15)
                        findViewById<TextView>(R.id.tv1).visibility = View.INVISIBLE
                        findViewById<TextView>(R.id.tv2).visibility = View.GONE

                        //进店
                        findViewById<LinearLayout>(R.id.ll_store).setOnClickListener {
                            // With no goods the tap does nothing; otherwise the first item's
                            // shopid opens StoreAty as the "shopId" extra.
                            if (orderBean.data!!.goods.isNullOrEmpty()) return@setOnClickListener
                            AnkoInternals.internalStartActivity(
                                this@PaidDetailsAty,
                                StoreAty::class.java,
                                arrayOf("shopId" to orderBean.data!!.goods!![0].shopid)
                            )
                        }
                        //申请退款点击
                        findViewById<TextView>(R.id.tv1).setOnClickListener {
                            // Builds one RefundGoodsBean per order item in list order, copying
                            // image, name, count and money; goods is read with !! here, so this
                            // path requires a non-null list.
                            val list = ArrayList<RefundGoodsBean>()
                            for (i in 0 until orderBean.data!!.goods!!.size) {
                                val bean = RefundGoodsBean()
                                bean.img = orderBean.data!!.goods!![i].goodsimg
                                bean.name = orderBean.data!!.goods!![i].goodsname
                                bean.num = orderBean.data!!.goods!![i].goodsNumber
                                bean.price = orderBean.data!!.goods!![i].money
                                list.add(bean)
                            }
                            // The refund screen gets the order id, the built list and the order
                            // total as extras.
                            AnkoInternals.internalStartActivity(
                                this@PaidDetailsAty,
                                RequestRefundAty::class.java,
                                arrayOf(
                                    "orderId" to orderId, "goodsList" to list,
                                    "price" to orderBean.data!!.price
                                )
                            )
                        }
                        //客服电话点击
                        findViewById<LinearLayout>(R.id.ll_phone).setOnClickListener {
                            // bottom_phone is passed unchanged; PhoneDialog strips hyphens only
                            // when dialing.
                            PhoneDialog(this@PaidDetailsAty, orderBean.data!!.bottom_phone).show()
                        }
                        //在线咨询点击
                        findViewById<LinearLayout>(R.id.ll_advisory).setOnClickListener {
                            if (orderBean.data!!.goods.isNullOrEmpty()) return@setOnClickListener
                            // The chat partner is the ry id of the first goods item, and ry must
                            // be non-null.
                            startChat(orderBean.data!!.goods!![0].ry!!.id)
                        }
                    }
                }
            })
    }

    /**
     * Fetches the chat profile for the given user id without a loading dialog; success opens a
     * private chat, and either failure level shows the same unavailable tip.
     */
    private fun startChat(id: String) {
        if (NetworkChecker.isNetworkUnavailable(this)) {
            return
        }

        OkHttpUtils.post()
            .url("http://203.0.113.10:8091/sysInformation/getUser/" + id)
            .build()
            .execute(object : StringCallback() {
                override fun onError(call: Call, e: Exception, id: Int) {
                    e.toString()
                }

                // The callback's request id is named requestId so that id inside this body still
                // means the chat user id parameter.
                override fun onResponse(response: String, requestId: Int) {
                    val beanInfo = GsonHelper.instance.gson.fromJson(response, RCUserInfoBean::class.java)
                    // Both the outer status and data.code must equal 200 before a chat is opened.
                    if (beanInfo.status == 200) {
                        if (beanInfo.data!!.code == 200) {
                            // The portrait string is parsed into a Uri as is; the user id comes
                            // from the method argument, not from the response.
                            val fInfo = UserInfo(
                                id,
                                beanInfo.data!!.userName,
                                Uri.parse(beanInfo.data!!.userPortrait)
                            )
                            // The provider answers only for this one user id and returns null for
                            // any other; the true flag asks RongIM to cache what it returns.
                            RongIM.setUserInfoProvider(object : RongIM.UserInfoProvider {
                                override fun getUserInfo(s: String?): UserInfo? {
                                    return if (s == fInfo.userId) fInfo else null
                                }
                            }, true)//设置用户信息提供者
                            // Refreshing the cache replaces any name or portrait already stored
                            // for this id.
                            RongIM.getInstance().refreshUserInfoCache(fInfo)

                            // The token stored under "TOKEN", or an empty string if absent, is
                            // handed to connectRongIM before the conversation is started.
                            connectRongIM(presenter!!.get("TOKEN", "").toString())

                            //打开单聊界面，开始对话
                            RongIM.getInstance().startConversation(
                                this@PaidDetailsAty,
                                Conversation.ConversationType.PRIVATE,
                                id,
                                beanInfo.data!!.userName,
                                null
                            )
                        } else {
                            // Reached when the outer status is 200 but data.code is not.
                            val dialog = MessageDialog(this@PaidDetailsAty)
                            dialog.showMessage(
                                tips = "暂时无法在线咨询",
                                image = R.mipmap.iv_exclamatory_mark
                            )
                            dialog.cancel()
                        }
                    } else {
                        // Reached when the outer status itself is not 200.
                        val dialog = MessageDialog(this@PaidDetailsAty)
                        dialog.showMessage(
                            tips = "暂时无法在线咨询",
                            image = R.mipmap.iv_exclamatory_mark
                        )
                        dialog.cancel()
                    }
                }
            })
    }

    /**
     * Adapts the goods list from the order response into item_confirmorder_child rows, one row per
     * element.
     */
    internal inner class GoodsAdapter(
        private val context: Context,
        private val list: ArrayList<OrderDetailsBean.OrderDetailsGoods>
    ) :
        RecyclerView.Adapter<GoodsAdapter.GoodsViewHolder>() {

        override fun getItemCount(): Int {
            return list.size
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): GoodsViewHolder {
            val view =
                LayoutInflater.from(context).inflate(R.layout.item_confirmorder_child, parent, false)
            return GoodsViewHolder(view)
        }

        override fun onBindViewHolder(holder: GoodsViewHolder, position: Int) {
            val bean = list[position]

            // The corner radius is 4 dp converted to pixels, e.g. 8 px on a screen of density 2.0,
            // with the logo as placeholder.
            Glide.with(context)
                .load(bean.goodsimg)
                .placeholder(R.mipmap.iv_logo)
                .apply(
                    RequestOptions.bitmapTransform(
                        RoundedCorners(
                            DensityUtils.dpToPx(
                                this@PaidDetailsAty,
                                4
                            )
                        )
                    )
                ).into(holder.getImage())
            holder.getName().text = bean.goodsname
            // The count gets an x prefix, e.g. goodsNumber 3 is shown as "x3".
            holder.getNum().text = "x${bean.goodsNumber}"
            // The row's ll section is hidden for every item on this screen.
            holder.getLayout().visibility = View.GONE
        }

        internal inner class GoodsViewHolder(itemView: View) :
            RecyclerView.ViewHolder(itemView) {
            /**
             * The four child views are looked up once per holder, so rebinding a recycled row only
             * sets content.
             */
            private val image: ImageView = itemView.findViewById(R.id.iv)
            private val layout: LinearLayout = itemView.findViewById(R.id.ll)
            private val name: TextView = itemView.findViewById(R.id.name)
            private val num: TextView = itemView.findViewById(R.id.num)

            fun getLayout(): LinearLayout {
                return layout
            }

            fun getImage(): ImageView {
                return image
            }

            fun getName(): TextView {
                return name
            }

            fun getNum(): TextView {
                return num
            }
        }
    }

    /**
     * Holds the number to call; bt1 closes the dialog and bt2 requests CALL_PHONE before dialing.
     */
    internal inner class PhoneDialog(context: Context, private val phone: String) :
        BaseDialog(context) {

        override fun getLayoutId(): Int {
            return R.layout.dialog_center
        }

        override fun initViews() {
            // The dialog's tip and both button labels are set in code, so one center layout can
            // serve other prompts.
            findViewById<TextView>(R.id.tv_dialog_tips).text = "是否确定拨打电话"
            findViewById<TextView>(R.id.tv_dialog_bt1).text = "关闭"
            findViewById<TextView>(R.id.tv_dialog_bt2).text = "呼叫"

            findViewById<TextView>(R.id.tv_dialog_bt1).setOnClickListener { dismiss() }
            findViewById<TextView>(R.id.tv_dialog_bt2).setOnClickListener {
                XXPermissions.with(this@PaidDetailsAty)
                    .constantRequest() //可设置被拒绝后继续申请，直到用户授权或者永久拒绝
                    .permission(
                        Manifest.permission.CALL_PHONE
                    )
                    .request(object : OnPermission {

                        override fun hasPermission(granted: List<String>, isAll: Boolean) {
                            // Dials only when every requested permission is granted; the dialog is
                            // dismissed in this callback either way, while noPermission leaves it
                            // open.
                            if (isAll) {
                                // Hyphens are removed before building the tel URI, e.g.
                                // "400-123-4567" becomes tel:4001234567.
                                val intent = Intent(
                                    Intent.ACTION_DIAL,
                                    Uri.parse(
                                        "tel:" + phone.replace(
                                            "-",
                                            ""
                                        )
                                    )
                                )
                                intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                                this@PaidDetailsAty.startActivity(intent)
                            }
                            dismiss()
                        }

                        override fun noPermission(denied: List<String>, quick: Boolean) {
                            // When quick is true the toast tells the user to enable the permission
                            // in settings; otherwise it only reports the failure.
                            if (quick) {
                                Toast.makeText(
                                    this@PaidDetailsAty,
                                    "权限获取失败，前往权限设置进行开启",
                                    Toast.LENGTH_SHORT
                                )
                                    .show()
                            } else {
                                Toast.makeText(this@PaidDetailsAty, "权限获取失败", Toast.LENGTH_SHORT)
                                    .show()
                            }
                        }
                    })
            }
        }
    }
}
