package com.dorrilor.homefurnishing

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import com.dorrilor.homefurnishing.activity.CommoditiesListAty
import com.dorrilor.homefurnishing.activity.CommodityDetailsAty
import com.dorrilor.homefurnishing.activity.ConversationAty
import com.dorrilor.homefurnishing.activity.OrderAty
import com.dorrilor.homefurnishing.receiver.LoginReceiver
import io.rong.imkit.ConversationListActivity
import io.rong.imkit.RongIM
import io.rong.imlib.RongIMClient
import io.rong.imlib.model.Conversation
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import unnamed.PreferenceStore

/** Chat through the chat stand-in: the conversation list, a conversation, the app's connection listener. */
@RunWith(RobolectricTestRunner::class)
class ChatTest : AppHarness() {

    /**
     * The deep link the chat library routes to a private conversation, carrying the target id and
     * the title in its query.
     */
    private fun conversation(target: String, title: String) = launch(ConversationAty::class.java,
        Intent(Intent.ACTION_VIEW, Uri.parse("rong://com.dorrilor.homefurnishing/conversation/private?targetId=$target&title=$title")))

    /**
     * Depth-first search from this view for the first view of the given type; null when there is
     * none.
     */
    private fun <T : View> View.find(type: Class<T>): T? = if (type.isInstance(this)) type.cast(this)
        else (this as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { g.getChildAt(it).find(type) } }

    private fun send(chat: Activity, text: String) {
        chat.window.decorView.find(EditText::class.java)!!.setText(text)
        chat.window.decorView.find(Button::class.java)!!.performClick()
    }

    /** Taps the message icon on [screen] and opens the conversation list it starts. */
    private fun openList(screen: Activity): Activity {
        click(screen, R.id.rl_news)
        assertTrue(waitUntil { shadowOf(screen).peekNextStartedActivity() != null })
        return follow(screen).also { assertTrue(it is ConversationListActivity) }
    }

    /** MainActivity on the home tab; the home fragment is a process-wide single instance, made afresh as in a new process. */
    private fun home(): MainActivity {
        unnamed.HomeFragment::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
        return launch(MainActivity::class.java)
    }

    /**
     * Reads a private static field of RongIM by name; the tests cast it to the listener they
     * expect the app to have set.
     */
    private fun listener(name: String) = RongIM::class.java.getDeclaredField(name).apply { isAccessible = true }.get(null)

    @Test
    fun chatFromTheHomePage() {
        signIn()
        val main = home()
        // A fresh user has no conversations, so the list shows no text at all.
        assertTrue(texts(openList(main)).isEmpty())

        val chat = conversation("kf1", "木语家居")
        assertEquals("木语家居", chat.findViewById<TextView>(R.id.tv_title).text.toString())
        send(chat, "沙发还有货吗")
        // Sent lines appear as sender, colon and text.
        assertTrue(waitUntil { texts(chat).any { it.contains(": 沙发还有货吗") } })

        // the list names the partner as sysInformation/getUser gives it; a row opens its conversation
        val list = openList(main)
        assertTrue(texts(list).any { it.startsWith("木语家居\n") && it.endsWith("沙发还有货吗") })
        list.window.decorView.find(TextView::class.java)!!.performClick()
        val open = shadowOf(list).nextStartedActivity
        // The row's intent is resolved through the package manager to show it targets
        // ConversationAty, then launched by hand to see the title and history again.
        assertEquals(ConversationAty::class.java.name, list.packageManager.resolveActivity(open, 0)!!.activityInfo.name)
        val again = launch(ConversationAty::class.java, open)
        assertEquals("木语家居", again.findViewById<TextView>(R.id.tv_title).text.toString())
        assertTrue(waitUntil { texts(again).any { it.contains("沙发还有货吗") } })
    }

    @Test
    fun chatListFromOrdersAndGoods() {
        signIn()
        home()
        // Sends before any list opens, so each list has a row for the shop.
        send(conversation("kf1", "木语家居"), "订单什么时候发货")
        val goods = launch(CommoditiesListAty::class.java, Intent().putExtra("word", "沙发").putExtra("CZ", "%")
            .putExtra("FG", "%").putExtra("otherCode", "").putExtra("other", 0))
        val orders = launch(OrderAty::class.java)
        for (screen in listOf(orders, goods))
            assertTrue(texts(openList(screen)).any { it.startsWith("木语家居\n") && it.endsWith("订单什么时候发货") })

        // offline the partners' names can't be asked for; the list from the orders opens all the same
        offline { openList(orders) }
    }

    @Test
    fun receivingThroughTheAppsListener() {
        // The chat token kept in preferences serves as the user's own chat id below.
        val token = signIn().let { PreferenceStore(RuntimeEnvironment.getApplication())["TOKEN", ""].toString() }
        home()
        // The app's MessageReceiveListener must be set on RongIM once the home screen has started.
        assertTrue(listener("receiveListener") is MessageReceiveListener)
        // the stand-in delivers a message sent to one's own id back to this user
        val chat = conversation(token, "我")
        send(chat, "提醒自己")
        assertTrue(waitUntil { texts(chat).any { it.contains(": 提醒自己") } })
    }

    @Test
    fun loggedInElsewhere() {
        signIn()
        val main = home()
        (listener("statusListener") as RongIMClient.ConnectionStatusListener)
            .onChanged(RongIMClient.ConnectionStatusListener.ConnectionStatus.KICKED_OFFLINE_BY_OTHER_CLIENT)
        val message = "用户账户在其他设备登录"
        // The notice may come as a toast or as a dialog; either passes.
        assertTrue(ShadowToast.getTextOfLatestToast() == message || texts(latestDialog()!!.window!!.decorView).contains(message))
        assertEquals(false, PreferenceStore(RuntimeEnvironment.getApplication())["LOGIN_STATUS", false])
        var error: RongIMClient.ErrorCode? = null
        RongIM.getInstance().getConversationList(object : RongIMClient.ResultCallback<List<Conversation>>() {
            override fun onSuccess(list: List<Conversation>) {}
            override fun onError(code: RongIMClient.ErrorCode) { error = code }
        })
        // After the listener runs the client reports NOT_CONNECTED, so the forced logout also
        // ended the chat connection.
        assertEquals(RongIMClient.ErrorCode.NOT_CONNECTED, error)
        assertFalse(main.isFinishing)
        // MainActivity is still open right after the notice and must finish only later.
        assertTrue(waitUntil { main.isFinishing })
    }

    @Test
    fun chatMistakes() {
        // not logged in: the message icons ask to log in instead
        for (screen in listOf(home(), launch(CommoditiesListAty::class.java, Intent().putExtra("word", "")
                .putExtra("CZ", "%").putExtra("FG", "%").putExtra("otherCode", "").putExtra("other", 0)))) {
            click(screen, R.id.rl_news)
            waitUntil(500) { false }
            // Every started intent is drained; none may open the conversation list.
            assertTrue(generateSequence { shadowOf(screen).nextStartedActivity }.none { it.component?.className == ConversationListActivity::class.java.name })
            assertTrue(latestDialog()!!.isShowing)
            latestDialog()!!.dismiss()
        }
        // an empty message is not sent, and without a connection sending fails
        RongIM.getInstance().logout()
        val chat = conversation("kf1", "木语家居")
        send(chat, "")
        send(chat, "在吗")
        // The empty send must not reach the library; the second fails, its error code is set on
        // the input field and kf1's history stays empty.
        assertEquals("NOT_CONNECTED", chat.window.decorView.find(EditText::class.java)!!.error.toString())
        assertTrue(RongIM.getInstance().messages("kf1").isEmpty())
    }

    @Test
    fun consultingFromAGoodsPage() {
        signIn("13800000022")
        val prefs = PreferenceStore(RuntimeEnvironment.getApplication())
        val token = prefs["TOKEN", ""].toString()
        // An empty token with the client logged out leaves the goods page no way to connect.
        prefs.put("TOKEN", "")
        RongIM.getInstance().logout()
        val page = launch(CommodityDetailsAty::class.java, Intent().putExtra("commodityId", "1").putExtra("commodityHead", "").putExtra("store", ""))
        assertTrue(waitUntil { texts(page).contains("木语家居") })
        // without a chat connection the goods message is not sent, and the user is told
        click(page, R.id.ll_advisory)
        assertTrue(waitUntil { latestDialog()?.findViewById<TextView>(R.id.tv_toast)?.text?.toString() == "暂时无法在线咨询" })
        // connected, the conversation opens; only the shop is named after the shop
        prefs.put("TOKEN", token)
        click(page, R.id.ll_advisory)
        assertTrue(waitUntil { shadowOf(page).peekNextStartedActivity() != null })
        val chat = texts(launch(ConversationAty::class.java, shadowOf(page).nextStartedActivity))
        // The goods name is posted under the user's side of the conversation, and no line carries
        // the shop's name as sender.
        assertTrue(chat.any { it.contains(": " + page.details!!.data!!.goodsName) })
        assertTrue(chat.none { it.contains("木语家居: ") })
    }

    @Test
    fun theLoggedInUserLendsTheirNameToNoOne() {
        signIn("13800000023")
        val app = RuntimeEnvironment.getApplication()
        PreferenceStore(app).put("TOKEN", "")
        LoginReceiver().onReceive(app, Intent("com.dorrilor.homefurnishing"))
        // With the token cleared, the login broadcast must obtain a new one.
        assertTrue(waitUntil { PreferenceStore(app)["TOKEN", ""].toString().isNotEmpty() })
        send(conversation("kf9", "某店"), "你好")
        // The row names the partner by its id, kf9, while the signed-in user's label only prefixes
        // the message.
        assertTrue(texts(launch(ConversationListActivity::class.java)).contains("kf9\n用户0023: 你好"))
    }
}
