/*
 * Exercises the goods list (search word, sort order, list or grid layout, the filter drawer, the
 * shop tab) and the goods page (floors and tabs, footprint, favourite, cart, buy, call, share,
 * consult, group buy, the login gate and the quantity check). The list and details helpers build
 * the launch intents, and names picks the sofa names out of the list texts so that order can be
 * compared. Server state is checked through direct calls keyed by the signed-in user id, which
 * signIn returns. Steps inside a test run in order, because each test reuses the screen left by
 * the step before it.
 */
package com.dorrilor.homefurnishing

import android.Manifest
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.CheckBox
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.dorrilor.homefurnishing.activity.*
import com.dorrilor.homefurnishing.bean.GroupGoodsBean
import com.dorrilor.homefurnishing.view.ObservableScrollView
import com.google.android.material.tabs.TabLayout
import io.rong.imkit.ConversationListActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast
import unnamed.LoginDialog

/** The goods list with its search, sort and filter, and the goods page. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class GoodsTest : ShopHarness() {
    /**
     * Every list is opened with a word, "%" for the three code extras and other set to 0.
     */
    private fun list(word: String) = launch(CommoditiesListAty::class.java, Intent().putExtra("word", word)
        .putExtra("CZ", "%").putExtra("FG", "%").putExtra("otherCode", "%").putExtra("other", 0))

    /**
     * Each goods page gets an empty head and store. Extra pairs, such as the group flag and model,
     * are added after those.
     */
    private fun details(id: String, vararg extras: Pair<String, java.io.Serializable>) = launch(CommodityDetailsAty::class.java,
        Intent().putExtra("commodityId", id).putExtra("commodityHead", "").putExtra("store", "")
            .apply { extras.forEach { putExtra(it.first, it.second) } })

    /**
     * Keeps texts that contain 沙发 and are longer than four characters, so the search word and tab
     * labels drop out and only goods names remain in screen order.
     */
    private fun names(a: CommoditiesListAty) = texts(a).filter { it.contains("沙发") && it.length > 4 }

    @Test
    fun goodsAndShopSearchWithSortFilterAndLayout() {
        val list = list("沙发")
        // The default order puts the solid-wood sofa first, and 最新 reverses it.
        assertTrue(waitUntil { names(list) == listOf("北欧实木三人沙发", "现代简约布艺沙发") })
        click(list, R.id.ll_comprehensive)
        tap(list, "最新")
        assertTrue(waitUntil { names(list) == listOf("现代简约布艺沙发", "北欧实木三人沙发") })
        click(list, R.id.ll_comprehensive)
        // The first item of the order menu brings back the default order, and sorting by sales
        // reverses it again.
        click(list, R.id.ll_item1)
        assertTrue(waitUntil { names(list) == listOf("北欧实木三人沙发", "现代简约布艺沙发") })
        click(list, R.id.tv_sales)
        assertTrue(waitUntil { names(list) == listOf("现代简约布艺沙发", "北欧实木三人沙发") })
        click(list, R.id.ll_displayType)
        // Switching the layout leaves the grid manager, and both goods must still be listed.
        assertTrue(waitUntil { list.findViewById<RecyclerView>(R.id.rv_commodity).layoutManager !is GridLayoutManager && names(list).size == 2 })

        click(list, R.id.ll_filter)
        // the drawer slides open as the screen draws
        val frame = Canvas(Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888))
        // Each poll draws the window once so that the drawer's slide can advance until its filter
        // labels appear.
        assertTrue(waitUntil { list.window.decorView.draw(frame); texts(list).containsAll(listOf("北欧", "实木")) })
        tap(list, "北欧")
        tap(list, "实木")
        click(list, R.id.tv_sure)
        // With both filters picked, only one of the two sofas matches.
        assertTrue(waitUntil { names(list) == listOf("北欧实木三人沙发") })
        tap(list, "北欧实木三人沙发")
        started(list, CommodityDetailsAty::class.java, "commodityId" to "1")

        click(list, R.id.tv_shop)
        // the shop tab's own load (for 沙发, none) lands first: an empty first page now clears the list
        waitUntil(1000) { false }
        list.findViewById<EditText>(R.id.et_content).run { setText("木语"); onEditorAction(EditorInfo.IME_ACTION_SEARCH) }
        assertTrue(waitUntil { texts(list).contains("木语家居") })
        // The shop row's enter button opens that shop by id.
        tap(list, "进店")
        started(list, StoreAty::class.java, "shopId" to "1")
    }

    private fun search(list: CommoditiesListAty, word: String) =
        list.findViewById<EditText>(R.id.et_content).run { setText(word); onEditorAction(EditorInfo.IME_ACTION_SEARCH) }

    @Test
    fun aSearchWithNoGoodsSaysSoAndShowsNone() {
        list("衣架")
        // The no-result message comes as a dialog with a toast text, not as a platform toast.
        assertTrue(waitUntil { latestDialog()?.findViewById<TextView>(R.id.tv_toast)?.text == "暂无该筛选条件的商品" })

        // after a search with results, one without leaves no goods or shops of the last one on show
        val list = list("沙发")
        assertTrue(waitUntil { names(list).size == 2 })
        // This word matches no goods, so the list from the previous search must be cleared.
        search(list, "床垫衣架")
        assertTrue(waitUntil { names(list).isEmpty() })
        click(list, R.id.tv_shop)
        search(list, "木语")
        assertTrue(waitUntil { texts(list).contains("木语家居") })
        search(list, "衣架")
        // Likewise, on the shop tab a search with no match must drop the shop from the previous
        // search.
        assertTrue(waitUntil { !texts(list).contains("木语家居") })
    }

    @Test
    fun messagesOpenTheChatListWhenAPartnersNameCantBeHad() {
        signIn()
        val list = list("沙发")
        chatWith("gone")
        click(list, R.id.rl_news)
        // Opening the chat list happens after an async step, so the test waits for a started
        // activity before checking it.
        assertTrue(waitUntil { shadowOf(list).peekNextStartedActivity() != null })
        started(list, ConversationListActivity::class.java)
    }

    @Test
    fun goodsPageWithTabsFootprintFavouriteCartAndBuy() {
        val uid = signIn()
        val page = details("1")
        assertTrue(waitUntil { texts(page).containsAll(listOf("北欧实木三人沙发", "3299.00", "实木框架", "可拆洗", "木语家居", "北欧落地灯", "现代简约布艺沙发")) })
        // Opening the goods page signed in records a footprint that the server's history for this
        // user returns.
        assertTrue(call("GET", "sysUserAdminFootLl/lljl/$uid").toString().contains("北欧实木三人沙发"))

        val scroll = page.findViewById<ObservableScrollView>(R.id.scrollView)
        val tabs = page.findViewById<TabLayout>(R.id.tabLayout)
        drag(scroll, 900f, 100f)
        val floors = page.findViewById<ViewGroup>(R.id.containerLl)
        // Scrolling ten pixels past the top of the second floor selects the second tab, and
        // scrolling back to 0 selects the first.
        scroll.scrollTo(0, floors.getChildAt(1).top + 10)
        assertEquals(1, tabs.selectedTabPosition)
        scroll.scrollTo(0, 0)
        assertEquals(0, tabs.selectedTabPosition)

        click(page, R.id.bt_collection)
        // The favourite button toggles: the first click adds one favourite on the server and the
        // second click removes it.
        assertTrue(waitUntil { call("GET", "sysUserCol/getAll/$uid").getJSONArray("data").length() == 1 })
        click(page, R.id.bt_collection)
        assertTrue(waitUntil { call("GET", "sysUserCol/getAll/$uid").getJSONArray("data").length() == 0 })

        click(page, R.id.tv_addCart)
        // Adding to the cart goes through the spec dialog, and only its confirm button sends the
        // request.
        latestDialog()!!.findViewById<TextView>(R.id.sure_dialog).performClick()
        assertTrue(waitUntil { latestDialog()?.findViewById<TextView>(R.id.tv_toast)?.text == "加入购物车成功" })
        assertTrue(call("GET", "sysBuyTrolley/getAll/$uid").toString().contains("北欧实木三人沙发"))

        click(page, R.id.tv_buy)
        // One press of add before confirming, then buying goes to order confirmation with goods 1,
        // from home and no cart id.
        latestDialog()!!.run { findViewById<TextView>(R.id.add_dialog).performClick(); findViewById<TextView>(R.id.sure_dialog).performClick() }
        started(page, ConfirmOrderAty::class.java, "goods" to "|1%2", "from" to "home", "cartId" to "no")
    }

    @Test
    fun goodsPageCallShareNearbyConsultAndGroupBuy() {
        signIn()
        // without the details, calling and consulting do nothing
        unreachable {
            val failed = details("1")
            waitUntil(500) { false }
            click(failed, R.id.ll_phone)
            click(failed, R.id.ll_advisory)
            assertEquals(null, shadowOf(failed).nextStartedActivity)
        }
        val page = details("1")
        assertTrue(waitUntil { texts(page).contains("木语家居") })
        // The call permission is granted so that the call button shows its dialog instead of
        // asking for the permission.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CALL_PHONE)
        click(page, R.id.ll_phone)
        assertTrue(waitUntil { latestDialog()?.isShowing == true && texts(latestDialog()!!.window!!.decorView).contains("呼叫") })
        tap(latestDialog()!!.window!!.decorView, "呼叫")
        assertEquals("tel:075728881234", shadowOf(page).nextStartedActivity.data.toString())

        click(page, R.id.ll_share)
        tap(latestDialog()!!.window!!.decorView, "微信好友")
        // The share dialog reports that WeChat is missing, because the test device has no such app
        // installed.
        assertEquals("手机尚未安装微信", latestDialog()!!.findViewById<TextView>(R.id.tv_toast).text)

        click(page, R.id.tv_nearby)
        started(page, ExperienceStoreAty::class.java, "commodityId" to "1")

        click(page, R.id.ll_advisory)
        assertTrue(waitUntil { shadowOf(page).peekNextStartedActivity() != null })
        // Consulting opens a conversation whose uri names the target kf1, and the shop's record on
        // the server is read after the click.
        assertTrue(shadowOf(page).nextStartedActivity.data.toString().contains("targetId=kf1"))
        assertEquals(1, call("GET", "shop/getOne/1").getJSONObject("data").getInt("zx"))

        val model = GroupGoodsBean.HomeCommoditiesModel().apply { id = "8"; name = "拼团款岩板茶几"; price = "899" }
        // A group goods page gets its model handed in, and starting a group passes that same model
        // on.
        val group = details("8", "isGroupType" to true, "model" to model)
        assertTrue(waitUntil { texts(group).contains("拼团款岩板茶几") })
        click(group, R.id.start_group)
        assertEquals("8", (started(group, GroupDetailAty::class.java).getSerializableExtra("model") as GroupGoodsBean.HomeCommoditiesModel).id)

        // a group goods found by search, with no "model" handed in, opens the room screen for itself
        val found = list("拼团")
        assertTrue(waitUntil { texts(found).contains("拼团款实木床头柜") })
        tap(found, "拼团款实木床头柜")
        val searched = follow(found)
        assertTrue(waitUntil { texts(searched).contains("拼团款实木床头柜") })
        click(searched, R.id.start_group)
        // The room screen opened from a searched goods shows that goods' name and price without
        // any model being passed in.
        assertTrue(texts(follow(searched)).containsAll(listOf("拼团款实木床头柜", "¥699.00")))
    }

    @Test
    fun goodsPageChecksLoginAndQuantity() {
        val page = details("1")
        assertTrue(waitUntil { texts(page).contains("木语家居") })
        // When nobody is signed in, each of these four buttons shows the login dialog instead of
        // acting.
        for (id in listOf(R.id.tv_addCart, R.id.tv_buy, R.id.ll_advisory, R.id.rl_store)) {
            click(page, id)
            assertTrue(latestDialog() is LoginDialog)
        }
        // logging in from the page's prompt shows the page logged in
        register("13800000001", "123456")
        // The dialog's second button opens the login screen from the goods page.
        latestDialog()!!.findViewById<TextView>(R.id.tv_dialog_bt2).performClick()
        val login = follow(page) as LoginAty
        type(login, R.id.et_phone, "13800000001")
        type(login, R.id.et_psd, "123456")
        login.findViewById<CheckBox>(R.id.cb_selected).isChecked = true
        click(login, R.id.tv_login)
        assertTrue(waitUntil { login.isFinishing })
        // Robolectric does not deliver activity results by itself, so the login result is passed
        // back to the page here.
        shadowOf(page).receiveResult(login.intent, shadowOf(login).resultCode, shadowOf(login).resultIntent)
        assertTrue(page.findViewById<View>(R.id.bt_collection).isShown)
        val uid = page.presenter["USER_ID", ""].toString()
        click(page, R.id.tv_addCart)
        // Reducing the quantity before confirming makes the add refuse with a platform toast, and
        // the cart on the server stays empty.
        latestDialog()!!.run { findViewById<TextView>(R.id.reduce_dialog).performClick(); findViewById<TextView>(R.id.sure_dialog).performClick() }
        assertEquals("无法购买", ShadowToast.getTextOfLatestToast())
        waitUntil(500) { false }
        assertEquals(0, call("GET", "sysBuyTrolley/getAll/$uid").getJSONArray("data").length())
        assertFalse(shadowOf(page).nextStartedActivity != null)
    }
}
