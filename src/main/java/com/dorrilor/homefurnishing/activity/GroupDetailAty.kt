/*
 * Shows one group-buy product passed in through the intent, lists the open groups for it, and lets
 * the user create a group, join one by its number, or enter a listed one. The list request fills
 * groupList once, and showFirstItems copies a prefix of it into the adapter: one row at first, up
 * to 10 after "load more". Every action goes through createOrJoinRoom, which posts the product id,
 * a type code, a message and the stored user id. On a 200 status it opens GroupStatusAty with the
 * same type, the product and the returned room data.
 */
package com.dorrilor.homefurnishing.activity

import android.text.Html
import android.text.TextUtils
import android.view.View

import com.bumptech.glide.Glide
import com.gyf.immersionbar.ImmersionBar
import com.dorrilor.homefurnishing.R
import com.dorrilor.homefurnishing.base.BaseAty
import com.dorrilor.homefurnishing.bean.GroupDataBean
import com.dorrilor.homefurnishing.bean.GroupGoodsBean
import com.dorrilor.homefurnishing.bean.GroupRoomBean
import com.zhy.http.okhttp.OkHttpUtils
import com.zhy.http.okhttp.callback.StringCallback

import kotlinx.android.synthetic.main.aty_group_detail.*

import okhttp3.Call
import unnamed.ActivityNavigator
import unnamed.GroupListAdapter
import unnamed.GroupNumberDialog
import unnamed.GsonHelper
import unnamed.MessageDialog
import unnamed.NetworkChecker

class GroupDetailAty : BaseAty(), View.OnClickListener, GroupNumberDialog.OnGroupNumberLitstener {
    /**
     * Product read from the intent; it supplies the id for every room request and is forwarded to
     * GroupStatusAty.
     */
    private lateinit var model: GroupGoodsBean.HomeCommoditiesModel
    private val layoutId = R.layout.aty_group_detail
    lateinit var mGroupDataAdapter: GroupListAdapter
    /**
     * Full list from the server; the adapter only ever receives a copied prefix of it.
     */
    private val groupList = ArrayList<GroupDataBean.GroupBean>()
    private lateinit var userId: String


    override fun initView() {
        // Stored user id, defaulting to an empty string; it is sent as the user parameter of every
        // room request.
        userId = presenter!!["USER_ID", ""].toString()
        ImmersionBar.with(this)
            .reset()
            .fitsSystemWindows(true)
            .statusBarColor(R.color.white)
            .statusBarDarkFont(true)
            .navigationBarColor(R.color.black33)
            .init()
        if (intent != null) {
            // The extra must hold a HomeCommoditiesModel, since the click handlers and callbacks
            // all read model.
            model = intent.getSerializableExtra("model") as GroupGoodsBean.HomeCommoditiesModel
            goodName.text = model.name
            goodsPrice.text = "¥" + model.price
            Glide.with(this)
                .load(model.img)
                .placeholder(R.mipmap.iv_commodity_empty)
                .into(goods_image)
        }
        group_number.text = Html.fromHtml(resources.getString(R.string.join_group_number))
        // 拼团列表
        mGroupDataAdapter = GroupListAdapter(this)
        recyclerview.adapter = mGroupDataAdapter
        mGroupDataAdapter.setOnItemClickListener(object : GroupListAdapter.OnItemClickListener {
            override fun onItemClick(position: Int, bean: GroupDataBean.GroupBean) {
                showLoadingDialog()
                // Tapping a listed group enters it as type 3, with that group's id sent as msg.
                createOrJoinRoom("" + model.id, 3, "" + bean.id, userId)
            }
        })
        loadGroupList()
    }

    override fun getLayoutId() = layoutId

    override fun onClick(view: View?) {
        when (view?.id) {
            R.id.ll_back -> finish()
            R.id.text_create_group -> {
                // Creating sends "0" as msg, because no existing group is named.
                createOrJoinRoom(model.id, 1, "0", userId)
            }
            R.id.text_load_more -> {
                // 展示拼团列表
                showFirstItems(10)
                // The label changes only when at least 10 groups exist; with fewer, every group is
                // already shown.
                if (groupList.size >= 10) {
                    text_load_more.text = "仅显示10个可参与的拼单"
                }
            }
            R.id.input_group_number -> {
                // 输入拼单号加入拼单
                GroupNumberDialog(this, this).show()
            }
        }
    }

    override fun initData() {
        ll_back.setOnClickListener(this)
        // 加载更多
        text_load_more.setOnClickListener(this)
        // 创建拼单
        text_create_group.setOnClickListener(this)
        // 输入拼单号
        input_group_number.setOnClickListener(this)
    }

    /**
     * 获取房间列表
     */
    fun loadGroupList() {
        // With no network the list simply stays empty, and no message is shown.
        if (NetworkChecker.isNetworkUnavailable(this)) {
            return
        }
        OkHttpUtils.get().url("http://203.0.113.10:8091/gb/B1_RoomList").build().execute(object : StringCallback() {
            override fun onError(call: Call?, e: Exception?, id: Int) {
                e.toString()
            }

            override fun onResponse(response: String?, id: Int) {
                val bean = GsonHelper.instance.gson.fromJson(response, GroupDataBean::class.java)
                if (bean.status == 200) {
                    // Rows are appended only on status 200, and only the first is displayed until
                    // load more is tapped.
                    bean.data?.let { groupList.addAll(it) }
                    showFirstItems(1)
                }
            }
        })
    }

    override fun onNumberEnterd(number: String) {
        // An empty number is ignored, so no loading dialog appears and no request is sent.
        if (TextUtils.isEmpty(number)) {
            return
        }
        showLoadingDialog()
        createOrJoinRoom(model.id, 2, number, userId)
    }

    /**
     * 展示前 size 条拼团数据
     *
     * @param size 大小
     */
    fun showFirstItems(size: Int) {
        // An empty list or a size of zero or less leaves the adapter as it was.
        if (groupList.isEmpty()) return
        if (size <= 0) return
        val list = ArrayList<GroupDataBean.GroupBean>()
        // Copies min(size, count) rows; for example, size 10 with 4 groups copies indices 0 to 3.
        for (i in 0 until minOf(size, groupList.size)) {
            list.add(groupList[i])
        }
        mGroupDataAdapter.updateGroups(list, false)
        mGroupDataAdapter.notifyDataSetChanged()
    }

    /**
     * @param goodsId 商品ID
     * @param type    1，2，3 创建，直接加入，进入房间
     * @param msg     加入时的单号
     * @param user    用户ID
     */
    fun createOrJoinRoom(goodsId: String, type: Int, msg: String, user: String) {
        if (NetworkChecker.isNetworkUnavailable(this)) {
            // Callers may already have shown the loading dialog, so it is closed before returning.
            dismissLoadingDialog()
            return
        }
        OkHttpUtils.post().url("http://203.0.113.10:8091/gb/B2_GoRoom")
            .addParams("goodsId", goodsId)
            .addParams("msg", msg)
            .addParams("type", "" + type)
            .addParams("user", user)
            .build().execute(object : StringCallback() {
                override fun onError(call: Call?, e: Exception?, id: Int) {
                    dismissLoadingDialog()
                    val messageDialog = MessageDialog(this@GroupDetailAty)
                    messageDialog.showMessage("拼团失败", -1)
                }

                override fun onResponse(response: String?, id: Int) {
                    // Closed first so that the dialog is gone whatever status comes back.
                    dismissLoadingDialog()
                    val bean = GsonHelper.instance.gson.fromJson(response, GroupRoomBean::class.java)
                    val messageDialog = MessageDialog(this@GroupDetailAty)
                    // On success the top message is shown only when data is present, but the
                    // status screen opens either way.
                    if (bean.status == 200) {
                        bean.data?.let {
                            messageDialog.showMessage(it.topMsg, R.mipmap.iv_success)
                        }
                        // 拼单成功
                        ActivityNavigator.startActivity(
                            this@GroupDetailAty,
                            GroupStatusAty::class.java,
                            "type" to type,
                            "model" to model,
                            "roomBean" to bean.data
                        )
                    } else {
                        // On failure the server's message is shown and the user stays on this
                        // screen.
                        messageDialog.showMessage(bean.message, -1)
                    }
                }
            })
    }
}
