/*
 * Shows the signed-in user's collected commodities in a list and lets each one be opened or
 * removed. initView calls loadCollections, which requests page 1 with size 100 for the USER_ID
 * kept in preferences. It then fills the ListView with a CommodityListAdapter or shows the empty
 * layout. Each row's cancel button calls deleteCollection, which calls loadCollections again after
 * a confirmed delete, so the list is rebuilt from the server. Both network callbacks return early
 * once the fragment no longer has a view.
 */
package unnamed

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.RelativeLayout
import android.widget.TextView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.bitmap.RoundedCorners
import com.bumptech.glide.request.RequestOptions
import com.dorrilor.homefurnishing.R
import com.dorrilor.homefurnishing.activity.CommodityDetailsAty
import com.dorrilor.homefurnishing.bean.CollectCommodityListBean
import com.dorrilor.homefurnishing.bean.SingleDataBean
import com.zhy.http.okhttp.OkHttpUtils
import okhttp3.Call
import okhttp3.FormBody
import com.zhy.http.okhttp.callback.StringCallback

class CollectCommoditiesFragment : BaseFragment() {

    override fun getLayoutId(): Int {
        return R.layout.frag_collect_commodities
    }

    override fun initView() {
        loadCollections();
    }

    override fun initListeners() {

    }

    override fun onClick(v: View) {

    }
    /**
     * Returns without a request when NetworkChecker reports no network, so whatever is on screen
     * stays. A non-200 status and a null or empty data list end in the same state: the list is
     * hidden and ll_empty is shown.
     */
    private fun loadCollections() {
        if (NetworkChecker.isNetworkUnavailable(activity!!)) return

        OkHttpUtils.get()
            .url("http://203.0.113.30:8091/sysUserCol/getAll/" + preferenceStore().get("USER_ID",""))
            .addParams("page", "1")
            .addParams("size","100")
            .build()
            .execute(object : StringCallback() {
                override fun onResponse(response: String?, id: Int) {
                    // The response can arrive after the view is destroyed, and the requireView
                    // calls below would throw without this check.
                    if (view == null) return
                    val model = GsonHelper.instance.gson.fromJson(response, CollectCommodityListBean::class.java)
                    if (model.status == 200){
                        if (model.data==null || model.data.isNullOrEmpty()){
                            requireView().findViewById<ListView>(R.id.listView).visibility=View.GONE
                            requireView().findViewById<LinearLayout>(R.id.ll_empty).visibility=View.VISIBLE
                        }else{
                            requireView().findViewById<ListView>(R.id.listView).visibility=View.VISIBLE
                            requireView().findViewById<LinearLayout>(R.id.ll_empty).visibility=View.GONE
                            // A new adapter is set on every successful load, so a reload after a
                            // deletion replaces the rows rather than editing the old ones.
                            requireView().findViewById<ListView>(R.id.listView).adapter=CommodityListAdapter(activity!!,model.data!!)
                        }
                    }else{
                        requireView().findViewById<ListView>(R.id.listView).visibility=View.GONE
                        requireView().findViewById<LinearLayout>(R.id.ll_empty).visibility=View.VISIBLE
                    }
                }

                override fun onError(call: Call?, e: Exception?, id: Int) {
                    e.toString()

                }
            })
    }

    /**
     * Binds each collected item to an item_commoditylist row. The item id is simply the position,
     * so ids are not stable across reloads.
     */
    inner class CommodityListAdapter(
        val context: Context,
        val list: ArrayList<CollectCommodityListBean.CollectCommodityListModel>
    ) : BaseAdapter() {

        override fun getCount(): Int {
            return list.size
        }

        override fun getItem(position: Int): CollectCommodityListBean.CollectCommodityListModel {
            return list[position]
        }

        override fun getItemId(position: Int): Long {
            return position.toLong()
        }

        /**
         * A recycled convertView gets its ViewHolder back from the tag. Only a fresh inflation
         * runs findViewById, so the tag must be set before the row can be reused.
         */
        override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
            var convertView = convertView
            val viewHolder: ViewHolder

            if (convertView == null) {
                convertView = LayoutInflater.from(context).inflate(R.layout.item_commoditylist, parent, false)
                viewHolder = ViewHolder()
                viewHolder.all=convertView.findViewById(R.id.all)
                viewHolder.iv=convertView.findViewById(R.id.iv)
                viewHolder.name=convertView.findViewById(R.id.name)
                viewHolder.num=convertView.findViewById(R.id.num)
                viewHolder.money=convertView.findViewById(R.id.money)
                viewHolder.cancel=convertView.findViewById(R.id.cancel)

                convertView.tag = viewHolder
            } else {
                viewHolder = convertView.tag as ViewHolder
            }

            val model = list[position]

            // Loads the image with the logo as placeholder and 4 dp rounded corners, which
            // DensityUtils converts to pixels for the current activity.
            Glide.with(context)
                .load(model.img)
                .placeholder(R.mipmap.iv_logo)
                .apply(RequestOptions.bitmapTransform(RoundedCorners(DensityUtils.dpToPx(requireActivity(),4))))
                .into(viewHolder.iv)
            viewHolder.name.text=model.name
            // For example, num 12 is shown as "12人收藏".
            viewHolder.num.text="${model.num}人收藏"
            viewHolder.money.text=model.price

            // Listeners are set again on every bind, so a recycled row opens or cancels the item
            // now at this position, not the one it first showed. The details screen gets goodsId
            // as commodityId and img as commodityHead.
            viewHolder.all.setOnClickListener {
                ActivityNavigator.startActivity(requireActivity(), CommodityDetailsAty::class.java,
                    "commodityId" to model.goodsId,
                        "commodityHead" to model.img,
                        "store" to "")
            }

            viewHolder.cancel.setOnClickListener {
                deleteCollection(model.goodsId)
            }


            // Not null here, because the null branch above assigned a freshly inflated view.
            return convertView!!
        }

        /**
         * Caches one row's child views. Every lateinit field is assigned in getView's inflate
         * branch before any read.
         */
        inner class ViewHolder {
            lateinit var all:RelativeLayout
            lateinit var iv:ImageView
            lateinit var name:TextView
            lateinit var num:TextView
            lateinit var money:TextView
            lateinit var cancel:TextView
        }
    }

    /**
     * Sends a form body with code 1 and the goods id, with the user id added to the path. The list
     * is reloaded only when the reply has status 200 and data "true"; any other reply leaves the
     * screen unchanged.
     */
    private fun deleteCollection(id:String){
        if (NetworkChecker.isNetworkUnavailable(activity!!)) return

        val body = FormBody.Builder()
        body.add("code", "1")
        body.add("id", id)

        val request: FormBody = body.build()

        OkHttpUtils.delete()
            .url("http://203.0.113.30:8091/sysUserCol/delete/" + preferenceStore().get("USER_ID",""))
            .requestBody(request)
            .build()
            .execute(object : StringCallback() {
                override fun onResponse(response: String?, id: Int) {
                    // Same guard as in loadCollections, so a reply after the view is gone does not
                    // trigger a reload.
                    if (view == null) return
                    val model = GsonHelper.instance.gson.fromJson(response, SingleDataBean::class.java)
                    if (model.status == 200){
                        if (model.data == "true"){
                            loadCollections()
                        }
                    }
                }

                override fun onError(call: Call?, e: Exception?, id: Int) {
                    e.toString()

                }
            })
    }

    /**
     * The first access to instance creates the fragment and stores it in a static field. Every
     * later access returns that same object.
     */
    companion object {
        private var fragment: CollectCommoditiesFragment? = null

        val instance: CollectCommoditiesFragment
            get() {
                if (fragment == null) {
                    fragment = CollectCommoditiesFragment()
                }
                return fragment!!
            }
    }

}
