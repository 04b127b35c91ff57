/*
 * Shows one group room for a goods item: the goods, the room price and code, the members' avatars
 * and how many places remain, and leads on to order confirmation. initView takes its inputs from
 * the intent. It draws a RoomBean at once, uses a goods model, or builds the goods model from a
 * record and then asks the server to join that record's room. Both showRoom and the joinRoom
 * callback fill the same views from the shared room field. Checkout does nothing until room is
 * set.
 */
package com.dorrilor.homefurnishing.activity

import android.text.Html
import android.view.Gravity
import android.view.View
import android.widget.ImageView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.bitmap.CircleCrop
import com.bumptech.glide.request.RequestOptions
import com.gyf.immersionbar.ImmersionBar
import com.dorrilor.homefurnishing.MyApplication
import com.dorrilor.homefurnishing.R
import com.dorrilor.homefurnishing.base.BaseAty
import com.dorrilor.homefurnishing.bean.GroupGoodsBean.HomeCommoditiesModel
import com.dorrilor.homefurnishing.bean.GroupRoomBean
import com.dorrilor.homefurnishing.bean.GroupRoomBean.RoomBean
import com.dorrilor.homefurnishing.bean.RecordListBean.RecordListModel
import com.zhy.http.okhttp.OkHttpUtils
import com.zhy.http.okhttp.callback.StringCallback
import kotlinx.android.synthetic.main.aty_group_status.*
import okhttp3.Call
import q.rorbin.badgeview.QBadgeView
import unnamed.ActivityNavigator
import unnamed.GsonHelper
import unnamed.MessageDialog
import unnamed.NetworkChecker

class GroupStatusAty : BaseAty(), View.OnClickListener {
    override fun getLayoutId(): Int = R.layout.aty_group_status

    //1.自己开团进入  2.加入拼团进入 3.点击分享的人进入详情   4.拼团记录进入
    var type: Int = 0

    /**
     * Null until a room arrives from the intent or from the join request; onClick checks it before
     * checkout.
     */
    var room: RoomBean? = null
    /**
     * Must be set by the "model" extra or built from the "record" extra before initView reads
     * model.name, or the lateinit access throws.
     */
    lateinit var model: HomeCommoditiesModel
    lateinit var recordBean: RecordListModel
    override fun initView() {
        ImmersionBar.with(this)
            .reset()
            .fitsSystemWindows(true)
            .statusBarColor(R.color.white)
            .statusBarDarkFont(true)
            .navigationBarColor(R.color.black33)
            .init()
        if (intent != null) {
            type = intent.getIntExtra("type", 0)
            val roomBean = intent.getSerializableExtra("roomBean")
            // The extra is cast to RoomBean and drawn right away, before the goods views are
            // filled.
            roomBean?.let { room = roomBean as RoomBean;showRoom()}
            val goodsModel= intent.getSerializableExtra("model")
            goodsModel?.let {  model = goodsModel as HomeCommoditiesModel}
        }
        // A record extra replaces any goods model from the intent. The record's goods name, image,
        // price and id are copied into a new model, with price and id turned into strings.
        val recordInfo= intent.getSerializableExtra("record")
        recordInfo?.let {
            recordBean=recordInfo as RecordListModel
            model= HomeCommoditiesModel()
            with(model){
                name=recordBean.goodsName
                img=recordBean.goodsImg
                price="${recordBean?.goodsPrice}"
                id="${recordBean?.goodsId}"
            }
            // The record's id is used as the room id for the join request.
            joinRoom("${recordBean.id}")
        }

        goods_name.text = model.name
        goods_price.text = "￥${model.price}"
        groups_number.text = Html.fromHtml(resources.getString(R.string.join_group_number))
        Glide.with(this)
            .load(model.img)
            .placeholder(R.mipmap.iv_commodity_empty)
            .into(image_goods)
        // For type 1 these texts are set after any showRoom call, so they replace the room's
        // topMsg.
        if (type == 1) {
            tip_group_status.text = "创建拼团房间成功"
            tip_invite.text = "赶快去邀请小伙伴来参团吧~"
        }
    }

    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.ll_back -> finish()
            R.id.tv_cast_accounts -> {
                // The goods id is sent as "|" + id + "%1". Checkout waits until a room has been
                // loaded, for its roomCode.
                if (room == null) return
                ActivityNavigator.startActivity(
                    this, ConfirmOrderAty::class.java,
                    "goods" to "|${model.id}%1",
                    "from" to "home",
                    "cartId" to "no",
                    "roomCode" to room?.roomCode
                )
            }
        }
    }

    override fun initData() {
        ll_back.setOnClickListener(this)
        tv_cast_accounts.setOnClickListener(this)
    }

    private fun showRoom() {
        if (room == null) return
        group_price.text = "￥${room?.price}"
        room_number.text = Html.fromHtml(
            String.format(
                resources.getString(R.string.group_room_number), room?.roomCode
            )
        )
        // The double-bang throws if the room has no avatar list; its size is taken as the member
        // count.
        val num = room?.avatars?.size!!
        // a group is full with 4 members
        if (num < 4) {
            group_join_num.text = Html.fromHtml(
                String.format(
                    resources.getString(R.string.current_join_num), 4 - num
                )
            )
        }
        // Avatar i goes into child i of image_container, so the container needs at least num
        // ImageView children.
        for (i in 0 until num) {
            Glide.with(this)
                .load(room?.avatars!![i])
                .apply(RequestOptions.bitmapTransform(CircleCrop()))
                .into(image_container.getChildAt(i) as ImageView)
        }
        // The badge is always bound to the first slot, even when the avatar list is empty.
        showBadge(image_container.getChildAt(0))
        tip_group_status.text=room?.topMsg
        tip_invite.text="赶快去邀请小伙伴来参团吧~"
    }

    private fun showBadge(view: View) {
        // The badge uses the application context and has an orange background, placed below the
        // centre of its target view.
        val badgeView = QBadgeView(MyApplication.appContext)
        badgeView.setBadgeGravity(Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL)
        badgeView.bindTarget(view)
        badgeView.setBadgeBackgroundColor(MyApplication.appContext?.resources!!.getColor(R.color.orange))
        badgeView.setBadgeText("房主")
    }

    private fun joinRoom(roomid: String) {
        // With no network the join is skipped without a message, so room keeps its value and
        // checkout stays blocked if it was null.
        if (NetworkChecker.isNetworkUnavailable(this)) {
            return
        }
        showLoadingDialog()
        val userId = presenter!!["USER_ID", ""].toString()
        OkHttpUtils.get().url("http://203.0.113.10:8091/gb/C2_PtIn")
            .addParams("id", roomid)
            .addParams("user", userId)
            .build()
            .execute(object : StringCallback() {
                override fun onResponse(response: String?, id: Int) {
                    dismissLoadingDialog()
                    val bean = GsonHelper.instance.gson.fromJson(response, GroupRoomBean::class.java)
                    if (bean.status == 200) {
                        // The reply replaces room and redraws the same views as showRoom, adding a
                        // default head placeholder for the avatars.
                        room = bean.data
                        group_price.text = "￥${room?.price}"
                        room_number.text = Html.fromHtml(
                            String.format(
                                resources.getString(R.string.group_room_number), room?.roomCode
                            )
                        )
                        val num = room?.avatars?.size!!
                        if (num < 4) {
                            group_join_num.text = Html.fromHtml(
                                String.format(
                                    resources.getString(R.string.current_join_num), 4 - num
                                )
                            )
                        }
                        for (i in 0 until num) {
                            Glide.with(this@GroupStatusAty)
                                .load(room?.avatars!![i])
                                .apply(RequestOptions.bitmapTransform(CircleCrop()))
                                .placeholder(R.drawable.ic_head_default)
                                .into(image_container.getChildAt(i) as ImageView)
                        }
                        showBadge(image_container.getChildAt(0))
                        tip_group_status.text=room?.topMsg
                        tip_invite.text="赶快去邀请小伙伴来参团吧~"
                    } else {
                        // A non-200 status shows the server's message and leaves room unchanged.
                        MessageDialog(this@GroupStatusAty).showMessage(bean.message, -1)
                    }
                }

                override fun onError(call: Call?, e: Exception?, id: Int) {
                    dismissLoadingDialog()
                    e.toString()
                    // A failed request shows a fixed message dialog instead.
                    MessageDialog(this@GroupStatusAty).showMessage("加载失败", -1)
                }
            })
    }
}
