/*
 * Builds the order confirmation screen: it loads a shipping address and the priced goods, lets the
 * user pick full payment or a deposit, submits the order and starts a WeChat payment. initView
 * chooses one of two pricing requests, by roomCode or by the goods extra. Either response fills
 * the grouped goods list, the total, the payment-type listeners and the per-shop array, which
 * submitOrder later joins into the goodsList parameter. Settlement needs a non-empty addressId and
 * a filled array, and a successful order opens OrderDialog, which requests payment parameters and
 * hands them to the WeChat API. On resume, flags stored in presenter decide whether to return to
 * MainActivity or open the success page.
 */
package com.dorrilor.homefurnishing.activity

import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.TextUtils
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.bitmap.CircleCrop
import com.bumptech.glide.load.resource.bitmap.RoundedCorners
import com.bumptech.glide.request.RequestOptions
import com.dorrilor.homefurnishing.MainActivity
import com.dorrilor.homefurnishing.MyApplication
import com.dorrilor.homefurnishing.R
import com.dorrilor.homefurnishing.base.BaseAty
import com.dorrilor.homefurnishing.bean.AddressListBean
import com.dorrilor.homefurnishing.bean.ConfirmOrderBean
import com.dorrilor.homefurnishing.bean.QueryMaterialBean
import com.dorrilor.homefurnishing.bean.WXPayBean
import com.tencent.mm.opensdk.modelpay.PayReq
import com.zhy.http.okhttp.OkHttpUtils
import com.zhy.http.okhttp.builder.GetBuilder
import com.zhy.http.okhttp.callback.StringCallback

import kotlinx.android.synthetic.main.aty_confirmorder.*
import kotlinx.android.synthetic.main.dialog_wx_pay.*


import okhttp3.Call
import org.jetbrains.anko.intentFor
import org.jetbrains.anko.startActivity
import org.jetbrains.anko.startActivityForResult
import org.jetbrains.anko.toast

import unnamed.DensityUtils
import unnamed.GsonHelper
import unnamed.NetworkChecker

class ConfirmOrderAty : BaseAty() {

    /**
     * Goods descriptor from the launching intent, sent unchanged as the goods parameter of the
     * non-room pricing request.
     */
    private var goods = ""
    /**
     * Entry source from the intent. An empty value turns off the navigation onResume does after
     * payment, and the value cart lets the payment dialog delete cart items.
     */
    private var from = ""
    /**
     * Cart identifiers appended to the cart deletion path; the value no skips deletion.
     */
    private var cartId = ""
    /**
     * A non-empty room code selects the room pricing request instead of the goods one.
     */
    private lateinit var roomCode: String
    /**
     * Empty blocks settlement. It is set from the default or first address, set from the address
     * picker's result, or cleared when the address list comes back empty.
     */
    private var addressId = ""//选中地址的id
    /**
     * 1 means full payment and 2 means deposit, set by the two choice rows. It stays 1 until a
     * pricing response installs those row listeners.
     */
    private var payType = "1"
    private var userId = ""

    /**
     * Holds one entry per shop group, each made of that group's items as |goodsid%num segments. It
     * is set only by a successful pricing response with at least one group, and submitOrder checks
     * for that.
     */
    private lateinit var array: Array<String?>

    override fun getLayoutId(): Int = R.layout.aty_confirmorder

    override fun initView() {
        // This user id goes with the room pricing request.
        userId = presenter!!["USER_ID", ""].toString()

        if (intent != null) {
            goods = intent.getStringExtra("goods")
            from = intent.getStringExtra("from")
            cartId = intent.getStringExtra("cartId")
            roomCode = intent.getStringExtra("roomCode")
        }

        // Type one tells loadAddresses to fill the address area from the returned list.
        loadAddresses("one")

        val layoutManager = LinearLayoutManager(this,
                LinearLayoutManager.VERTICAL, false)
        rv_info.layoutManager = layoutManager

        if (!TextUtils.isEmpty(roomCode)) {
            loadRoomOrder()
        } else {
            loadGoodsOrder()
        }
    }

    /**
     * Both results come from the address screen started with request code 200. Result 300 carries
     * one chosen address in its extras; result 200 reloads with type two, which only has an effect
     * when the list is empty, and then clears the address and addressId.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        when {
            requestCode == 200 && resultCode == 200 -> {
                loadAddresses("two")
            }

            requestCode == 200 && resultCode == 300 -> {
                if (data != null) {
                    tv_name.visibility = View.VISIBLE
                    tv_phone.visibility = View.VISIBLE
                    tv_address.visibility = View.VISIBLE
                    tv_empty.visibility = View.GONE
                    tv_name.text = data.getStringExtra("name")
                    tv_phone.text = data.getStringExtra("phone")
                    tv_address.text = data.getStringExtra("address")
                    addressId = data.getStringExtra("addressId")
                }
            }
        }
    }

    override fun onClick(v: View) {
        when (v.id) {
            R.id.ll_back -> {
                finish()
            }

            R.id.rl_address -> {
                // The from extra marks the address screen as opened for selection; its answer
                // arrives in onActivityResult.
                startActivityForResult<ReceivingAddressAty>(200,
                        "from" to "ConfirmOrderAty")
            }

            R.id.tv_settlement -> {
                if (addressId.isEmpty()) {
                    toast("请选择收货地址")
                } else {
                    submitOrder()
                }
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // Each flag is removed as soon as it is seen, so one payment outcome is acted on only
        // once.
        if (presenter!!["WX_Payment_Failed", ""].toString().isNotEmpty()) {
            presenter!!.remove("WX_Payment_Failed")
            if (from.isNotEmpty()) {
                presenter!!.put("CancelPayment", from)
                // CLEAR_TOP with SINGLE_TOP brings back the existing MainActivity and finishes the
                // activities above it, this one included. The CancelPayment value stored just
                // before carries the entry source.
                val intent = intentFor<MainActivity>()
                intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                startActivity(intent)
            }
        }
        if (presenter!!["WX_Payment_Success", ""].toString().isNotEmpty()) {
            presenter!!.remove("WX_Payment_Success")
            if (from.isNotEmpty()) {
                // The success page receives the total on display, which reflects the payment type
                // chosen at that time.
                if (presenter!!["LOTTERY_ID", ""].toString().isNotEmpty()) {
                    //说明是抽奖进入订单提交页面的，而且用户完成了支付
                    startActivity<PaymentSuccessfulAty>(
                            "from" to from,
                            "money" to tv_total.text.toString())
                } else {
                    // Outside the lottery path, the entry source is stored under OrderSubmission,
                    // then MainActivity is brought back the same way as on failure.
                    presenter!!.put("OrderSubmission", from)
                    val intent = intentFor<MainActivity>()
                    intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                    startActivity(intent)
                }
            }
        }
    }

    /**
     * The payment-type rows get their listeners from the pricing responses, not here.
     */
    override fun initData() {
        ll_back.setOnClickListener(this)
        rl_address.setOnClickListener(this)
        tv_settlement.setOnClickListener(this)
    }

    /**
     * Prices a room order by roomCode and userId. Without a network it returns before the loading
     * dialog is shown.
     */
    private fun loadRoomOrder() {
        if (NetworkChecker.isNetworkUnavailable(this)) return

        showLoadingDialog()
        val builder: GetBuilder = OkHttpUtils.get().url("http://203.0.113.10:8091/gb/getMoney")
        builder.addParams("roomCode", roomCode)
                .addParams("userId", userId)
                .build().execute(object : StringCallback() {
                    override fun onError(call: Call?, e: Exception?, id: Int) {
                        dismissLoadingDialog()
                        e.toString()
                    }

                    override fun onResponse(response: String?, id: Int) {
                        dismissLoadingDialog()
                        // goods in the parsed bean is a list of shop groups, each a list of items.
                        val bean = GsonHelper.instance.gson.fromJson<ConfirmOrderBean>(response,
                                ConfirmOrderBean::class.java)
                        // A status other than 200, or a missing or empty goods list, leaves the
                        // screen without goods, total or array.
                        if (bean.status == 200) {
                            if (bean.data != null) {
                                val goods = bean.data!!.goods
                                if (goods != null && goods.size > 0) {
                                    rv_info.adapter = GoodsGroupAdapter(this@ConfirmOrderAty, goods)

                                    // The full amount is shown first, matching the default payType
                                    // of 1.
                                    tv_total.text = bean.data!!.all

                                    // These listeners capture this bean, so switching between full
                                    // and deposit shows the amounts from the latest response.
                                    ll_full.setOnClickListener {
                                        iv_full.background = resources.getDrawable(R.mipmap.iv_selected_yes)
                                        iv_deposit.background = resources.getDrawable(R.mipmap.iv_selected_no)
                                        tv_total.text = bean.data!!.all
                                        payType = "1"
                                    }

                                    ll_deposit.setOnClickListener {
                                        iv_full.background = resources.getDrawable(R.mipmap.iv_selected_no)
                                        iv_deposit.background = resources.getDrawable(R.mipmap.iv_selected_yes)
                                        tv_total.text = bean.data!!.deposit
                                        payType = "2"
                                    }

                                    // Example: a group with items goodsid 5 num 2 and goodsid 7
                                    // num 1 first becomes |5%2,|7%1, and after the comma removal
                                    // below it becomes |5%2|7%1.
                                    array = kotlin.arrayOfNulls(goods.size)
                                    for (i in 0 until bean.data!!.goods!!.size) {
                                        array[i] = ""
                                        for (j in 0 until bean.data!!.goods!![i].size) {
                                            array[i] += "|" + bean.data!!.goods!![i][j].goodsid + "%" + bean.data!!.goods!![i][j].num + ","
                                        }
                                    }
                                    // Every comma in each entry is removed, leaving only the | and
                                    // % separators.
                                    for (i in array.indices) {
                                        array[i] = array[i]!!.replace(",", "")
                                    }
                                }
                            }
                        }
                    }
                })
    }

    /**
     * Follows the same flow as loadRoomOrder but prices from the goods extra alone. It fills the
     * same views, listeners and array, so the rest of the screen works the same whichever request
     * ran.
     */
    private fun loadGoodsOrder() {
        if (NetworkChecker.isNetworkUnavailable(this)) return

        showLoadingDialog()
        OkHttpUtils.get().url("http://203.0.113.10:8091/sysPay/getMoney")
                .addParams("goods", goods)
                .build().execute(object : StringCallback() {
                    override fun onError(call: Call?, e: Exception?, id: Int) {
                        dismissLoadingDialog()
                        e.toString()
                    }

                    override fun onResponse(response: String?, id: Int) {
                        dismissLoadingDialog()
                        val bean = GsonHelper.instance.gson.fromJson<ConfirmOrderBean>(response,
                                ConfirmOrderBean::class.java)
                        if (bean.status == 200) {
                            if (bean.data != null) {
                                val goods = bean.data!!.goods
                                if (goods != null && goods.size > 0) {
                                    rv_info.adapter = GoodsGroupAdapter(this@ConfirmOrderAty, goods)

                                    tv_total.text = bean.data!!.all

                                    ll_full.setOnClickListener {
                                        iv_full.background = resources.getDrawable(R.mipmap.iv_selected_yes)
                                        iv_deposit.background = resources.getDrawable(R.mipmap.iv_selected_no)
                                        tv_total.text = bean.data!!.all
                                        payType = "1"
                                    }

                                    ll_deposit.setOnClickListener {
                                        iv_full.background = resources.getDrawable(R.mipmap.iv_selected_no)
                                        iv_deposit.background = resources.getDrawable(R.mipmap.iv_selected_yes)
                                        tv_total.text = bean.data!!.deposit
                                        payType = "2"
                                    }

                                    array = kotlin.arrayOfNulls(goods.size)
                                    for (i in 0 until bean.data!!.goods!!.size) {
                                        array[i] = ""
                                        for (j in 0 until bean.data!!.goods!![i].size) {
                                            array[i] += "|" + bean.data!!.goods!![i][j].goodsid + "%" + bean.data!!.goods!![i][j].num + ","
                                        }
                                    }
                                    for (i in array.indices) {
                                        array[i] = array[i]!!.replace(",", "")
                                    }
                                }
                            }
                        }
                    }
                })
    }

    /**
     * Creates the orders from addressId, the joined goods groups, payType and the stored user id,
     * then offers payment for them.
     */
    private fun submitOrder() {
        // the goods are settled only once their answer has filled the array
        if (NetworkChecker.isNetworkUnavailable(this) || !::array.isInitialized) return

        // Groups are joined with @. Entries |5%2|7%1 and |9%3 give |5%2|7%1@|9%3 once the trailing
        // @ is cut.
        var goodsList = ""
        array.indices.forEach {
            goodsList += array[it] + "@"
        }
        " goodsList:$goodsList"
        // array always has at least one entry here, so goodsList ends with @ and this removes
        // exactly that character.
        goodsList = goodsList.substring(0, goodsList.length - 1)
        showLoadingDialog()
        OkHttpUtils.get().url("http://203.0.113.10:8091/sysPay/getPay")
                .addParams("addressId", addressId)
                .addParams("goodsList", goodsList)
                .addParams("payType", payType)
                .addParams("userid", presenter!!["USER_ID", ""].toString())
                .build().execute(object : StringCallback() {
                    override fun onError(call: Call?, e: Exception?, id: Int) {
                        dismissLoadingDialog()
                        e.toString()
                    }

                    override fun onResponse(response: String?, id: Int) {
                        dismissLoadingDialog()
                        val bean = GsonHelper.instance.gson.fromJson<QueryMaterialBean>(response,
                                QueryMaterialBean::class.java)
                        // data is used as the list of created order ids. The dialog opens only
                        // when the list holds at least one id, which the payment request needs
                        // because it uses the first.
                        if (bean.status == 200) {
                            if (bean.data != null && bean.data!!.size > 0) {
                                val orderIds = bean.data!!
                                // The total on display at this moment, full or deposit, becomes
                                // the amount the dialog pays.
                                val totalPrice = tv_total.text.toString()
                                OrderDialog(this@ConfirmOrderAty, orderIds, totalPrice).show()
                            }
                        }
                    }
                })
    }

    /**
     * Fetches the user's addresses without a loading dialog. Type one fills the address area with
     * the default address or the first one; any other type only reacts to an empty list.
     */
    private fun loadAddresses(type: String) {
        if (NetworkChecker.isNetworkUnavailable(this)) return

        OkHttpUtils.get().url("http://203.0.113.10:8091/sysUser/shdz/" + presenter!!["USER_ID", ""].toString())
                .build().execute(object :StringCallback() {
                    override fun onResponse(response: String?, id: Int) {
                        val bean = GsonHelper.instance.gson.fromJson<AddressListBean>(response, AddressListBean::class.java)
                        if (bean.status == 200) {
                            if (bean.data != null && bean.data!!.size > 0) {
                                when (type) {
                                    "one" -> {
                                        tv_name.visibility = View.VISIBLE
                                        tv_phone.visibility = View.VISIBLE
                                        tv_address.visibility = View.VISIBLE
                                        tv_empty.visibility = View.GONE

                                        // The first address with isIndex 1 wins. With none
                                        // flagged, index stays 0 and the first address is used;
                                        // with flags 0,1,1 the second address is chosen.
                                        var checked = false
                                        var index = 0
                                        for (i in 0 until bean.data!!.size) {
                                            if (bean.data!![i].isIndex == 1) {
                                                //说明用户设置了默认地址，并把它的position给index
                                                checked = true
                                                index = i
                                                break
                                            }
                                        }
                                        if (checked) {
                                            tv_name.text = bean.data!![index].name
                                            tv_phone.text = bean.data!![index].phone
                                            // Plus signs are stripped from the address text before
                                            // it is shown.
                                            tv_address.text = bean.data!![index].address.replace("+", "")
                                            addressId = bean.data!![index].id
                                        } else {
                                            tv_name.text = bean.data!![0].name
                                            tv_phone.text = bean.data!![0].phone
                                            tv_address.text = bean.data!![0].address.replace("+", "")
                                            addressId = bean.data!![0].id
                                        }
                                    }
                                }
                            } else {
                                // An empty or missing list hides the address fields, shows the
                                // empty hint and clears addressId, which blocks settlement.
                                tv_name.visibility = View.GONE
                                tv_phone.visibility = View.GONE
                                tv_address.visibility = View.GONE
                                tv_empty.visibility = View.VISIBLE

                                tv_name.text = ""
                                tv_phone.text = ""
                                tv_address.text = ""
                                addressId = ""
                            }
                        }
                    }
                    override fun onError(call: Call?, e: Exception?, id: Int) {
                        e.toString()
                    }
                })
    }

    /**
     * Shows one row per shop group: the first item's image and shop name head the row, and a
     * nested vertical list shows every item in the group.
     */
    class GoodsGroupAdapter(val context: Context, val list: ArrayList<ArrayList<ConfirmOrderBean.GoodsInfo>>) : RecyclerView.Adapter<GoodsGroupAdapter.GroupViewHolder>() {
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): GroupViewHolder {
            val view = LayoutInflater.from(context).inflate(R.layout.item_confirmorder, parent, false)
            return GroupViewHolder(view)
        }

        override fun getItemCount(): Int {
            return list.size
        }

        override fun onBindViewHolder(holder: GroupViewHolder, position: Int) {
            val goods = list[position]
            // Only a non-empty group is bound, and its header uses the first item.
            if (goods != null && goods.size > 0) {
                Glide.with(context).load(goods[0].img)
                        .placeholder(R.mipmap.iv_default_head)
                        .apply(RequestOptions.bitmapTransform(CircleCrop()))
                        .into(holder.icon)
                holder.shopName.text = goods[0].shopname

                // A new layout manager and GoodsAdapter are created on every bind, so a recycled
                // row shows the group at its current position.
                val layoutManager = LinearLayoutManager(context,
                        LinearLayoutManager.VERTICAL, false)
                holder.recyclerView.layoutManager = layoutManager
                holder.recyclerView.adapter = GoodsAdapter(context, goods)
            }
        }

        class GroupViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            val icon: ImageView = itemView.findViewById(R.id.iv)
            val shopName: TextView = itemView.findViewById(R.id.name)
            val recyclerView: RecyclerView = itemView.findViewById(R.id.rv)
        }
    }



    /**
     * Lists the items of one shop group with image, name, quantity shown as x followed by num, and
     * the price text as received.
     */
    class GoodsAdapter(val context: Context, val list: ArrayList<ConfirmOrderBean.GoodsInfo>) : RecyclerView.Adapter<GoodsAdapter.GoodsViewHolder>() {
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): GoodsViewHolder {
            val view = LayoutInflater.from(context).inflate(R.layout.item_confirmorder_child, null, false)
            return GoodsViewHolder(view)
        }

        override fun getItemCount(): Int {
            return list.size
        }

        override fun onBindViewHolder(holder: GoodsViewHolder, position: Int) {
            // Corners are rounded by 4 dp, converted to pixels for the current screen density.
            Glide.with(context).load(list[position].goodsimg)
                    .placeholder(R.mipmap.iv_logo)
                    .apply(RequestOptions.bitmapTransform(RoundedCorners(DensityUtils.dpToPx(context, 4))))
                    .into(holder.icon)
            holder.name.text = list[position].goodsname
            holder.num.text = "x" + list[position].num
            holder.price.text = list[position].price
        }

        class GoodsViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            val icon: ImageView = itemView.findViewById(R.id.iv)
            val name: TextView = itemView.findViewById(R.id.name)
            val num: TextView = itemView.findViewById(R.id.num)
            val price: TextView = itemView.findViewById(R.id.money)
        }
    }



    /**
     * As an inner class, it reads the activity's from, cartId and presenter and uses the
     * activity's loading dialog. list holds the created order ids, and totalPrice is the amount on
     * display when the order was submitted.
     */
    inner class OrderDialog(context: Context,
                            private val list: ArrayList<String>,
                            private val totalPrice: String
    ): Dialog(context, R.style.DialogTransparent) {
        override fun onCreate(savedInstanceState: Bundle?) {
            super.onCreate(savedInstanceState)
            setContentView(R.layout.dialog_wx_pay)

            // The window is stretched to the screen width and pinned to the bottom with the
            // BottomDialog animation.
            val dialogWindow = window
            val params = dialogWindow.attributes
            params.width = context.resources.displayMetrics.widthPixels
            dialogWindow.attributes = params
            dialogWindow.setGravity(Gravity.BOTTOM)
            dialogWindow.setWindowAnimations(R.style.BottomDialog)

            iv_fork.setOnClickListener {
                dismiss()
            }

            // Only the first order id and the total are sent to get payment parameters. The dialog
            // stays open if the network is missing or the answer lacks parameterMap.
            tv_pay.setOnClickListener {
                if (NetworkChecker.isNetworkUnavailable(context)) return@setOnClickListener

                showLoadingDialog()
                OkHttpUtils.post().url("http://203.0.113.10:8091/wx/wxpay")
                        .addParams("goods", "家居都")
                        .addParams("orderId", list[0])
                        .addParams("totalPrice", totalPrice)
                        .build().execute(object : StringCallback() {
                            override fun onError(call: Call?, e: Exception?, id: Int) {
                                e.toString()
                                dismissLoadingDialog()
                            }

                            override fun onResponse(response: String?, id: Int) {
                                dismissLoadingDialog()
                                val bean = GsonHelper.instance.gson.fromJson<WXPayBean>(response,
                                        WXPayBean::class.java)
                                if (bean.status == 200) {
                                    if (bean.data != null && bean.data!!.parameterMap != null) {
                                        //从购物车进入时删除购物车中的这些商品
                                        if (from.isNotEmpty()) {
                                            // Cart rows are deleted once payment parameters
                                            // arrive, before the WeChat request is sent, and
                                            // DeleteCartCallback receives the answer.
                                            if (from == "cart" && cartId != "no") deleteCartItems()
                                        }

                                        // All order ids are joined with @ and the trailing @ is
                                        // dropped, so ids A and B are stored as A@B under
                                        // OrderNumber.
                                        var all = ""
                                        for (i in list.indices) all += list[i] + "@"
                                        val s = all.substring(0, all.length - 1)
                                        presenter!!.put("OrderNumber", s)
                                        presenter!!.put("Payment_Place", 1)//1:确认订单页面支付
                                        // Every field except packageValue comes from parameterMap.
                                        // packageValue is the fixed Sign=WXPay value the WeChat
                                        // SDK uses for app payments.
                                        val request = PayReq()
                                        request.apply {
                                            appId = bean.data!!.parameterMap!!.appid
                                            partnerId = bean.data!!.parameterMap!!.partnerid
                                            prepayId = bean.data!!.parameterMap!!.prepayid
                                            packageValue = "Sign=WXPay"
                                            nonceStr = bean.data!!.parameterMap!!.noncestr
                                            timeStamp = bean.data!!.parameterMap!!.timestamp
                                            sign = bean.data!!.parameterMap!!.sign
                                        }
                                        // sendReq hands the request to the WeChat app through the
                                        // API held by MyApplication. onResume then checks the
                                        // WX_Payment flags in presenter when this activity is
                                        // shown again.
                                        MyApplication.wxApi!!.sendReq(request)

                                        dismiss()
                                    }
                                }
                            }
                        })
            }
        }

        private fun deleteCartItems() {
            if (NetworkChecker.isNetworkUnavailable(this@ConfirmOrderAty)) return

            // cartId is appended to the path as is, and the answer goes only to
            // DeleteCartCallback.
            OkHttpUtils.delete().url("http://203.0.113.10:8091/sysBuyTrolley/deleteMore/" +
                    cartId).build().execute(DeleteCartCallback())
        }
    }
}
