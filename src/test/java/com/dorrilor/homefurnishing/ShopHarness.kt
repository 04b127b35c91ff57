package com.dorrilor.homefurnishing

import android.app.Activity
import android.content.Intent
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.viewpager.widget.ViewPager
import com.zhpan.bannerview.BannerViewPager
import com.zhy.http.okhttp.OkHttpUtils
import io.rong.imkit.RongIM
import io.rong.imlib.IRongCallback
import io.rong.imlib.RongIMClient
import io.rong.imlib.model.Conversation
import io.rong.imlib.model.Message
import io.rong.message.TextMessage
import org.junit.Assert.assertEquals
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import unnamed.PreferenceStore
import java.net.ServerSocket

/** Taps and gestures on the shop screens: by the text a user sees, a pull on the refresh layout, a banner page. */
abstract class ShopHarness : AppHarness() {
    /** Taps the view showing the text, or its nearest clickable parent. */
    fun tap(root: View, text: String) {
        var v: View = find(root, text) ?: error("no \"$text\" in ${texts(root)}")
        while (!v.hasOnClickListeners() && v.parent is View) v = v.parent as View
        v.performClick()
    }

    fun tap(activity: Activity, text: String) = tap(activity.window.decorView, text)

    /** Drags the refresh layout down, as a user pulls to refresh. */
    fun pull(layout: View) = drag(layout, 10f, 640f)

    /** A finger dragged over the view from one height to another. */
    fun drag(view: View, from: Float, to: Float) {
        val t = SystemClock.uptimeMillis()
        fun at(action: Int, y: Float) = MotionEvent.obtain(t, t, action, 50f, y, 0).also { view.dispatchTouchEvent(it); it.recycle() }
        at(MotionEvent.ACTION_DOWN, from)
        for (i in 1..6) at(MotionEvent.ACTION_MOVE, from + (to - from) * i / 6)
        at(MotionEvent.ACTION_UP, to)
    }

    /** Taps the banner's page of the given index. */
    fun tapBanner(banner: BannerViewPager<*, *>, index: Int) {
        val pager = banner.getChildAt(0) as ViewPager
        banner.stopLoop()
        pager.setCurrentItem(pager.currentItem - pager.currentItem % banner.list.size + index, false)
        waitUntil(300) { false }
        (0 until pager.childCount).map(pager::getChildAt).first { it.left == pager.scrollX }.performClick()
    }

    /** The screen the activity started last, its class and extras checked. */
    fun started(from: Activity, cls: Class<*>, vararg extras: Pair<String, Any?>): Intent {
        val intent = shadowOf(from).nextStartedActivity ?: error("${from.javaClass.simpleName} started nothing")
        assertEquals(cls.name, intent.component?.className)
        extras.forEach { assertEquals(it.first, it.second, intent.extras?.get(it.first)) }
        return intent
    }

    /** Adds n copies of the stand-in's goods or shop [of] to its table, under new ids, each changed by [change]. */
    fun addCopies(table: String, of: String, n: Int, change: (Int, MutableMap<String, Any?>) -> Unit) {
        @Suppress("UNCHECKED_CAST") val rows = serverState(table) as MutableMap<String, Any?>
        for (i in 1..n) {
            @Suppress("UNCHECKED_CAST") val copy = (rows[of] as java.util.HashMap<String, Any?>).clone() as MutableMap<String, Any?>
            copy["id"] = (500 + i).toString()
            change(i, copy)
            rows[copy["id"] as String] = copy
        }
    }

    /** Runs the block while the app's requests can't reach the server. */
    fun unreachable(block: () -> Unit) {
        System.setProperty("http.proxyPort", ServerSocket(0).use { it.localPort }.toString())
        OkHttpUtils.client.connectionPool.evictAll()
        try { block() } finally { System.setProperty("http.proxyPort", server.port().toString()) }
    }

    /** The signed-in user's chat, connected, holding one conversation with [target]. */
    fun chatWith(target: String) {
        RongIM.connect(PreferenceStore(RuntimeEnvironment.getApplication())["TOKEN", ""].toString(), com.dorrilor.homefurnishing.base.BaseAty.RongConnectCallback())
        RongIM.getInstance().sendMessage(Message.obtain(target, Conversation.ConversationType.PRIVATE, TextMessage.obtain("在吗")), null, null,
            object : IRongCallback.ISendMessageCallback {
                override fun onAttached(message: Message) {}
                override fun onSuccess(message: Message) {}
                override fun onError(message: Message, errorCode: RongIMClient.ErrorCode) {}
            })
    }
}
