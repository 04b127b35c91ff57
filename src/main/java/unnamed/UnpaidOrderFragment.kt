/*
 * Fetches the logged-in user's orders from the server by the USER_ID in preferences and shows one
 * card per order, each card holding a nested list of its goods; an empty or failed answer shows
 * the empty layout instead. initView sets the list up and loads once, and pull-to-refresh loads
 * again. A card's pay button opens a bottom dialog that asks the server for signed payment
 * parameters and passes them to the WeChat API, while its cancel button deletes the order and
 * reloads. Preferences carry flags between this screen and others, and onResume reads them to
 * reload and switch OrderAty's page.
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
import com.dorrilor.homefurnishing.activity.OrderAty
import com.dorrilor.homefurnishing.activity.PendingPaymentDetailsAty
import com.dorrilor.homefurnishing.activity.StoreAty
import com.dorrilor.homefurnishing.bean.OrderListBean
import com.dorrilor.homefurnishing.bean.SingleDataBean
import com.dorrilor.homefurnishing.bean.WXPayBean
import com.tencent.mm.opensdk.modelpay.PayReq
import com.zhy.http.okhttp.OkHttpUtils
import com.zhy.http.okhttp.callback.StringCallback
import kotlinx.android.synthetic.main.dialog_wx_pay.*
import kotlinx.android.synthetic.main.frag_order.*
import okhttp3.Call
import org.jetbrains.anko.dip
import org.jetbrains.anko.support.v4.startActivity
import org.jetbrains.anko.support.v4.startActivityForResult
import com.scwang.smartrefresh.layout.api.RefreshLayout
import com.scwang.smartrefresh.layout.listener.OnRefreshListener

class UnpaidOrderFragment : BaseFragment() , OnRefreshListener {
    /**
     * One fragment object is kept in the companion and created on the first getInstance call;
     * every later call returns that same object.
     */
    companion object {
        private var instance: UnpaidOrderFragment? = null
        fun getInstance(): UnpaidOrderFragment {
            if (instance == null) {
                instance = UnpaidOrderFragment()
            }
            return instance!!
        }
    }

    override fun getLayoutId(): Int {
        return R.layout.frag_order
    }

    override fun onClick(v: View) {
    }

    /** 绑定刷新事件 **/
    override fun initListeners() {
        // refreshLayout comes from the frag_order layout; the fragment itself receives pulls
        // through onRefresh.
        refreshLayout.setOnRefreshListener(this)
    }

    /** 渲染视图 **/
    override fun initView() {
        // Only the layout manager is set here; each load replaces the adapter with a new
        // OrderAdapter rather than updating rows in place.
        rv_order.layoutManager = LinearLayoutManager(activity, LinearLayout.VERTICAL, false)
        loadOrderList()
    }

    /** 加载订单列表 **/
    private fun loadOrderList() {
        // When the check reports no network, nothing is sent and the rows already shown stay as
        // they are.
        if (NetworkChecker.isNetworkUnavailable(activity!!)) {
            return
        }
        /** 获取订单列表 **/
        OkHttpUtils.get().url("http://203.0.113.10:8091/sysPay/getAll/" + preferenceStore().get("USER_ID", "") + "/2").build().execute(object : StringCallback() {
            override fun onResponse(response: String?, id: Int) {
                // The rv_order and ll_empty lookups below go through the fragment's view, which is
                // null once the view is destroyed, so the answer is dropped first.
                if (view == null) return // the user has left the screen
                val orderListBean = GsonHelper.instance.gson.fromJson(response, OrderListBean::class.java)
                // Status 200 with at least one order shows the list; status 200 with null or empty
                // data, and any other status, hide the list and show ll_empty.
                if (orderListBean.status == 200) {
                    if (orderListBean.data != null && orderListBean.data!!.size > 0) {
                        rv_order.visibility = View.VISIBLE
                        ll_empty.visibility = View.GONE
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
                // An error leaves the screen as it was: the previous rows or empty view stay.
                e.toString()
            }
        })
    }

    /**
     * Declared inner so its click handlers can call the fragment's own resources, activity
     * starters and cancelOrder.
     */
    inner class OrderAdapter(context: Context, list: ArrayList<OrderListBean.OrderListModel>) : RecyclerView.Adapter<OrderAdapter.OrderViewHolder>() {
        private val mContext: Context
        private val mData: ArrayList<OrderListBean.OrderListModel>

        init {
            this.mContext = context
            this.mData = list
        }

        override fun getItemCount(): Int {
            return mData.size
        }

        override fun onBindViewHolder(holder: OrderAdapter.OrderViewHolder, position: Int) {
            val orderListModel = mData.get(position)
            // The shop image is cropped to a circle, with the default head shown until it loads.
            Glide.with(mContext).load(orderListModel.shopImg).placeholder(R.mipmap.iv_default_head).apply(RequestOptions.bitmapTransform(CircleCrop())).into(holder.iv)
            holder.tvShopName.text = orderListModel.shopName
            // The type label is a fixed string, not read from the order.
            holder.tvType.text = "待付款"

            // Each bind gives the nested RecyclerView a new layout manager and a new GoodsAdapter,
            // so a reused holder never keeps another order's goods.
            val layoutManager = LinearLayoutManager(mContext, LinearLayout.VERTICAL, false)
            holder.rv.layoutManager = layoutManager
            val goodsList = orderListModel.goods
            val orderId = orderListModel.orderId
            // goods must not be null here, or the non-null assertion throws; orderId goes along so
            // a goods row can open the same order detail as the card.
            val adapter = GoodsAdapter(mContext, goodsList!!, orderId)
            holder.rv.adapter = adapter

            // Counts pieces, not goods lines: two goods with num 2 and 3 give a total of 5. The
            // amount shown is allPrice from the server, not a sum of the goods prices.
            var total = 0
            for (i in 0 until goodsList.size) {
                total += goodsList.get(i).num
            }
            holder.tvTotal.text = "共$total" + "件商品，合计：¥ " + orderListModel.allPrice
            // These settings are made on every bind because holders are reused: tips hidden, tv1
            // styled as the orange pay button, tv2 shown for cancelling.
            holder.tvTips.visibility = View.GONE
            holder.tv1.text = "立即付款"
            holder.tv1.setTextColor(resources.getColor(R.color.orange))
            holder.tv1.background = resources.getDrawable(R.drawable.shape_orange_bac_null15)
            holder.tv2.visibility = View.VISIBLE

            holder.allLayout.setOnClickListener {
                // Request code 200 is matched in onActivityResult, where result codes 200 and 300
                // reload the list.
                startActivityForResult<PendingPaymentDetailsAty>(200,"orderId" to orderListModel.orderId)
            }
            holder.llShop.setOnClickListener {
                startActivity<StoreAty>("shopId" to orderListModel.shopId)
            }
            /** 立即付款 **/
            holder.tv1.setOnClickListener {
                // The dialog gets this order's id and its allPrice string as the amount.
                WxPayDialog(mContext, orderListModel.orderId, orderListModel.allPrice).show()
            }
            /** 取消订单 **/
            holder.tv2.setOnClickListener {
                cancelOrder(orderListModel.orderId)
            }
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): OrderViewHolder {
            val view = LayoutInflater.from(mContext).inflate(R.layout.item_order, parent, false)
            return OrderViewHolder(view)
        }

        inner class OrderViewHolder : RecyclerView.ViewHolder {
            val allLayout: LinearLayout
            val llShop: LinearLayout
            val iv: ImageView
            val tvShopName: TextView
            val tvType: TextView
            val rv: RecyclerView
            val tvTotal: TextView
            val tvTips: TextView
            val tv1: TextView
            val tv2: TextView

            constructor(itemView: View) : super(itemView) {
                allLayout = itemView.findViewById(R.id.all) as LinearLayout
                llShop = itemView.findViewById(R.id.store) as LinearLayout
                iv = itemView.findViewById(R.id.iv) as ImageView
                tvShopName = itemView.findViewById(R.id.shopName) as TextView
                tvType = itemView.findViewById(R.id.type) as TextView
                rv = itemView.findViewById(R.id.rv) as RecyclerView
                tvTotal = itemView.findViewById(R.id.total) as TextView
                tvTips = itemView.findViewById(R.id.tips) as TextView
                tv1 = itemView.findViewById(R.id.tv1) as TextView
                tv2 = itemView.findViewById(R.id.tv2) as TextView
            }
        }
    }

    /**
     * Like OrderAdapter it is inner, so its rows can start activities through the fragment and
     * size image corners with requireActivity.
     */
    inner class GoodsAdapter(context: Context, list: ArrayList<OrderListBean.GoodsInfo>, orderId: String) : RecyclerView.Adapter<GoodsAdapter.GoodsViewHolder>() {
        private val mContext: Context
        private val goodsList: ArrayList<OrderListBean.GoodsInfo>
        private val orderId: String

        init {
            this.mContext = context
            this.goodsList = list
            this.orderId = orderId
        }

        override fun getItemCount(): Int = goodsList.size

        override fun onBindViewHolder(holder: GoodsAdapter.GoodsViewHolder, position: Int) {
            val g = goodsList.get(position)
            // dip(4) turns 4 dp into pixels for this screen's density, used as the corner radius;
            // requireActivity throws if the fragment is detached at bind time.
            Glide.with(mContext).load(g.goodsImg).placeholder(R.mipmap.iv_logo).apply(RequestOptions.bitmapTransform(RoundedCorners(requireActivity().dip(4)))).into(holder.iv)
            holder.tvName.text = g.goodsName
            holder.tvNum.text = "x" + g.num
            holder.tvMoney.text = g.price
            holder.iv.setOnClickListener {
                // Tapping the image opens the goods detail by its goodsid and image, while the
                // rest of the row opens the order's detail with request code 200, the same as the
                // card.
                startActivity<CommodityDetailsAty>("commodityId" to g.goodsid, "commodityHead" to g.goodsImg, "store" to "")
            }
            holder.allLayout.setOnClickListener {
                startActivityForResult<PendingPaymentDetailsAty>(200,"orderId" to orderId)
            }
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): GoodsViewHolder {
            val view = LayoutInflater.from(mContext).inflate(R.layout.item_confirmorder_child, null, false)
            return GoodsViewHolder(view)
        }

        inner class GoodsViewHolder : RecyclerView.ViewHolder {
            val allLayout: RelativeLayout
            val iv: ImageView
            val tvName: TextView
            val tvNum: TextView
            val tvMoney: TextView

            constructor(itemView: View) : super(itemView) {
                allLayout = itemView.findViewById(R.id.all) as RelativeLayout
                iv = itemView.findViewById(R.id.iv) as ImageView
                tvName = itemView.findViewById(R.id.name) as TextView
                tvNum = itemView.findViewById(R.id.num) as TextView
                tvMoney = itemView.findViewById(R.id.money) as TextView
            }
        }
    }

    /**
     * finishRefresh(2000) ends the pull animation 2000 ms later whether or not the reload has
     * answered; the reload runs alongside it.
     */
    override fun onRefresh(refreshLayout: RefreshLayout) {
        refreshLayout.finishRefresh(2000)
        loadOrderList()
    }
    /** 取消订单 **/
    private fun cancelOrder(orderId: String) {
        if (NetworkChecker.isNetworkUnavailable(activity!!)) {
            return
        }
        // The loading dialog is shown only after the network check passes, and both callbacks
        // dismiss it before anything else, so an early return never leaves it up.
        showLoadingDialog()
        OkHttpUtils.delete().url("http://203.0.113.10:8091/sysPay/qx/" + orderId).build().execute(object : StringCallback() {
            override fun onResponse(response: String?, id: Int) {
                dismissLoadingDialog()
                if (view == null) return // the user has left the screen
                val singleDataBean = GsonHelper.instance.gson.fromJson(response, SingleDataBean::class.java)
                // Cancelling counts as done only for status 200 with data equal to the string
                // true; any other answer changes nothing on screen.
                if (singleDataBean.status == 200 && singleDataBean.data == "true") {
                    val messageDialog = MessageDialog(activity!!)
                    messageDialog.showMessage("取消订单成功", R.mipmap.iv_success)
                    messageDialog.cancel()
                    // The reload waits 1500 ms and checks the view again, since the user may leave
                    // during the wait.
                    Handler().postDelayed(Runnable {
                        if (view != null) loadOrderList()
                    }, 1500)
                }
            }

            override fun onError(call: Call?, e: Exception?, id: Int) {
                dismissLoadingDialog()
                e.toString()
            }
        })
    }


    /** 微信支付 **/
    inner class WxPayDialog : Dialog {
        private val orderId: String
        private val pay: String

        constructor(context: Context, orderId: String, price: String) : super(context, R.style.DialogTransparent) {
            this.orderId = orderId
            this.pay = price
        }

        override fun onCreate(savedInstanceState: Bundle?) {
            super.onCreate(savedInstanceState)
            setContentView(R.layout.dialog_wx_pay)
            val dialogWindow = window
            // Makes the window a bottom sheet: width set to the full display width in pixels,
            // gravity bottom, and the BottomDialog animation.
            val layoutParams = dialogWindow.attributes
            layoutParams.width = context.resources.displayMetrics.widthPixels
            dialogWindow.attributes = layoutParams
            dialogWindow.setGravity(Gravity.BOTTOM)
            dialogWindow.setWindowAnimations(R.style.BottomDialog)
            // iv_fork and tv_pay come from dialog_wx_pay and are looked up on this dialog after
            // setContentView.
            iv_fork.setOnClickListener {
                dismiss()
            }

            tv_pay.setOnClickListener {
                if (NetworkChecker.isNetworkUnavailable(context)) {
                    return@setOnClickListener
                }
                val orderid = orderId
                val totalPrice = pay
                showLoadingDialog()
                // Posts a fixed goods name with the order id and amount; the server answers with
                // the signed fields that the app-side pay request needs.
                OkHttpUtils.post().url("http://203.0.113.10:8091/wx/wxpay")
                        .addParams("goods", "示例商城")
                        .addParams("orderId", orderid)
                        .addParams("totalPrice", totalPrice)
                        .build().execute(object : StringCallback() {
                    override fun onResponse(response: String?, id: Int) {
                        dismissLoadingDialog()
                        val wxPayManager = GsonHelper.instance.gson.fromJson(response, WXPayBean::class.java)
                        // Payment starts only when status is 200 and both data and parameterMap
                        // are present; otherwise the dialog stays open and nothing is shown.
                        if (wxPayManager.status == 200 && wxPayManager.data != null && wxPayManager.data!!.parameterMap != null) {
                            val parameterMapValue = wxPayManager.data!!.parameterMap //负载数据
                            // These keys are written before sendReq, so the order id and where
                            // payment began are already in preferences when the payment step
                            // starts; onResume removes OrderFragment again when it finds
                            // refreshOrderList.
                            preferenceStore().put("OrderNumber", orderid)
                            preferenceStore().put("Payment_Place", 2)
                            preferenceStore().put("OrderFragment", "OrderFragment")
                            val request = PayReq()
                            request.appId = parameterMapValue!!.appid
                            request.partnerId = parameterMapValue.partnerid
                            request.prepayId = parameterMapValue.prepayid
                            // WeChat app payment uses this fixed package value; the other fields
                            // are copied unchanged from the server's signed map, since the
                            // signature covers them.
                            request.packageValue = "Sign=WXPay"
                            request.nonceStr = parameterMapValue.noncestr
                            request.timeStamp = parameterMapValue.timestamp
                            request.sign = parameterMapValue.sign
                            // MyApplication.wxApi must already be set, or the non-null assertion
                            // throws here; the dialog closes once the request is handed over.
                            MyApplication.wxApi!!.sendReq(request)
                            dismiss()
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

    override fun onResume() {
        super.onResume()
        // Any non-empty payment-failure flag is only cleared, so a later resume does not see it
        // again.
        if (preferenceStore().get("WX_Payment_Failed", "").toString().length > 0) {//支付失败
            preferenceStore().remove("WX_Payment_Failed")
        }
        // The flags are removed before reloading, so this branch runs once per refreshOrderList
        // write; it then sets refreshPaidOrderList and switches OrderAty to page 2, so the host
        // must be an OrderAty or the cast throws.
        if (preferenceStore().get("refreshOrderList", "").toString()=="refreshOrderList") {
            preferenceStore().remove("OrderFragment")
            preferenceStore().remove("refreshOrderList")
            loadOrderList()
            preferenceStore().put("refreshPaidOrderList", "refreshPaidOrderList")
            (activity as OrderAty).selectPage(2)
        }
    }




    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Both branches need request code 200, which the detail starts above use: result 200 only
        // reloads, while result 300 reloads and also switches OrderAty to page 2.
        if (requestCode==200 && resultCode==200) {
            loadOrderList()
        }
        if (requestCode==200 && resultCode==300) {
            loadOrderList()
            (activity as OrderAty).selectPage(2)
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }
}
