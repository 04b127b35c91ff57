/*
 * Handles the user-info response for targetId on behalf of a CommodityDetailsAty. When both the
 * outer status and data.code are 200, it registers that user's name and portrait with RongIM,
 * connects with the stored TOKEN, and sends the activity's goods name to targetId as a private
 * text message. StartConversationCallback then opens the private conversation once the send
 * succeeds. Any other status or code, and any send failure, shows the same MessageDialog instead.
 */
package com.dorrilor.homefurnishing.activity

import android.net.Uri
import com.dorrilor.homefurnishing.R
import com.dorrilor.homefurnishing.bean.RCUserInfoBean
import com.zhy.http.okhttp.callback.StringCallback
import io.rong.imkit.RongIM
import io.rong.imlib.IRongCallback
import io.rong.imlib.RongIMClient
import io.rong.imlib.model.Conversation
import io.rong.imlib.model.Message
import io.rong.imlib.model.UserInfo
import io.rong.message.TextMessage
import okhttp3.Call
import unnamed.GsonHelper
import unnamed.MessageDialog

class RcUserInfoCallback(private val aty: CommodityDetailsAty, private val targetId: String) : StringCallback() {
    override fun onResponse(response: String?, id: Int) {
        val bean  = GsonHelper.instance.gson.fromJson(response, RCUserInfoBean::class.java)
        if(bean.status == 200){
            // data is asserted non-null once status is 200, so a 200 reply without data throws.
            if(bean.data!!.code==200){
                val userInfo = UserInfo(targetId,bean.data!!.userName,Uri.parse(bean.data!!.userPortrait))
                // The provider answers only for targetId and returns null for any other user id.
                RongIM.setUserInfoProvider(FixedUserInfoProvider(userInfo),true)
                RongIM.getInstance().refreshUserInfoCache(userInfo)
                // Connects before the goods-name message is sent below. The activity's details and
                // their data must already be loaded, because both are asserted non-null.
                aty.connectRongIM( aty.presenter!!["TOKEN",""].toString())
                //发送商品信息
                val textMessage: TextMessage = TextMessage.obtain(aty.details!!.data!!.goodsName)
                val message: Message = Message.obtain(targetId, Conversation.ConversationType.PRIVATE, textMessage)
                RongIM.getInstance().sendMessage(message, null, null, StartConversationCallback(this,bean))
            }else{
                //弹窗
                val messageDialog = MessageDialog(aty)
                messageDialog.showMessage("暂时无法在线咨询", R.mipmap.iv_exclamatory_mark)
                messageDialog.cancel()
            }
        }else{
            val messageDialog = MessageDialog(aty)
            messageDialog.showMessage("暂时无法在线咨询", R.mipmap.iv_exclamatory_mark)
            messageDialog.cancel()
        }
    }

    override fun onError(call: Call?, e: Exception?, id: Int) {
        e.toString()
    }

    /**
     * Wraps one UserInfo and matches lookups by exact user id.
     */
    class FixedUserInfoProvider(private val info: UserInfo) :
        RongIM.UserInfoProvider {
        override fun getUserInfo(userId: String): UserInfo? {
            return if (userId == info.userId) info else null
        }
    }
    /**
     * Keeps the outer callback to reach its activity and targetId, and keeps the bean for the
     * conversation title, which is data.userName.
     */
    class StartConversationCallback(
        private val parent: RcUserInfoCallback,
        private val bean: RCUserInfoBean
    ) : IRongCallback.ISendMessageCallback {
        override fun onAttached(message: Message?) {

        }
        override fun onSuccess(message: Message?) {
            //开始会话
            RongIM.getInstance().startConversation(
                parent.aty,
                Conversation.ConversationType.PRIVATE,
                parent.targetId,
                bean.data!!.userName,
                null
            )
        }
        override fun onError(message: Message?, errorCode: RongIMClient.ErrorCode?) {
            val messageDialog = MessageDialog(parent.aty)
            messageDialog.showMessage("暂时无法在线咨询", R.mipmap.iv_exclamatory_mark)
            messageDialog.cancel()
        }
    }
}
