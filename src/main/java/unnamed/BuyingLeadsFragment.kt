/*
 * Shows a paged list of buying leads fetched over HTTP, with pull-to-refresh, load-more, a button
 * to post a new lead, and per-item actions to chat with or phone the poster. initView sets up the
 * list and triggers the first loadData. The refresh and load-more callbacks and onActivityResult
 * set pageNum and isLoadingMore before calling loadData again. The response handler passes each
 * page to the adapter, which replaces its list on a first-page load and appends on load-more. The
 * adapter binds each lead, starts an instant-messaging conversation through callUser, or opens
 * ContactDialog, which asks for the call permission before opening the dialer.
 */
package unnamed

import android.Manifest
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.bitmap.CircleCrop
import com.bumptech.glide.request.RequestOptions
import com.hjq.permissions.OnPermission
import com.hjq.permissions.XXPermissions
import com.dorrilor.homefurnishing.R
import com.dorrilor.homefurnishing.activity.PostBuyingLeadsAty
import com.dorrilor.homefurnishing.bean.BuyingLeadsBean
import com.dorrilor.homefurnishing.bean.RCUserInfoBean
import com.zhy.http.okhttp.OkHttpUtils
import com.zhy.http.okhttp.callback.StringCallback
import io.rong.imkit.RongIM
import io.rong.imlib.RongIMClient
import io.rong.imlib.model.Conversation
import io.rong.imlib.model.UserInfo
import kotlinx.android.synthetic.main.frag_wanttobuy.*
import com.scwang.smartrefresh.layout.api.RefreshLayout
import com.scwang.smartrefresh.layout.listener.OnLoadMoreListener
import com.scwang.smartrefresh.layout.listener.OnRefreshListener
import okhttp3.Call
import org.jetbrains.anko.intentFor

/**
 * 采购信息
 */
class BuyingLeadsFragment : BaseFragment(), OnRefreshListener, OnLoadMoreListener {

    /**
     * One-based page number sent as the "page" query parameter. It is reset to 1 on refresh and
     * after a successful post, and incremented on load-more.
     */
    private var pageNum: Int = 1
    /**
     * Tells the adapter whether the next response is appended (true) or replaces the list (false).
     * It is set before each loadData and is also read by onError to roll pageNum back.
     */
    private var isLoadingMore: Boolean = false
    private var adapter: BuyingLeadsAdapter? = null
    /**
     * Holds only the most recent page returned by the server, not the accumulated list; the
     * adapter keeps the accumulated items.
     */
    private var buyingLeads: ArrayList<BuyingLeadsBean.BuyingLeadsModel>? = arrayListOf()
    companion object {
        private var instance: BuyingLeadsFragment? = null
        // Creates the fragment on the first call and returns that same object on every later call,
        // so its fields (page number, adapter, list) carry over between uses.
        fun getInstance(): BuyingLeadsFragment {
            if (instance == null) {
                instance = BuyingLeadsFragment()
            }
            return instance!!
        }
    }
    override fun getLayoutId(): Int {
        return R.layout.frag_wanttobuy
    }
    override fun initView() {
        val linearLayoutManager = LinearLayoutManager(activity, LinearLayoutManager.VERTICAL, false)
        rv_buying.layoutManager = linearLayoutManager
        // Pauses Glide image requests while the list is moving and resumes them once scrolling
        // stops, so images are fetched only when the list is idle.
        rv_buying.addOnScrollListener(object: RecyclerView.OnScrollListener() {
            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                when(newState) {
                    RecyclerView.SCROLL_STATE_IDLE -> Glide.with(this@BuyingLeadsFragment).resumeRequests()
                    else -> Glide.with(this@BuyingLeadsFragment).pauseRequests()
                }
            }
        })
        // The adapter must exist before loadData runs, because the response callback dereferences
        // it with !!.
        adapter = BuyingLeadsAdapter(activity!!)
        rv_buying.adapter = adapter
        loadData()
    }
    fun loadData() {
        // With no network the method returns without sending a request or touching the views, so
        // the list keeps whatever it already showed.
        if (NetworkChecker.isNetworkUnavailable(this.activity!!)) return
        // Asks for one page of ten leads for the stored user id, which defaults to an empty string
        // when none is saved.
        OkHttpUtils.get()
                .url("http://203.0.113.10:8091/qiugou/getAll/${preferenceStore().get("USER_ID", "")}")
                .addParams("type", "0")
                .addParams("page", "$pageNum")
                .addParams("size", "10")
                .build()
                .execute(object : StringCallback() {
                    override fun onResponse(response: String?, id: Int) {
                        val buyingLeadsBean = GsonHelper.instance.gson.fromJson(response, BuyingLeadsBean::class.java)
                        if (buyingLeadsBean.status == 200) {
                            buyingLeads = buyingLeadsBean.data
                            // A non-empty page shows the list and hides the empty view.
                            if (buyingLeadsBean.data != null && buyingLeadsBean.data!!.size > 0) {
                                rv_buying.visibility = View.VISIBLE
                                ll_empty.visibility = View.GONE
                                // A page shorter than the requested size of 10 is treated as the
                                // last one. For example, page 1 with 10 leads keeps load-more
                                // enabled; page 2 with 4 leads is appended (14 shown) and
                                // load-more is turned off.
                                if (buyingLeads!!.size < 10) {
                                    refreshLayout.setEnableLoadMore(false)
                                } else {
                                    refreshLayout.setEnableLoadMore(true)
                                }
                                adapter!!.setItems(buyingLeads!!, isLoadingMore)
                                adapter!!.notifyDataSetChanged()
                            } else if (pageNum == 1) {
                                rv_buying.visibility = View.GONE
                                ll_empty.visibility = View.VISIBLE
                                refreshLayout.setEnableLoadMore(false)
                            } else {
                                // An empty later page leaves the items already shown in place and
                                // only stops further load-more.
                                refreshLayout.setEnableLoadMore(false)
                            }
                        } else {
                            // Any status other than 200 hides the list and shows the empty view,
                            // whatever page was requested.
                            rv_buying.visibility = View.GONE
                            ll_empty.visibility = View.VISIBLE
                        }
                    }
                    // A failed first-page load leaves pageNum at 1 and leaves the views as they
                    // were.
                    override fun onError(call: Call?, e: java.lang.Exception?, id: Int) {
                        e.toString()
                        // the page that failed is asked again by the next load
                        if (isLoadingMore) pageNum--
                    }
                })
    }

    override fun initListeners() {
        refreshLayout.setOnRefreshListener(this)
        refreshLayout.setOnLoadMoreListener(this)
        release.setOnClickListener(this)
    }

    /**
     * The refresh indicator is closed at once, before the request returns. Page 1 with
     * isLoadingMore false makes the response replace the adapter's items.
     */
    override fun onRefresh(refreshLayout: RefreshLayout) {
        refreshLayout.finishRefresh(true)
        isLoadingMore = false
        pageNum = 1
        loadData()
    }

    /**
     * Switches to append mode and advances the page before loading, e.g. from page 2 to 3. The
     * indicator is closed before the request completes.
     */
    override fun onLoadMore(refreshLayout: RefreshLayout) {
        refreshLayout.finishLoadMore(true)
        isLoadingMore = true
        pageNum++
        loadData()
    }

    override fun onClick(v: View) {
        when(v.id) {
            R.id.release -> {
                // Request code 200 is the one onActivityResult checks for.
                startActivityForResult(requireActivity().intentFor<PostBuyingLeadsAty>(), 200)
            }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Reloads the first page only when the posting screen also returns result code 200;
        // otherwise the list is left as it is.
        if (requestCode == 200 && resultCode == 200) {
            pageNum = 1
            isLoadingMore = false
            rv_buying.smoothScrollBy(0,0)
            loadData()
        }
    }

    /**
     * Declared inner so that its nested dialog and callbacks can reach the fragment's activity and
     * preference store.
     */
    inner class BuyingLeadsAdapter(private val context: Context): RecyclerView.Adapter<BuyingLeadsAdapter.ViewHolder>() {
        private var items: ArrayList<BuyingLeadsBean.BuyingLeadsModel> = arrayListOf()
        override fun getItemCount(): Int {
            return items.size
        }
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            val view = LayoutInflater.from(context).inflate(R.layout.item_buyingleads, parent, false)
            return ViewHolder(view)
        }
        inner class ViewHolder(itemView: View): RecyclerView.ViewHolder(itemView) {
            val avatarView = itemView.findViewById<ImageView>(R.id.iv)
            val nicknameView = itemView.findViewById<TextView>(R.id.name)
            val infoView = itemView.findViewById<TextView>(R.id.info)
            val imageListView = itemView.findViewById<RecyclerView>(R.id.rv)
            val timeView = itemView.findViewById<TextView>(R.id.time)
            val advisoryButton = itemView.findViewById<TextView>(R.id.advisory)
            val phoneButton = itemView.findViewById<TextView>(R.id.phone)
        }
        /**
         * On load-more the page is added to the adapter's own list; otherwise the adapter takes
         * the passed list as its items. The caller has to call notifyDataSetChanged afterwards, as
         * loadData does.
         */
        fun setItems(arrayList: ArrayList<BuyingLeadsBean.BuyingLeadsModel>, isLoadingMore: Boolean) {
            when(isLoadingMore) {
                true -> items.addAll(arrayList)
                else -> items = arrayList
            }
        }
        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            val buyingLead = items[position]
            // The avatar is shown circle-cropped, with the default head image displayed until it
            // loads.
            Glide.with(context).load(buyingLead.userImg).placeholder(R.mipmap.iv_default_head).apply(RequestOptions.bitmapTransform(CircleCrop())).into(holder.avatarView)
            holder.nicknameView.text = buyingLead.nickname
            holder.infoView.text = buyingLead.info

            holder.imageListView.layoutManager = GridLayoutManager(context, 4)//默认屏幕一行显示4个
            // Applies the same pause-while-scrolling rule as the outer list to each lead's image
            // grid.
            holder.imageListView.addOnScrollListener(object: RecyclerView.OnScrollListener() {
                override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                    when(newState) {
                        RecyclerView.SCROLL_STATE_IDLE -> Glide.with(this@BuyingLeadsAdapter.context).resumeRequests()
                        else -> Glide.with(this@BuyingLeadsAdapter.context).pauseRequests()
                    }
                }
            })
            // The lead's image list must be non-null here, since it is dereferenced with !!.
            var disImageAdapter = ImageGridAdapter(this@BuyingLeadsAdapter.context, buyingLead.img!!)
            holder.imageListView.adapter = disImageAdapter
            disImageAdapter.setOnItemClickListener(object: ImageGridAdapter.OnItemClickListener {
                // Opens a full-screen preview of all the lead's images, starting at the tapped
                // one, with a position indicator.
                override fun onItemClick(position: Int) {
                    val imageViewer = ImagePreview.getInstance()
                    imageViewer.setContext(context)
                    imageViewer.setIndex(position)
                    imageViewer.setImages(buyingLead.img!!)
                    imageViewer.setFullScreen(true)
                    imageViewer.setShowIndicator(true)
                    imageViewer.show()
                }

            })
            holder.timeView.text                = buyingLead.build
            holder.advisoryButton.setOnClickListener(object: View.OnClickListener {
                override fun onClick(v: View) {
                    // Starts a chat with the lead's poster, identified by the user field.
                    callUser(buyingLead.user)
                }

            })
            holder.phoneButton.setOnClickListener(object: View.OnClickListener {
                override fun onClick(v: View) {
                    ContactDialog(this@BuyingLeadsAdapter.context, buyingLead.phone).show()
                }
            })
        }

        /**
         * 发起与用户的会话
         */
        private fun callUser(userId: String) {
            // With no network the tap does nothing.
            if (NetworkChecker.isNetworkUnavailable(this@BuyingLeadsFragment.activity!!)) return
            // Looks up the poster's display name and portrait. The chat opens only when both the
            // response status and the inner data code are 200.
            OkHttpUtils.post()
                    .url("http://203.0.113.10:8091/sysInformation/getUser/$userId")
                    .build()
                    .execute(object: StringCallback() {
                        override fun onResponse(response: String?, id: Int) {
                            val rcUserInfo = GsonHelper.instance.gson.fromJson(response, RCUserInfoBean::class.java)
                            if (rcUserInfo.status == 200 && rcUserInfo.data!!.code == 200) {
                                val userInfo = UserInfo(userId, rcUserInfo.data!!.userName, Uri.parse(rcUserInfo.data!!.userPortrait))
                                // Registers a user-info provider that answers only for this
                                // poster's id and returns null for any other id.
                                RongIM.setUserInfoProvider(object: RongIM.UserInfoProvider {
                                    override fun getUserInfo(userId: String?): UserInfo? {
                                        return if (userId == userInfo.userId) userInfo else null
                                    }
                                }, true)
                                // Puts the fetched name and portrait into the IM user cache so the
                                // conversation screen can show them.
                                RongIM.getInstance().refreshUserInfoCache(userInfo)
                                // Connects with the token saved in preferences; the callbacks do
                                // nothing with the outcome.
                                RongIM.connect(preferenceStore().get("TOKEN", "").toString(), object: RongIMClient.ConnectCallbackEx() {
                                    override fun onTokenIncorrect() {

                                    }

                                    override fun onSuccess(t: String?) {

                                    }

                                    override fun onError(errorCode: RongIMClient.ErrorCode?) {
                                        errorCode.toString()
                                    }

                                    override fun OnDatabaseOpened(status: RongIMClient.DatabaseOpenStatus?) {

                                    }

                                })
                                // The private conversation is started right after connect is
                                // issued, not from its success callback, with the fetched user
                                // name as the title.
                                RongIM.getInstance().startConversation(this@BuyingLeadsFragment.activity, Conversation.ConversationType.PRIVATE, userId, rcUserInfo.data!!.userName, null)
                            } else {
                                // A failed lookup (either code not 200) shows a message that
                                // online consultation is currently unavailable.
                                var messageDialog = MessageDialog(this@BuyingLeadsFragment.activity!!)
                                messageDialog.showMessage("暂时无法在线咨询", R.mipmap.iv_exclamatory_mark)
                                messageDialog.cancel()
                            }
                        }

                        override fun onError(call: Call?, e: java.lang.Exception?, id: Int) {
                            e.toString()
                        }

                    })
        }

        /**
         * 联系商家弹窗
         */
        inner class ContactDialog(context: Context, private val phone: String): BaseDialog(context) {
            /**
             * Reuses a generic centred dialog layout that has a tip text and two buttons.
             */
            override fun getLayoutId(): Int {
                return R.layout.dialog_center
            }

            override fun initViews() {
                // Fills in the tip and the two button labels: the first button closes the dialog,
                // the second calls.
                findViewById<TextView>(R.id.tv_dialog_tips).text = "是否确定拨打电话"
                findViewById<TextView>(R.id.tv_dialog_bt1).text = "关闭"
                findViewById<TextView>(R.id.tv_dialog_bt2).text = "呼叫"
                findViewById<TextView>(R.id.tv_dialog_bt1).setOnClickListener(object: View.OnClickListener {
                    override fun onClick(v: View) {
                        dismiss()
                    }
                })
                findViewById<TextView>(R.id.tv_dialog_bt2).setOnClickListener(object: View.OnClickListener {
                    override fun onClick(v: View) {
                        // Asks for the CALL_PHONE permission at runtime before dialing.
                        XXPermissions.with(activity)
                                .constantRequest()
                                .permission(Manifest.permission.CALL_PHONE)
                                .request(object: OnPermission {
                                    override fun hasPermission(granted: MutableList<String>?, all: Boolean) {
                                        // The dialer opens only when every requested permission is
                                        // granted. Dashes are stripped first, so "123-456-789"
                                        // becomes "tel:123456789". ACTION_DIAL only fills in the
                                        // number; the user still has to place the call.
                                        if (all) {
                                            val intent = Intent(Intent.ACTION_DIAL, Uri.parse("tel:${phone.replace("-", "")}"))
                                            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                                            startActivity(intent)
                                        }
                                        // The dialog closes after this callback whether or not all
                                        // permissions were granted.
                                        dismiss()
                                    }
                                    override fun noPermission(denied: MutableList<String>?, never: Boolean) {
                                        // never is true when the permission was denied
                                        // permanently, so the message points the user to the
                                        // settings. The dialog stays open in both cases.
                                        if (never) {
                                            Toast.makeText(this@BuyingLeadsFragment.requireActivity(), "权限获取失败，前往权限设置进行开启", Toast.LENGTH_SHORT).show()
                                        } else {
                                            Toast.makeText(this@BuyingLeadsFragment.requireActivity(), "权限获取失败", Toast.LENGTH_SHORT).show()
                                        }
                                    }
                                })
                    }
                })
            }
        }
    }
}
