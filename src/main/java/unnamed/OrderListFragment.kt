/*
 * Shows the signed-in user's orders as a list of shop cards, each with a nested list of its goods,
 * and offers pay, cancel, delete or refund actions depending on the order's type. loadOrders
 * fetches all orders and switches between the list and the empty view. It runs from initView, from
 * pull-to-refresh, from onActivityResult when a details screen returns, 1.5 s after a successful
 * cancel or delete, and from onResume when a preference flag asks for it. OrderAdapter binds one
 * card per order and gives each card its own GoodsAdapter. WxPayDialog asks the server for payment
 * parameters, writes preference markers and hands the request to the WeChat API. Network callbacks
 * check view for null first, because a response can arrive after the fragment's view has been
 * destroyed.
 */
package unnamed

import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.bitmap.CircleCrop
import com.bumptech.glide.load.resource.bitmap.RoundedCorners
import com.bumptech.glide.request.RequestOptions
import com.dorrilor.homefurnishing.MyApplication
import com.dorrilor.homefurnishing.R
import com.dorrilor.homefurnishing.activity.CommodityDetailsAty
import com.dorrilor.homefurnishing.activity.CompletedDetailsAty
import com.dorrilor.homefurnishing.activity.OrderAty
import com.dorrilor.homefurnishing.activity.PaidDetailsAty
import com.dorrilor.homefurnishing.activity.PendingPaymentDetailsAty
import com.dorrilor.homefurnishing.activity.RequestRefundAty
import com.dorrilor.homefurnishing.activity.StoreAty
import com.dorrilor.homefurnishing.bean.OrderListBean
import com.dorrilor.homefurnishing.bean.RefundGoodsBean
import com.dorrilor.homefurnishing.bean.SingleDataBean
import com.dorrilor.homefurnishing.bean.WXPayBean
import com.tencent.mm.opensdk.modelpay.PayReq
import com.zhy.http.okhttp.OkHttpUtils
import com.zhy.http.okhttp.callback.StringCallback
import kotlinx.android.synthetic.main.dialog_wx_pay.*
import kotlinx.android.synthetic.main.frag_order.*
import com.scwang.smartrefresh.layout.api.RefreshLayout
import com.scwang.smartrefresh.layout.listener.OnRefreshListener
import okhttp3.Call
import org.jetbrains.anko.internals.AnkoInternals

/**
 * Implements OnRefreshListener so the refresh layout registered in initListeners calls onRefresh
 * directly on this fragment.
 */
class OrderListFragment : BaseFragment(), OnRefreshListener {

    override fun getLayoutId(): Int {
        return R.layout.frag_order
    }

    /**
     * The layout manager is set before loading so the adapter assigned later in the response
     * callback has one to lay out with.
     */
    override fun initView() {
        val linearLayoutManager = LinearLayoutManager(activity, LinearLayoutManager.VERTICAL, false)
        rv_order.layoutManager = linearLayoutManager
        this.loadOrders()

    }

    override fun initListeners() {
        refreshLayout.setOnRefreshListener(this)
    }

    override fun onClick(v: View) {

    }


    companion object {
        private var instance: OrderListFragment? = null

        /**
         * Creates the fragment lazily on the first call and returns that same object on every
         * later call, even after its view has been destroyed and recreated.
         */
        fun getInstance(): OrderListFragment {
            if (null == instance) {
                instance = OrderListFragment()
            }
            return instance!!
        }
    }


    /**
     * Returns silently when there is no network. The URL is built from the stored USER_ID (an
     * empty path segment if none is stored) followed by a fixed trailing 0 segment.
     */
    private fun loadOrders() {
        if (NetworkChecker.isNetworkUnavailable(activity!!))
            return
        val url = "http://203.0.113.10:8091/sysPay/getAll/${preferenceStore().get(
            "USER_ID", "")}/${0}"
        OkHttpUtils.get().url(url).build().execute(object : StringCallback() {
            override fun onResponse(response: String?, id: Int) {
                if (view == null) return // the user has left the screen
                val orderListBean = GsonHelper.instance.gson.fromJson(response, OrderListBean::class.java)
                // Only status 200 with a non-null, non-empty data list shows the list. Status 200
                // with data [], null data, or any other status all show the empty view instead.
                if (orderListBean.status == 200) {

                    if (null != orderListBean.data && orderListBean.data!!.size > 0) {
                        rv_order.visibility = View.VISIBLE
                        ll_empty.visibility = View.GONE
                        // A new adapter replaces the old one on every load rather than updating
                        // it, so each reload rebuilds all rows from the fresh response.
                        rv_order.adapter = OrderAdapter(activity!!, orderListBean.data!!)
                    } else {
                        rv_order.visibility = View.GONE
                        ll_empty.visibility = View.VISIBLE
                    }
                } else {
                    rv_order.visibility = View.GONE
                    ll_empty.visibility = View.VISIBLE
                }

            }

            override fun onError(call: Call?, e: Exception?, id: Int) {
                e.toString()
            }
        })
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Reloads only for request code 200 or 400 combined with result code 200 or 300. For
        // example, request 400 with result 300 reloads, while request code 300 from the
        // paid-details screen matches neither and does not.
        if ((requestCode == 200 || requestCode == 400) && (resultCode == 200 || resultCode == 300)) {
            loadOrders()
        }

    }


    /**
     * Inner class so it can use the fragment's resources, requireActivity and
     * startActivityForResult. Results from the details screens therefore come back to this
     * fragment's onActivityResult.
     */
    inner class OrderAdapter(private val mContext: Context, private val orderListBeanList: ArrayList<OrderListBean.OrderListModel>) : RecyclerView.Adapter<OrderAdapter.GroupViewHolder>  () {


        override fun getItemCount(): Int {
            return orderListBeanList.size
        }

        /**
         * Every branch below reassigns text, visibility and listeners, because holders are
         * recycled between orders of different types.
         */
        override fun onBindViewHolder(holder: GroupViewHolder, position: Int) {
            val orderListModel = orderListBeanList[position]

            Glide
                    .with(mContext)
                    .load(orderListModel.shopImg)
                    .placeholder(R.mipmap.iv_default_head)
                    .apply(RequestOptions.bitmapTransform(CircleCrop()))
                    .into(holder.groupImgImageView)

            holder.shopnameTextView.text = orderListModel.shopName

            // A fresh layout manager and GoodsAdapter are attached on every bind, since a recycled
            // holder's nested list still shows the previous order's goods.
            val linearLayoutManager = LinearLayoutManager(mContext, LinearLayoutManager.VERTICAL, false)
            holder.rv.layoutManager = linearLayoutManager
            holder.rv.adapter = GoodsAdapter(mContext, orderListModel)

            // Sums item quantities rather than counting goods lines. Goods with num 2 and 3 give 5
            // in the summary; allPrice is shown exactly as the server string.
            var num = 0
            for (i in orderListModel.goods!!.indices) {
                num += orderListModel.goods!![i].num
            }
            holder.total.text = "共" + num + "件商品，合计：¥ " + orderListModel.allPrice
            // Tapping the shop header opens StoreAty with the order's shopId and expects no result
            // back.
            holder.storeLL.setOnClickListener {
                AnkoInternals.internalStartActivity(requireActivity(), StoreAty :: class.java, arrayOf("shopId" to orderListModel.shopId))
            }
            // "2" awaiting payment, "3" completed, "4" paid
            when (orderListModel.type) {
                "2" -> {
                    // Type "2" shows both buttons: btnModify opens the pay dialog and btnDelete
                    // cancels the order. Tapping the card opens pending-payment details with
                    // request code 200.
                    holder.groupStateTextView.text = "待付款"
                    holder.tips.visibility = View.GONE
                    holder.btnModify.text = "立即付款"
                    holder.btnModify.setTextColor(resources.getColor(R.color.orange))
                    holder.btnModify.background =
                            resources.getDrawable(R.drawable.shape_orange_bac_null15)
                    holder.btnModify.visibility = View.VISIBLE
                    holder.btnDelete.visibility = View.VISIBLE
                    holder.allLL.setOnClickListener {
                        startActivityForResult(AnkoInternals.createIntent(requireActivity(), PendingPaymentDetailsAty :: class.java,
                                arrayOf("orderId" to orderListModel.orderId)), 200)
                    }
                    // The dialog gets the order id and the price string exactly as the list
                    // response gave them.
                    holder.btnModify.setOnClickListener { WxPayDialog(this@OrderAdapter.mContext, orderListModel.orderId, orderListModel.allPrice).show() }
                    holder.btnDelete.setOnClickListener {
                        cancelOrder(orderListModel.orderId)
                    }
                }
                "3" -> {
                    // Type "3" turns btnModify into a delete action and hides btnDelete. Card taps
                    // open completed details with request code 400.
                    holder.groupStateTextView.text = "已完成"
                    holder.tips.visibility = View.GONE
                    holder.btnModify.text = "删除订单"
                    holder.btnModify.background = resources.getDrawable(R.drawable.shape_black99_bac_null15)
                    holder.btnModify.visibility = View.VISIBLE
                    holder.btnDelete.visibility = View.GONE
                    holder.allLL.setOnClickListener {
                        startActivityForResult(
                                AnkoInternals.createIntent(requireActivity(), CompletedDetailsAty :: class.java, arrayOf("orderId" to orderListModel.orderId)),
                                400)
                    }
                    holder.btnModify.setOnClickListener {
                        deleteOrder(orderListModel.orderId)
                    }
                }
                "4" -> {
                    // Type "4" shows the tips line and makes btnModify INVISIBLE, so the button
                    // keeps its layout space while hidden. Card taps use request code 300.
                    holder.groupStateTextView.text = "已付款"
                    holder.tips.visibility = View.VISIBLE
                    holder.btnModify.text = "申请退款"
                    holder.btnModify.background = resources.getDrawable(R.drawable.shape_black99_bac_null15)
                    holder.btnModify.visibility = View.INVISIBLE
                    holder.btnDelete.visibility = View.GONE
                    holder.allLL.setOnClickListener {
                        startActivityForResult(
                                AnkoInternals.createIntent(requireActivity(), PaidDetailsAty :: class.java, arrayOf("orderId" to orderListModel.orderId)),
                                300)
                    }
                    // Copies each goods entry's image, name, quantity (as a string) and price into
                    // RefundGoodsBean objects. It passes them with the order id and total to
                    // RequestRefundAty, started without waiting for a result.
                    holder.btnModify.setOnClickListener {
                        val list = java.util.ArrayList<RefundGoodsBean>()
                        for (i in orderListModel.goods!!.indices) {
                            val refundGoodsBean = RefundGoodsBean()
                            refundGoodsBean.img = orderListModel.goods!![i].goodsImg
                            refundGoodsBean.name = orderListModel.goods!![i].goodsName
                            refundGoodsBean.num = orderListModel.goods!![i].num.toString()
                            refundGoodsBean.price = orderListModel.goods!![i].price
                            list.add(refundGoodsBean)
                        }
                        AnkoInternals.internalStartActivity(
                                requireActivity(),
                                RequestRefundAty :: class.java,
                                arrayOf("orderId" to orderListModel.orderId,
                                        "goodsList" to list,
                                        "price" to orderListModel.allPrice))
                    }
                }
            }
        }

        /**
         * Inflates with the parent so the item's layout params apply, but does not attach it;
         * RecyclerView attaches the view itself.
         */
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): GroupViewHolder {
            val view = LayoutInflater.from(mContext).inflate(R.layout.item_order, parent, false)
            return GroupViewHolder(view)
        }

        /**
         * Caches the card's views once per holder. tv1 and tv2 act as btnModify and btnDelete,
         * whose meaning changes per order type in onBindViewHolder.
         */
        inner class GroupViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            val allLL: LinearLayout = itemView.findViewById(R.id.all)
            val storeLL: LinearLayout = itemView.findViewById(R.id.store)
            val groupImgImageView: ImageView = itemView.findViewById(R.id.iv)
            val shopnameTextView: TextView = itemView.findViewById(R.id.shopName)
            val groupStateTextView: TextView = itemView.findViewById(R.id.type)
            val rv: RecyclerView = itemView.findViewById(R.id.rv)
            val total: TextView = itemView.findViewById(R.id.total)
            val tips:TextView = itemView.findViewById(R.id.tips)
            val btnModify: TextView = itemView.findViewById(R.id.tv1)
            val btnDelete: TextView = itemView.findViewById(R.id.tv2)
        }
    }

    /**
     * Lists the goods of one order inside its card. Positions index directly into
     * orderListModel.goods, which must be non-null for every call.
     */
    inner class GoodsAdapter(private val mContext: Context, private val orderListModel: OrderListBean.OrderListModel) : RecyclerView.Adapter<GoodsAdapter.GoodsViewHolder>() {

        override fun onBindViewHolder(holder: GoodsViewHolder, position: Int) {
            Glide
                    .with(mContext)
                    .load(orderListModel.goods!![position].goodsImg)
                    .placeholder(R.mipmap.iv_logo)
                    .apply(RequestOptions.bitmapTransform(RoundedCorners(DensityUtils.dpToPx(requireActivity(), 4))))
                    .into(holder.goodsImage)

            holder.nameTextView.text = orderListModel.goods!![position].goodsName
            holder.numTextView.text = "x" + orderListModel.goods!![position].num
            holder.moneyTextView.text = orderListModel.goods!![position].price
            // Tapping the image opens commodity details with the goods id, its image and an empty
            // store value, independent of the order type.
            holder.goodsImage.setOnClickListener {
             AnkoInternals.internalStartActivity(requireActivity(), CommodityDetailsAty :: class.java,
                     arrayOf("commodityId" to orderListModel.goods!![position].goodsid,
                             "commodityHead" to orderListModel.goods!![position].goodsImg,
                             "store" to ""))
            }

            // Repeats the card's type-to-screen mapping and request codes (2 to 200, 3 to 400, 4
            // to 300), so tapping a goods row acts like tapping its order card.
            when (orderListModel.type) {
                "2" -> holder.allRL.setOnClickListener { startActivityForResult(AnkoInternals.createIntent(requireActivity(), PendingPaymentDetailsAty :: class.java, arrayOf("orderId" to orderListModel.orderId)), 200 ) }
                "3" -> holder.allRL.setOnClickListener { startActivityForResult(AnkoInternals.createIntent(requireActivity(), CompletedDetailsAty :: class.java, arrayOf("orderId" to orderListModel.orderId)), 400) }
                "4" -> holder.allRL.setOnClickListener { startActivityForResult(AnkoInternals.createIntent(requireActivity(), PaidDetailsAty :: class.java, arrayOf("orderId" to orderListModel.orderId)), 300) }
            }

        }

        override fun getItemCount(): Int {
            return orderListModel.goods!!.size
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): GoodsViewHolder {
            val view = LayoutInflater.from(mContext).inflate(R.layout.item_confirmorder_child, null, false)
            return GoodsViewHolder(view)
        }

        inner class GoodsViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            val allRL: RelativeLayout = itemView.findViewById(R.id.all)
            val goodsImage: ImageView = itemView.findViewById(R.id.iv)
            val nameTextView: TextView = itemView.findViewById(R.id.name)
            val numTextView: TextView = itemView.findViewById(R.id.num)
            val moneyTextView: TextView = itemView.findViewById(R.id.money)
        }
    }

    /**
     * Sends a DELETE to the cancel endpoint. The loading dialog is dismissed in both callbacks
     * before the view check, so it closes even if the user has left.
     */
    private fun cancelOrder(orderId: String?) {
            if (NetworkChecker.isNetworkUnavailable(activity!!))
            return
        showLoadingDialog()
        OkHttpUtils
                .delete()
                .url("http://203.0.113.10:8091/sysPay/qx/$orderId")
                .build()
                .execute(object : StringCallback() {
                    override fun onResponse(response: String?, id: Int) {
                        dismissLoadingDialog()
                        if (view == null) return // the user has left the screen
                        val singleDataBean = GsonHelper.instance.gson.fromJson(response, SingleDataBean::class.java)
                        if (singleDataBean.status == 200) {
                            // Counts as success only when status is 200 and data is the string
                            // "true"; any other reply ends silently, with no message and no
                            // reload.
                            if (singleDataBean.data == "true") {
                                val messageDialog = MessageDialog(activity!!)
                                messageDialog.showMessage("取消订单成功", R.mipmap.iv_success)
                                messageDialog.cancel()
                                // Waits 1500 ms before reloading and checks the view again, since
                                // the fragment may have lost its view during the delay.
                                Handler().postDelayed({ if (view != null) loadOrders() }, 1500)
                            }
                        }
                    }

                    override fun onError(call: Call?, e: Exception?, id: Int) {
                        dismissLoadingDialog()
                        e.toString()
                    }
                })
    }

    /**
     * Same flow as cancelOrder but against the delete endpoint, with its own success message; used
     * for completed orders.
     */
    private fun deleteOrder(orderId: String?) {
        if (NetworkChecker.isNetworkUnavailable(activity!!))
            return
        showLoadingDialog()
        OkHttpUtils
                .delete()
                .url("http://203.0.113.10:8091/sysPay/delete/$orderId")
                .build()
                .execute(object : StringCallback() {
                    override fun onResponse(response: String?, id: Int) {
                        dismissLoadingDialog()
                        if (view == null) return // the user has left the screen
                        val singleDataBean = GsonHelper.instance.gson.fromJson(response, SingleDataBean::class.java)
                        if (singleDataBean.status == 200) {
                            if (singleDataBean.data == "true") {
                                val messageDialog = MessageDialog(activity!!)
                                messageDialog.showMessage("删除成功", R.mipmap.iv_success)
                                messageDialog.cancel()
                                Handler().postDelayed({ if (view != null) loadOrders() }, 1500)
                            }
                        }
                    }

                    override fun onError(call: Call?, e: Exception?, id: Int) {
                        dismissLoadingDialog()
                        e.toString()
                    }
                })

    }

    /**
     * Clears any WX_Payment_Failed marker. When refreshOrderList has been set elsewhere, it
     * removes that marker and the OrderFragment marker and reloads. It then sets
     * refreshPaidOrderList and switches the host to page 2.
     */
    override fun onResume() {
        super.onResume()
        if (preferenceStore().get("WX_Payment_Failed", "").toString().length > 0) {
            preferenceStore().remove("WX_Payment_Failed")
        }
        if ((preferenceStore().get("refreshOrderList", "").toString()) == "refreshOrderList") {
            preferenceStore().remove("OrderFragment")
            preferenceStore().remove("refreshOrderList")
            loadOrders()
            preferenceStore().put("refreshPaidOrderList","refreshPaidOrderList")
            (activity as OrderAty).selectPage(2)
        }


    }

    /**
     * Bottom-anchored, full-width dialog whose pay button posts the order id and price to the
     * payment endpoint. A usable response is turned into a PayReq and sent through
     * MyApplication.wxApi.
     */
    inner class WxPayDialog(context: Context, private val orderId: String, private val price: String) : Dialog(context, R.style.DialogTransparent) {

        override fun onCreate(savedInstanceState: Bundle?) {
            super.onCreate(savedInstanceState)
            setContentView(R.layout.dialog_wx_pay)
            val dialogWindow = window
            // The window is available once setContentView has run. Its width is set to the full
            // screen width in pixels so the dialog spans the bottom edge.
            val lp = dialogWindow!!.attributes
            val d = context.resources.displayMetrics
            lp.width = d.widthPixels // 宽度
            dialogWindow.attributes = lp
            dialogWindow.setGravity(Gravity.BOTTOM)
            dialogWindow.setWindowAnimations(R.style.BottomDialog)
            iv_fork.setOnClickListener {
                dismiss()
            }
            tv_pay.setOnClickListener {
                // Without a network the click returns early, leaving the dialog open and showing
                // no loading indicator.
                if (NetworkChecker.isNetworkUnavailable(context))
                    return@setOnClickListener
                showLoadingDialog()
                OkHttpUtils
                        .post()
                        .url("http://203.0.113.10:8091/wx/wxpay")
                        .addParams("goods", "示例商品")
                        .addParams("orderId", orderId)
                        .addParams("totalPrice", price)
                        .build()
                        .execute(object : StringCallback() {
                            override fun onResponse(response: String?, id: Int) {
                                dismissLoadingDialog()
                                val requestWXPayModel = GsonHelper.instance.gson.fromJson(response, WXPayBean::class.java)
                                // Proceeds only when status is 200 and both data and parameterMap
                                // are non-null. Otherwise the loading dialog has already closed
                                // while the pay dialog stays open.
                                if (requestWXPayModel.status == 200) {
                                    if (requestWXPayModel.data != null) {
                                        if (requestWXPayModel.data!!.parameterMap != null) {
                                            // These markers are written before the request is
                                            // sent; onResume above removes OrderFragment when
                                            // refreshOrderList is also present.
                                            preferenceStore().put("OrderNumber", orderId)
                                            preferenceStore().put("Payment_Place", 2)
                                            preferenceStore().put("OrderFragment","OrderFragment")
                                            val payReq = PayReq()
                                            payReq.appId = requestWXPayModel.data!!.parameterMap!!.appid
                                            payReq.partnerId = requestWXPayModel.data!!.parameterMap!!.partnerid
                                            payReq.prepayId = requestWXPayModel.data!!.parameterMap!!.prepayid
                                            // The package value is a constant set here, not taken
                                            // from the server response like the other fields.
                                            payReq.packageValue = "Sign=WXPay"
                                            payReq.nonceStr = requestWXPayModel.data!!.parameterMap!!.noncestr
                                            payReq.timeStamp = requestWXPayModel.data!!.parameterMap!!.timestamp
                                            payReq.sign = requestWXPayModel.data!!.parameterMap!!.sign
                                            // This callback does not wait for the payment outcome.
                                            // The dialog closes right after the request is handed
                                            // to the WeChat API.
                                            MyApplication.wxApi!!.sendReq(payReq)
                                            dismiss()
                                        }
                                    }
                                }
                            }

                            override fun onError(call: Call?, e: Exception?, id: Int) {
                                e.toString()
                                dismissLoadingDialog()
                            }
                        })

            }
        }
    }

    override fun onRefresh(refreshLayout: RefreshLayout) {
        // Tells the refresh header to close after 2000 ms, independent of when the reload actually
        // finishes.
        refreshLayout.finishRefresh(2000)
        loadOrders()
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

}
