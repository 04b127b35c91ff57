/*
 * Shows the user's completed orders as a list and lets the user delete one. loadOrders fetches the
 * list for the stored USER_ID with status suffix 3. It then either fills rv_order with an
 * OrderAdapter or shows the empty view. It runs on first view set-up, on pull-to-refresh, after a
 * successful delete, and when a details screen returns result 200. OrderAdapter binds one card per
 * order and nests a GoodsAdapter for that order's goods. Tapping a card or a goods row opens the
 * order's details with request code 200. A single instance is kept in the companion object.
 */
package unnamed

import android.content.Context
import android.content.Intent
import android.os.Handler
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
import com.dorrilor.homefurnishing.activity.CompletedDetailsAty
import com.dorrilor.homefurnishing.activity.StoreAty
import com.dorrilor.homefurnishing.bean.OrderListBean
import com.dorrilor.homefurnishing.bean.SingleDataBean
import com.scwang.smartrefresh.layout.api.RefreshLayout
import com.scwang.smartrefresh.layout.listener.OnRefreshListener
import com.zhy.http.okhttp.OkHttpUtils
import com.zhy.http.okhttp.callback.StringCallback
import kotlinx.android.synthetic.main.frag_order.*
import okhttp3.Call
import org.jetbrains.anko.support.v4.startActivity
import org.jetbrains.anko.support.v4.startActivityForResult

class CompletedOrderFragment : BaseFragment(), OnRefreshListener {
    /**
     * 根据订单id删除订单
     */
    fun deleteOrder(orderId: String) {
        // Does nothing while the network is unavailable, so no loading dialog is opened.
        if (NetworkChecker.isNetworkUnavailable(activity!!)) return
        showLoadingDialog()
        OkHttpUtils.delete()
            .url("http://203.0.113.10:8091/sysPay/delete/" + orderId)
            .build()
            .execute(object : StringCallback() {
                override fun onResponse(response: String?, id: Int) {
                    dismissLoadingDialog()
                    // Checked after the dialog is dismissed, so the dialog closes even when the
                    // view has gone; the steps below need the view.
                    if (view == null) return // the user has left the screen
                    val singleDataBean =
                        GsonHelper.instance.gson.fromJson(response, SingleDataBean::class.java)
                    // Only status 200 with data equal to the string "true" counts as deleted;
                    // anything else leaves the list as it is and shows no message.
                    if (singleDataBean.status == 200 && singleDataBean.data == "true") {
                        MessageDialog(activity!!).let {
                            it.showMessage("删除成功", R.mipmap.iv_success)
                            it.cancel()
                            //延迟刷新
                            Handler().postDelayed(
                                {
                                    // Checked again because the user may leave during the 1500 ms
                                    // wait.
                                    if (view != null) loadOrders()
                                }, 1500
                            )
                        }

                    }
                }

                override fun onError(call: Call?, e: Exception?, id: Int) {
                    dismissLoadingDialog()
                    e.toString().logE("MainBaseFrag-->")
                }
            })
    }

    companion object {
        /**
         * Kept for the life of the process, so each getInstance call returns the same fragment.
         */
        private var instance: CompletedOrderFragment? = null
        fun getInstance(): CompletedOrderFragment {
            if (instance == null) {
                instance = CompletedOrderFragment()
            }
            return instance!!
        }
    }

    override fun initListeners() {
        refreshLayout.setOnRefreshListener(this)
    }

    override fun initView() {
        val layoutManager =
            LinearLayoutManager(activity, RecyclerView.VERTICAL, false)
        rv_order.layoutManager = layoutManager
        // Loads as soon as the list has its layout manager; BaseFragment calls initView on each
        // view creation.
        loadOrders()
    }

    /**
     * 加载订单列表
     */
    fun loadOrders() {
        if (NetworkChecker.isNetworkUnavailable(activity!!)) return

        OkHttpUtils.get()
            .url("http://203.0.113.10:8091/sysPay/getAll/" + preferenceStore().get("USER_ID", "").toString() + "/3")
            .build()
            .execute(object : StringCallback() {

                override fun onError(call: Call?, e: Exception?, id: Int) {
                    e.toString().logE("MypageFrag-->")
                }

                override fun onResponse(response: String?, id: Int) {
                    // Responses that arrive after the view is destroyed are dropped, because
                    // rv_order and ll_empty belong to that view.
                    if (view == null) return // the user has left the screen
                    val bean = GsonHelper.instance.gson.fromJson(response, OrderListBean::class.java)
                    if (bean.status == 200) {//成功
                        // A 200 with a null or empty list and any other status both end on the
                        // empty view.
                        if (bean.data != null && bean.data!!.size > 0) {
                            rv_order.visibility = View.VISIBLE
                            ll_empty.visibility = View.GONE
                            // Each load creates a new adapter that holds the response's list
                            // directly.
                            rv_order.adapter = OrderAdapter(activity!!, bean.data!!)
                        } else {
                            rv_order.visibility = View.GONE
                            ll_empty.visibility = View.VISIBLE
                        }
                    } else {
                        rv_order.visibility = View.GONE
                        ll_empty.visibility = View.VISIBLE
                    }
                }
            })
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // 200 is both the request code the details launches below use and the result code that
        // asks for a reload; any other result leaves the list alone.
        if (requestCode == 200 && resultCode == 200) {
            loadOrders()
        }
    }

    /**
     * Inner, so that its clicks can call the fragment's startActivity helpers and deleteOrder.
     */
    inner class OrderAdapter(
        val context: Context,
        val orders: ArrayList<OrderListBean.OrderListModel>
    ) : RecyclerView.Adapter<OrderAdapter.OrderViewHolder>() {

        override fun onBindViewHolder(holder: OrderViewHolder, i: Int) {
            val order = orders[i]
            Glide
                .with(context)
                .load(order.shopImg)
                .placeholder(R.mipmap.iv_default_head)
                .apply(RequestOptions.bitmapTransform(CircleCrop()))
                .into(holder.iv)
            holder.shopName.text = order.shopName

            holder.type.text ="已完成"

            holder.rv.layoutManager =
                LinearLayoutManager(context, RecyclerView.VERTICAL, false)
            // goods must be non-null for every order. The nested list gets a new vertical layout
            // manager on each bind.
            holder.rv.adapter = GoodsAdapter(context, order.goods!!, order.orderId)

            // The item count is the sum of num over the goods: quantities 2 and 3 show 5, beside
            // the order's allPrice.
            var sum = 0
            for (i in order.goods!!.indices) {
                sum += order.goods!![i].num
            } //共计商品数量
            holder.total.text = ("共" + sum + "件商品，合计：\u00a5 " + order.allPrice)

            //隐藏头部文字按钮
            holder.tips.visibility = View.GONE

            // The first button's text and background, and the visibility of tips and tv2, are set
            // on each bind, so a recycled card keeps none of another card's state.
            holder.tv1.text = "删除订单"
            holder.tv1.background = resources.getDrawable(R.drawable.shape_black99_bac_null15)
            //隐藏底部确认按钮
            holder.tv2.visibility = View.GONE

            //点击整行
            holder.all.setOnClickListener {
                //传递数据
                startActivityForResult<CompletedDetailsAty>(200, "orderId" to order.orderId)
            }
            //点击店铺
            holder.store.setOnClickListener {
                startActivity<StoreAty>("shopId" to order.shopId)
            }

            //点击删除订单
            holder.tv1.setOnClickListener {
                // Deletes at once, with no confirm step; the list reloads after the success
                // message.
                deleteOrder(order.orderId)
            }
        }

        override fun getItemCount(): Int = orders.size

        override fun onCreateViewHolder(parent: ViewGroup, i: Int): OrderViewHolder {
            // Inflated with the parent but not attached, so the root's layout attributes apply and
            // the RecyclerView adds it itself.
            return OrderViewHolder(LayoutInflater.from(context).inflate(R.layout.item_order, parent, false))
        }

        inner class OrderViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            val all: LinearLayout = itemView.findViewById(R.id.all)

            val store: LinearLayout =itemView.findViewById(R.id.store)

            val iv: ImageView =itemView.findViewById(R.id.iv)
            val shopName : TextView=itemView.findViewById(R.id.shopName)
            val type: TextView =itemView.findViewById(R.id.type)

            val rv: RecyclerView =itemView.findViewById(R.id.rv)

            val total : TextView=itemView.findViewById(R.id.total)

            val tips : TextView=itemView.findViewById(R.id.tips)

            val tv1: TextView =itemView.findViewById(R.id.tv1)

            val tv2: TextView =itemView.findViewById(R.id.tv2)
        }
    }

    /**
     * Binds one order's goods; orderId lets any row open the same order's details.
     */
    inner class GoodsAdapter(
        val context: Context,
        val goods: ArrayList<OrderListBean.GoodsInfo>,
        val orderId: String
    ) : RecyclerView.Adapter<GoodsAdapter.GoodsViewHolder>() {

        override fun onBindViewHolder(holder: GoodsViewHolder, i: Int) {
            val goodsInfo = goods[i]
            // Goods images get 4 dp rounded corners, converted to pixels; the shop image on the
            // card is cropped to a circle instead.
            Glide//图片
                .with(context)
                .load(goodsInfo.goodsImg)
                .placeholder(R.mipmap.iv_logo)
                .apply(
                    RequestOptions.bitmapTransform(
                        RoundedCorners(
                            DensityUtils.dpToPx(requireActivity(), 4)
                        )
                    )
                )
                .into(holder.iv)
            holder.name.text = goodsInfo.goodsName
            holder.num.text=("x" + goodsInfo.num)

            holder.money.text=(goodsInfo.price)

            // The image opens the product itself with an empty store extra, while the rest of the
            // row opens the order's details.
            holder.iv.setOnClickListener {
                //商品
                startActivity<CommodityDetailsAty>(
                    "commodityId" to goodsInfo.goodsid,
                    "commodityHead" to goodsInfo.goodsImg,
                    "store" to ""
                )
            }

            holder.all.setOnClickListener {
                //传递数据
                startActivityForResult<CompletedDetailsAty>(200, "orderId" to orderId)
            }
        }

        override fun getItemCount(): Int = goods.size

        override fun onCreateViewHolder(parent: ViewGroup, i: Int): GoodsViewHolder {
            // With no parent passed, the root's layout_ attributes are not applied, and the
            // RecyclerView gives the row default params when it adds it.
            return GoodsViewHolder(
                LayoutInflater.from(context)
                    .inflate(
                        R.layout.item_confirmorder_child,
                        null, false
                    )
            )
        }

        inner class GoodsViewHolder(itemView: View) :
            RecyclerView.ViewHolder(itemView) {

            val all :RelativeLayout = itemView.findViewById(R.id.all)
            val iv :ImageView = itemView.findViewById(R.id.iv)
            val name : TextView = itemView.findViewById(R.id.name)
            val num : TextView  =itemView.findViewById(R.id.num)
            val money : TextView = itemView.findViewById(R.id.money)
        }
    }

    override fun onRefresh(refreshLayout: RefreshLayout) {
        // Closes the refresh spinner after 2 s whatever the request's outcome; loadOrders runs on
        // its own.
        refreshLayout.finishRefresh(2000)
        loadOrders()
    }

    override fun getLayoutId() = R.layout.frag_order

    override fun onClick(v: View) {
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

}
