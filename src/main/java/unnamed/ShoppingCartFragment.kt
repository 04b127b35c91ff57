/*
 * Shows the signed-in user's shopping cart as a list, lets the user tick items, change quantities
 * and delete rows, and passes the ticked items to order confirmation. loadCart fetches the cart
 * for the stored USER_ID, replaces cartItems, rebuilds totalPrice and switches between the list
 * and the empty view. onRefresh, a confirmed delete and onResume all call loadCart again. The
 * fragment and its inner CartAdapter share cartItems, totalPrice and allSelected, so each tick or
 * quantity click edits the list entry, adjusts totalPrice in place and rewrites the tv_money
 * label.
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
import android.widget.Toast
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.bitmap.RoundedCorners
import com.bumptech.glide.request.RequestOptions
import com.dorrilor.homefurnishing.MainActivity
import com.dorrilor.homefurnishing.R
import com.dorrilor.homefurnishing.activity.ConfirmOrderAty
import com.dorrilor.homefurnishing.activity.OrderAty
import com.dorrilor.homefurnishing.bean.ShoppingCartBean
import com.dorrilor.homefurnishing.bean.SingleDataBean
import com.scwang.smartrefresh.layout.SmartRefreshLayout
import com.scwang.smartrefresh.layout.api.RefreshLayout
import com.scwang.smartrefresh.layout.listener.OnRefreshListener
import com.zhy.http.okhttp.OkHttpUtils
import com.zhy.http.okhttp.callback.StringCallback
import okhttp3.Call

/**
 * Serves as its own refresh listener and, through initListeners, as the click listener for the
 * select-all icon and the settlement button; onClick dispatches by view id.
 */
class ShoppingCartFragment : BaseFragment(), OnRefreshListener {

    /**
     * Null until initView runs, and later code reads it with !!.
     */
    private var adapter: CartAdapter? = null
    override fun getLayoutId(): Int = R.layout.frag_shoppingcart

    /**
     * Lays the list out vertically and attaches the adapter before the first fetch, because the
     * response callback calls notifyDataSetChanged on the adapter through !!.
     */
    override fun initView() {
        val manager = LinearLayoutManager(activity, RecyclerView.VERTICAL, false)
        requireView().findViewById<RecyclerView>(ViewIds.rv_cart).layoutManager = manager
        adapter = CartAdapter(activity!!)
        requireView().findViewById<RecyclerView>(ViewIds.rv_cart).adapter = adapter
        loadCart()
    }

    override fun initListeners() {
        requireView().findViewById<SmartRefreshLayout>(ViewIds.refreshLayout)
            .setOnRefreshListener(this)
        requireView().findViewById<ImageView>(ViewIds.iv_selected).setOnClickListener(this)
        requireView().findViewById<TextView>(ViewIds.tv_settlement).setOnClickListener(this)
    }

    /**
     * finishRefresh(true) runs before the fetch starts, so the refresh indicator closes without
     * waiting for the response.
     */
    override fun onRefresh(refreshLayout: RefreshLayout) {
        refreshLayout.finishRefresh(true)
        loadCart()
    }

    /**
     * Does nothing when NetworkChecker reports no connection, which leaves the previous list and
     * totals on screen; otherwise all cart state is rebuilt from the server reply.
     */
    private fun loadCart() {
        if (NetworkChecker.isNetworkUnavailable(activity!!)) return
        OkHttpUtils
            .get()
            .url("http://203.0.113.10:8091/sysBuyTrolley/getAll/" +
                    preferenceStore()["USER_ID", ""]
            )
            .build()
            .execute(object :
                StringCallback() {
                override fun onResponse(response: String?, id: Int) {
                    if (view == null) return // the user has left the screen
                    // Parses the body as ShoppingCartBean; status decides which of the three
                    // layouts below is shown.
                    val mCartBean = GsonHelper.instance.gson.fromJson(response, ShoppingCartBean::class.java)
                    // Both values are reset before status is checked, so an error or empty reply
                    // ends with tv_money showing 0.0 and cartIds empty.
                    totalPrice = 0.0f
                    cartIds = ""

                    // A status other than 200 is treated like an empty cart: list and bottom bar
                    // hidden, select-all and settlement made unclickable.
                    if (mCartBean.status == 200) {
                        if (mCartBean.data != null && mCartBean.data!!.size > 0) {
                            requireView().findViewById<RecyclerView>(ViewIds.rv_cart).visibility =
                                View.VISIBLE
                            requireView().findViewById<LinearLayout>(ViewIds.ll_empty).visibility =
                                View.GONE
                            requireView().findViewById<RelativeLayout>(ViewIds.rl_bottom).visibility =
                                View.VISIBLE
                            // Every fetched item starts ticked, so the select-all icon starts in
                            // its ticked state to match.
                            allSelected = true
                            requireView().findViewById<ImageView>(ViewIds.iv_selected).background =
                                resources.getDrawable(R.mipmap.iv_selected_yes)
                            requireView().findViewById<ImageView>(ViewIds.iv_selected).isClickable =
                                true
                            requireView().findViewById<TextView>(ViewIds.tv_settlement).isClickable =
                                true

                            // The list is replaced, not merged, so ticks and quantity edits made
                            // before this fetch are dropped.
                            cartItems = mCartBean.data!!
                            // the server sends line totals; keep the sum, then store the unit price
                            for (i in 0 until cartItems.size) {
                                cartItems[i].selected = true
                                totalPrice += cartItems[i].price
                                // Example: a row sent as price 90.0 with num 3 adds 90.0 to
                                // totalPrice and then stores 30.0, which the adapter displays and
                                // multiplies by num again whenever ticks or quantities change.
                                cartItems[i].price = cartItems[i].price.div(cartItems[i].num)
                                // Builds ids with a trailing "@", such as "a@b@"; the substring
                                // after the loop drops the last character to give "a@b". This
                                // branch runs only with at least one item, so the string is never
                                // empty when trimmed.
                                cartIds += cartItems[i].id + "@"
                            }
                            requireView().findViewById<TextView>(ViewIds.tv_money).text =
                                totalPrice.toString()
                            // Redraws rows after selected and price have been rewritten for every
                            // entry.
                            adapter!!.notifyDataSetChanged()
                            cartIds = cartIds.substring(0..(cartIds.length - 2))


                        } else {
                            requireView().findViewById<RecyclerView>(ViewIds.rv_cart).visibility =
                                View.GONE
                            requireView().findViewById<LinearLayout>(ViewIds.ll_empty).visibility =
                                View.VISIBLE
                            requireView().findViewById<RelativeLayout>(ViewIds.rl_bottom).visibility =
                                View.GONE
                            allSelected = false
                            requireView().findViewById<ImageView>(ViewIds.iv_selected).background =
                                resources.getDrawable(R.mipmap.iv_selected_no)
                            requireView().findViewById<ImageView>(ViewIds.iv_selected).isClickable =
                                false
                            requireView().findViewById<TextView>(ViewIds.tv_settlement).isClickable =
                                false
                            requireView().findViewById<TextView>(ViewIds.tv_money).text =
                                totalPrice.toString()
                        }
                    } else {
                        requireView().findViewById<RecyclerView>(ViewIds.rv_cart).visibility =
                            View.GONE
                        requireView().findViewById<LinearLayout>(ViewIds.ll_empty).visibility =
                            View.VISIBLE
                        requireView().findViewById<RelativeLayout>(ViewIds.rl_bottom).visibility =
                            View.GONE
                        allSelected = false
                        requireView().findViewById<ImageView>(ViewIds.iv_selected).background =
                            resources.getDrawable(R.mipmap.iv_selected_no)
                        requireView().findViewById<ImageView>(ViewIds.iv_selected).isClickable =
                            false
                        requireView().findViewById<TextView>(ViewIds.tv_settlement).isClickable =
                            false
                        requireView().findViewById<TextView>(ViewIds.tv_money).text =
                            totalPrice.toString()
                    }
                }

                // A failed request leaves the list, totals and visibility unchanged.
                override fun onError(call: Call?, e: Exception?, id: Int) {
                    e.toString()
                }
            })
    }

    /**
     * Handles the select-all icon and the settlement button registered in initListeners.
     */
    override fun onClick(v: View) {
        when (v.id) {
            R.id.iv_selected -> {
                // Toggles every item at once. Unticking sets totalPrice to 0; ticking recomputes
                // it from scratch as the sum of unit price times num, for example 30.0 × 3 + 12.5
                // × 2 = 115.0, so quantity edits made since the fetch are counted.
                if (allSelected) {
                    allSelected = false
                    requireView().findViewById<ImageView>(ViewIds.iv_selected)
                        .setBackground(resources.getDrawable(R.mipmap.iv_selected_no))
                    for (i in 0 until cartItems.size) {
                        cartItems[i].selected = false
                    }
                    totalPrice = 0.0f
                    requireView().findViewById<TextView>(ViewIds.tv_money).text =
                        totalPrice.toString()
                    adapter!!.notifyDataSetChanged()
                } else {
                    totalPrice = 0.0f
                    allSelected = true
                    requireView().findViewById<ImageView>(ViewIds.iv_selected)
                        .setBackground(resources.getDrawable(R.mipmap.iv_selected_yes))
                    for (i in 0 until cartItems.size) {
                        cartItems[i].selected = true
                        totalPrice += cartItems[i].price * cartItems[i].num
                    }
                    requireView().findViewById<TextView>(ViewIds.tv_money).text =
                        totalPrice.toString()
                    adapter!!.notifyDataSetChanged()
                }
            }
            R.id.tv_settlement -> {
                // Puts every item in one of three groups: unticked (only counted), ticked with a
                // nonzero num (index kept in ids) and ticked with num 0 (index kept in
                // zeroNumIds).
                var unselectedCount = 0
                val ids: ArrayList<Int> = arrayListOf()
                val zeroNumIds: ArrayList<Int> = arrayListOf()
                for (i in 0 until cartItems.size) {
                    if (!cartItems[i].selected) {
                        unselectedCount++
                    } else if (cartItems[i].num != 0) {
                        ids.add(i)
                    } else {
                        zeroNumIds.add(i)
                    }
                }
                // Checkout stops with a toast when nothing is ticked, which includes an empty list
                // since 0 equals 0, and with a different toast when any ticked item has num 0.
                if (unselectedCount == cartItems.size) {
                    Toast.makeText(requireActivity(), "请选择要购买的商品", Toast.LENGTH_SHORT)
                        .show()
                } else if (zeroNumIds.size <= 0) {
                    // Example: ticked rows with goodsid 7 (num 2) and goodsid 9 (num 1) build
                    // "|7%2,|9%1,"; the commas are then removed, giving "|7%2|9%1". cartId joins
                    // the same rows' cart ids with "@", and roomCode is passed as an empty string.
                    var goods = ""
                    for (i in ids.indices) {
                        goods =
                            "$goods|" + cartItems[ids[i]].goodsid + "%" + cartItems[ids[i]].num + ","
                    }
                    ActivityNavigator.startActivity(
                        this@ShoppingCartFragment.requireActivity(),
                        ConfirmOrderAty::class.java,
                        "goods" to goods.replace(",", ""), "from" to "cart",
                        "cartId" to ids.joinToString("@") { cartItems[it].id },
                        "roomCode" to ""
                    )
                } else {
                    Toast.makeText(requireActivity(), "所购买的商品数量不能为0", Toast.LENGTH_SHORT)
                        .show()
                }
            }
        }
    }

    /**
     * Binds each cart entry to a row and edits the fragment's cartItems and totalPrice directly
     * from its click handlers, so the bottom total follows each click without a reload.
     */
    inner class CartAdapter(private val context: Context) :
        RecyclerView.Adapter<CartAdapter.CartViewHolder>() {
        /**
         * Reads the fragment's field on every call, so replacing cartItems in loadCart and then
         * calling notifyDataSetChanged is enough to show the new list.
         */
        override fun getItemCount(): Int = cartItems.size

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CartViewHolder {
            val view = LayoutInflater.from(context).inflate(R.layout.item_shoppingcart, parent, false)
            return CartViewHolder(view)
        }

        override fun onBindViewHolder(
            holder: CartViewHolder,
            position: Int
        ) {
            // The row's icon mirrors the entry's selected flag.
            if (cartItems[position].selected) {
                holder.selectIcon.background =
                    resources.getDrawable(R.mipmap.iv_selected_yes)
            } else {
                holder.selectIcon.background =
                    resources.getDrawable(R.mipmap.iv_selected_no)
            }
            // item image with the logo as placeholder and rounded corners
            Glide.with(context).load(cartItems[position].img).placeholder(R.mipmap.iv_logo)
                .apply(RequestOptions.bitmapTransform(RoundedCorners(DensityUtils.dpToPx(context, 4))))
                .into(holder.imageView)
            holder.nameView.text = cartItems[position].goods
            // Shows the unit price derived in loadCart, not the line total the server sent.
            holder.priceView.text = cartItems[position].price.toString()
            holder.numberView.text = cartItems[position].num.toString()
            // These handlers close over position as passed to this bind call; a tick change calls
            // notifyDataSetChanged, which rebinds rows and replaces them.
            holder.selectIcon.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View) {
                    // Ticking adds unit price × num to the total, e.g. 30.0 × 3 = 90.0, then scans
                    // the list: the loop leaves allSelected true only if no entry is unticked, and
                    // only then is the header icon switched to ticked. Unticking subtracts the
                    // same amount and clears select-all without a scan.
                    if (!cartItems[position].selected) {
                        cartItems[position].selected = true
                        totalPrice += cartItems[position].price * cartItems[position].num
                        requireView().findViewById<TextView>(ViewIds.tv_money).text =
                            totalPrice.toString()
                        for (i in 0 until cartItems.size) {
                            if (!cartItems[i].selected) {
                                allSelected = false
                                break
                            }
                            allSelected = true
                        }
                        if (allSelected) {
                            requireView().findViewById<ImageView>(ViewIds.iv_selected)
                                .setBackground(resources.getDrawable(R.mipmap.iv_selected_yes))
                        }
                        notifyDataSetChanged()
                    } else {
                        cartItems[position].selected = false
                        totalPrice -= cartItems[position].price * cartItems[position].num
                        requireView().findViewById<TextView>(ViewIds.tv_money).text =
                            totalPrice.toString()
                        allSelected = false
                        requireView().findViewById<ImageView>(ViewIds.iv_selected).background =
                            resources.getDrawable(R.mipmap.iv_selected_no)
                        notifyDataSetChanged()
                    }
                }
            })
            holder.reduceView.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View) {
                    // A click at num 0 keeps it at 0; otherwise num drops by one and one unit
                    // price comes off the total, only when the entry is ticked. Only the number
                    // label is updated, so the list is not redrawn.
                    if (cartItems[position].num <= 0) {
                        cartItems[position].num = 0
                    } else {
                        cartItems[position].num = cartItems[position].num - 1
                        if (cartItems[position].selected) {
                            totalPrice -= cartItems[position].price
                            requireView().findViewById<TextView>(ViewIds.tv_money).text =
                                totalPrice.toString()
                        }
                    }
                    holder.numberView.text = cartItems[position].num.toString()
                }
            })
            holder.addView.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View) {
                    // num is capped at goodsnum; at the cap a MessageDialog is used instead of
                    // incrementing. Below it, num rises by one and one unit price is added to the
                    // total when the entry is ticked.
                    if (cartItems[position].num >= cartItems[position].goodsnum) {
                        cartItems[position].num = cartItems[position].goodsnum
                        val dialog = MessageDialog(context)
                        dialog.showMessage("已达最大库存数量", -1)
                        dialog.cancel()
                    } else {
                        cartItems[position].num = cartItems[position].num + 1
                        if (cartItems[position].selected) {
                            totalPrice += cartItems[position].price
                            requireView().findViewById<TextView>(ViewIds.tv_money).text =
                                totalPrice.toString()
                        }
                    }
                    holder.numberView.text = cartItems[position].num.toString()
                }
            })
            // Deletes on the server by the row's cart id; the list changes only after the server
            // confirms.
            holder.deleteView.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View) {
                    deleteItem(
                        cartItems[position].id
                    )
                }
            })
        }

        /**
         * Holds the row's views, looked up once per inflated row and reused by every bind.
         */
        inner class CartViewHolder(itemView: View) :
            RecyclerView.ViewHolder(itemView) {
            val imageView: ImageView = itemView.findViewById(R.id.iv)
            val nameView: TextView = itemView.findViewById(R.id.name)
            val priceView: TextView = itemView.findViewById(R.id.money)
            val reduceView: TextView = itemView.findViewById(R.id.reduce)
            val numberView: TextView = itemView.findViewById(R.id.number)
            val addView: TextView = itemView.findViewById(R.id.add)
            val deleteView: TextView = itemView.findViewById(R.id.delete)
            val selectIcon: ImageView = itemView.findViewById(R.id.selected)

        }

        /**
         * Shows a loading dialog while the request runs and dismisses it in both callbacks before
         * the view check, so it is closed even when the screen is gone. Reloads the cart only when
         * status is 200 and data equals the string "true", which recomputes totals and ticks from
         * scratch.
         */
        fun deleteItem(id: String) {
            if (NetworkChecker.isNetworkUnavailable(activity!!)) return
            showLoadingDialog()
            OkHttpUtils.delete().url("http://203.0.113.10:8091/sysBuyTrolley/delete/$id")
                .build().execute(
                    object : StringCallback() {
                        override fun onResponse(response: String?, id: Int) {
                            dismissLoadingDialog()
                            if (view == null) return // the user has left the screen
                            val mSingleDataBean = GsonHelper.instance.gson.fromJson(
                                response,
                                SingleDataBean::class.java
                            )
                            if (mSingleDataBean.status == 200) {
                                if (mSingleDataBean.data.equals("true")) {
                                    loadCart()
                                }
                            }
                        }

                        override fun onError(call: Call?, e: Exception?, id: Int) {
                            dismissLoadingDialog()
                            e.toString()
                        }
                    }
                )
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    /**
     * Checks two preference flags; a flag equal to "cart" is removed first so it acts once, then
     * the cart reloads, the host is cast to MainActivity and switched to tab 4, and OrderAty opens
     * with currentItem 2 for OrderSubmission or 1 for CancelPayment.
     */
    override fun onResume() {
        super.onResume()
        if (preferenceStore()["OrderSubmission", ""].toString().isNotEmpty()) {
            if (preferenceStore()["OrderSubmission", ""].toString() == "cart") {
                preferenceStore().remove("OrderSubmission")
                loadCart()
                val act = activity as MainActivity
                act.selectTab(4, 4)
                act.showTab(4)
                ActivityNavigator.startActivity(
                    requireActivity(),
                    OrderAty::class.java,
                    "currentItem" to 2
                )
            }
        }
        if (preferenceStore()["CancelPayment", ""].toString().isNotEmpty()) {
            if (preferenceStore()["CancelPayment", ""].toString() == "cart") {
                preferenceStore().remove("CancelPayment")
                loadCart()
                val act = activity as MainActivity
                act.selectTab(4, 4)
                act.showTab(4)
                ActivityNavigator.startActivity(
                    requireActivity(),
                    OrderAty::class.java,
                    "currentItem" to 1
                )
            }
        }
    }

    /**
     * Shared by the fragment and CartAdapter; after loadCart each entry's price holds a unit
     * price, not a line total.
     */
    private var cartItems: java.util.ArrayList<ShoppingCartBean.ShoppingCartModel> = arrayListOf()
    /**
     * Sum of unit price × num over ticked entries, changed in place by the adapter's handlers and
     * reset by loadCart and the select-all toggle.
     */
    private var totalPrice = 0.0f
    /**
     * Drives the select-all icon and which branch the select-all click takes.
     */
    private var allSelected = true
    /**
     * "@"-joined ids of every fetched cart row, rebuilt on each load.
     */
    private var cartIds = ""

    /**
     * The instance getter creates a fragment on first access and keeps it; JvmName renames that
     * getter so it does not clash on the JVM with getInstance(), which reads through the getter
     * and so never sees null.
     */
    companion object {
        private var instance: ShoppingCartFragment? = null
            @JvmName("instanceOrNew") get() {
                if (field == null) {
                    field = ShoppingCartFragment()
                }
                return field
            }

        fun getInstance(): ShoppingCartFragment {
            return instance!!
        }
    }
}
