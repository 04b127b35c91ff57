/*
 * Shows the logged-in user's paid orders. loadOrders sends a GET keyed by the stored USER_ID. On a
 * non-empty answer it fills rv_order with a new OrderListAdapter; otherwise it shows ll_empty. A
 * load runs on first view setup, on pull-to-refresh, and on resume when the refreshPaidOrderList
 * flag is stored. Each order row nests a GoodsListAdapter for its goods. Taps open the order
 * details for request code 200, the store, a commodity's details, or the refund screen.
 */
package unnamed

import android.content.Context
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
import com.dorrilor.homefurnishing.R
import com.dorrilor.homefurnishing.activity.CommodityDetailsAty
import com.dorrilor.homefurnishing.activity.PaidDetailsAty
import com.dorrilor.homefurnishing.activity.RequestRefundAty
import com.dorrilor.homefurnishing.activity.StoreAty
import com.dorrilor.homefurnishing.bean.OrderListBean
import com.dorrilor.homefurnishing.bean.RefundGoodsBean
import com.zhy.http.okhttp.OkHttpUtils
import com.zhy.http.okhttp.callback.StringCallback

import kotlinx.android.synthetic.main.frag_order.*
import com.scwang.smartrefresh.layout.api.RefreshLayout
import com.scwang.smartrefresh.layout.listener.OnRefreshListener
import okhttp3.Call


class PaidOrderFragment : BaseFragment(), OnRefreshListener {

    companion object {

        /**
         * Held in the companion, so every getInstance call returns the same fragment object for
         * the life of the process.
         */
        private var mInstance: PaidOrderFragment? = null

        fun getInstance(): PaidOrderFragment {
            if (mInstance == null) {
                mInstance = PaidOrderFragment()
            }
            return mInstance!!
        }
    }

    override fun getLayoutId(): Int {
        return R.layout.frag_order
    }

    /**
     * rv_order and refreshLayout come from synthetic view lookups on frag_order, so they are valid
     * only while the view exists. The first load starts here, after the layout manager is set.
     */
    override fun initView() {
        val linearLayoutManager = LinearLayoutManager(activity, RecyclerView.VERTICAL, false)
        rv_order.layoutManager = linearLayoutManager

        loadOrders()
    }

    override fun initListeners() {
        // The fragment itself handles the pull gesture through onRefresh.
        refreshLayout.setOnRefreshListener(this)
    }

    override fun onClick(v: View) {

    }

    /**
     * A missing key reads as the default, which never equals the flag text. Only the exact stored
     * flag value triggers a reload, and it is removed first, so later resumes do not reload again.
     */
    override fun onResume() {
        super.onResume()

        //存在刷新标记时清除标记并重新加载订单
        if (preferenceStore().get("refreshPaidOrderList", "").toString() == "refreshPaidOrderList") {
            preferenceStore().remove("refreshPaidOrderList")
            loadOrders()
        }
    }

    override fun onRefresh(refreshLayout: RefreshLayout) {
        // The spinner stops after 2000 ms whether or not the answer has arrived; it is not tied to
        // the request.
        refreshLayout.finishRefresh(2000)
        loadOrders()
    }

    private fun loadOrders() {
        when {
            // With no network, the current list or empty view stays as it is and no request is
            // sent.
            NetworkChecker.isNetworkUnavailable(activity!!) -> return
            else -> {
                object : StringCallback() {
                    /**
                     * A failed request changes neither the list nor the empty view.
                     */
                    override fun onError(call: Call?, e: Exception?, id: Int) {
                        e.toString()
                    }

                    override fun onResponse(response: String?, id: Int) {
                        if (view == null) return // the user has left the screen
                        var bean = GsonHelper.instance.gson.fromJson(response, OrderListBean::class.java)
                        // Status 200 with at least one order shows the list. Status 200 with null
                        // or empty data, and any other status, show ll_empty instead.
                        if (bean.status == 200) {
                            if (bean.data != null && bean.data!!.size > 0) {
                                rv_order.visibility = View.VISIBLE
                                ll_empty.visibility = View.GONE
                                // A new adapter is built on every successful load rather than
                                // updating the old one.
                                rv_order.adapter =
                                    OrderListAdapter(activity!!, bean.data!!)
                            } else {
                                rv_order.visibility = View.GONE
                                ll_empty.visibility = View.VISIBLE
                            }
                        } else {
                            rv_order.visibility = View.GONE
                            ll_empty.visibility = View.VISIBLE
                        }
                    }
                }.run {
                    // The callback object built above is passed as this. For a USER_ID of "17",
                    // the path ends in getAll/17/4.
                    OkHttpUtils.get()
                        .url("http://203.0.113.10:8091/sysPay/getAll/" + preferenceStore().get("USER_ID", "") + "/4")
                        .build()
                        .execute(this)
                }
            }
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    /**
     * An inner class, so its click handlers can use the fragment's startActivityForResult,
     * resources and requireActivity.
     */
    inner class OrderListAdapter(val context: Context, private val orders: ArrayList<OrderListBean.OrderListModel>) :
        RecyclerView.Adapter<OrderListAdapter.OrderViewHolder>() {

        override fun getItemCount() = orders.size

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): OrderListAdapter.OrderViewHolder {
            val rootView = LayoutInflater.from(context).inflate(R.layout.item_order, parent, false)
            return OrderViewHolder(rootView)
        }

        /**
         * Each bind sets the text, visibility and handlers of every view, so a recycled holder
         * shows nothing left over from an earlier order.
         */
        override fun onBindViewHolder(holder: OrderViewHolder, position: Int) {

            val order = orders[position]

            // The shop logo is cropped to a circle, with the default head image as its
            // placeholder.
            Glide.with(context)
                .load(order.shopImg)
                .placeholder(R.mipmap.iv_default_head)
                .apply(RequestOptions.bitmapTransform(CircleCrop()))
                .into(holder.shopImage)

            holder.shopNameText.text = order.shopName

            holder.typeText.text = "已付款"

            //商品详情
            holder.goodsList.layoutManager = LinearLayoutManager(context, RecyclerView.VERTICAL, false)
            // A new layout manager and GoodsListAdapter are set on each bind. goods must be
            // non-null, or !! throws here.
            holder.goodsList.adapter = GoodsListAdapter(context, order.goods!!, order.orderId)

            //商品总件数、合计金额
            var totalNum = 0
            // Sums num over the goods. Goods with num 2 and 3 give 5, which is shown together with
            // allPrice in the total line.
            order.goods!!.indices.forEach {
                totalNum += order.goods!![it].num
            }
            holder.totalText.text = "共" + totalNum + "件商品，合计：¥ " + order.allPrice
            holder.tipsText.visibility = View.VISIBLE

            holder.refundButton.text = "申请退款"
            holder.refundButton.background = resources.getDrawable(R.drawable.shape_black99_bac_null15)
            // INVISIBLE keeps the button's space in the row. statusText uses GONE and takes no
            // space.
            holder.refundButton.visibility = View.INVISIBLE
            holder.statusText.visibility = View.GONE

            holder.allLayout.setOnClickListener {
                // Started with request code 200, the same code the goods rows use for these
                // details.
                startActivityForResult(
                    ActivityNavigator.createIntent(requireActivity(), PaidDetailsAty::class.java,
                        "orderId" to order.orderId
                    ), 200
                )
            }
            // Opens the order's store by shopId.
            holder.storeLayout.setOnClickListener {
                //进入商铺
                ActivityNavigator.startActivity(requireActivity(), StoreAty::class.java,
                    "shopId" to order.shopId
                )
            }
            holder.refundButton.setOnClickListener {
                // Copies each goods entry into a RefundGoodsBean, with num turned into text. The
                // refund screen then gets this list with the orderId and allPrice.
                val goodsList = ArrayList<RefundGoodsBean>()
                for (i in order.goods!!.indices) {
                    val refundGoodsBean = RefundGoodsBean()
                    refundGoodsBean.img = order.goods!![i].goodsImg
                    refundGoodsBean.name = order.goods!![i].goodsName
                    refundGoodsBean.num = order.goods!![i].num.toString()
                    refundGoodsBean.price = order.goods!![i].price
                    goodsList.add(refundGoodsBean)
                }
                //申请退款
                ActivityNavigator.startActivity(requireActivity(), RequestRefundAty::class.java,
                    "orderId" to order.orderId,
                    "goodsList" to goodsList,
                    "price" to order.allPrice
                )
            }
        }

        /**
         * Views are found once per holder, so item_order must contain every one of these ids with
         * the matching view types.
         */
        inner class OrderViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

            val allLayout: LinearLayout = itemView.findViewById(R.id.all)
            val storeLayout: LinearLayout = itemView.findViewById(R.id.store)
            val shopImage: ImageView = itemView.findViewById(R.id.iv)
            val shopNameText: TextView = itemView.findViewById(R.id.shopName)
            val typeText: TextView = itemView.findViewById(R.id.type)
            val goodsList: RecyclerView = itemView.findViewById(R.id.rv)
            val totalText: TextView = itemView.findViewById(R.id.total)
            val tipsText: TextView = itemView.findViewById(R.id.tips)

            val refundButton: TextView = itemView.findViewById(R.id.tv1)

            val statusText: TextView = itemView.findViewById(R.id.tv2)
        }
    }

    inner class GoodsListAdapter(
        val context: Context, private val goods: ArrayList<OrderListBean.GoodsInfo>,
        private val orderId: String
    ) : RecyclerView.Adapter<GoodsListAdapter.GoodsViewHolder>() {

        override fun getItemCount() = goods.size

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): GoodsViewHolder {
            // With a null parent, the layout_ attributes on the root of item_confirmorder_child
            // are not applied.
            return GoodsViewHolder(
                LayoutInflater.from(context).inflate(
                    R.layout.item_confirmorder_child, null, false
                )
            )
        }

        override fun onBindViewHolder(holder: GoodsViewHolder, position: Int) {
            // This local shadows the goods list field, so inside this method goods means the
            // single entry.
            val goods = goods[position]
            // The corner radius is 4 dp, converted to pixels by DensityUtils for the current
            // activity.
            Glide.with(context)
                .load(goods.goodsImg).placeholder(R.mipmap.iv_logo)
                .apply(RequestOptions.bitmapTransform(RoundedCorners(DensityUtils.dpToPx(requireActivity(), 4))))
                .into(holder.goodsImage)
            holder.goodsName.text = goods.goodsName
            holder.goodsNum.text = "x" + goods.num
            holder.goodsPrice.text = goods.price

            // The image tap opens the commodity's details with an empty store extra, while a tap
            // on the rest of the row opens the order details.
            holder.goodsImage.setOnClickListener {
                ActivityNavigator.startActivity(requireActivity(), CommodityDetailsAty::class.java,
                    "commodityId" to goods.goodsid,
                    "commodityHead" to goods.goodsImg,
                    "store" to ""
                )
            }
            holder.goodsLayout.setOnClickListener {
                //跳到自己的订单详情
                startActivityForResult(
                    ActivityNavigator.createIntent(requireActivity(), PaidDetailsAty::class.java,
                        "orderId" to orderId
                    ), 200
                )
            }
        }

        inner class GoodsViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

            /**
             * The all id in item_confirmorder_child must be a RelativeLayout, or this lookup fails
             * when the holder is created.
             */
            val goodsLayout: RelativeLayout = itemView.findViewById(R.id.all)
            val goodsImage: ImageView = itemView.findViewById(R.id.iv)
            val goodsName: TextView = itemView.findViewById(R.id.name)
            val goodsNum: TextView = itemView.findViewById(R.id.num)
            val goodsPrice: TextView = itemView.findViewById(R.id.money)
        }
    }
}
