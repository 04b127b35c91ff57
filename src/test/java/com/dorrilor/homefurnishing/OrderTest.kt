/*
 * Drives the order screens end to end against StandInServer. order() signs one user in on first
 * use, gives that user a single default address and places an order for one goods, then moves it
 * on to paid or completed through the server's hooks. orders() reads back what the server holds,
 * so each screen action is checked on both sides. The tests open OrderAty on a chosen tab, or a
 * detail screen by orderId, press row and screen buttons, and wait for the UI and the server to
 * agree. Because JUnit makes a new instance per test, each test gets its own account.
 */
package com.dorrilor.homefurnishing

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ListView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import com.dorrilor.homefurnishing.activity.CompletedDetailsAty
import com.dorrilor.homefurnishing.activity.OrderAty
import com.dorrilor.homefurnishing.activity.PaidDetailsAty
import com.dorrilor.homefurnishing.activity.PendingPaymentDetailsAty
import com.dorrilor.homefurnishing.activity.RequestRefundAty
import com.dorrilor.homefurnishing.bean.RefundGoodsBean
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import standin.StandInServer
import unnamed.CompletedOrderFragment
import unnamed.LoadingDialog
import unnamed.MessageDialog
import unnamed.OrderListFragment
import unnamed.PaidOrderFragment
import unnamed.UnpaidOrderFragment
import java.io.File

/** My orders: the four tabs and their row actions, paying from the list, the three detail screens and refund. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class OrderTest : ShopHarness() {
    /**
     * Set by the first order() call of a test. orders() and the refund check read it, so each of
     * them needs order() to have run first.
     */
    private lateinit var user: String

    /** An order for one goods, as ConfirmOrderAty submits it; "4" paid and "3" completed through the test hooks. */
    private fun order(goods: String, state: String = "2"): String {
        // Only the first order of a test signs in and adds the address, so every later order
        // reuses one account and its one address.
        if (!::user.isInitialized) {
            user = signIn()
            call("POST", "sysUser/shdz/$user", "name" to "张三", "phone" to "13900000000", "address" to "四川省+成都市+武侯区+天府大道1号", "isIndex" to "1")
        }
        // Index 0 is taken as the address. That holds because this user only ever gets the one
        // address added above.
        val address = call("GET", "sysUser/shdz/$user").getJSONArray("data").getJSONObject(0).getString("id")
        // goodsList names the goods id and a quantity of one, percent-encoded. The new order's id
        // is the first element of data, and the order starts in state "2", unpaid.
        val id = call("GET", "sysPay/getPay?addressId=$address&goodsList=%7C$goods%251&payType=1&userid=$user")
            .getJSONArray("data").getString(0)
        // Any state other than "2" is paid first, and "3" is also completed. So order("5", "3")
        // passes through both hooks, while "4" stops after payment.
        if (state != "2") StandInServer.markPaid(id)
        if (state == "3") StandInServer.markCompleted(id)
        return id
    }

    /**
     * As the counts in the tests show, type 0 lists every order and type 2 only the unpaid ones.
     */
    private fun orders(type: Int) = call("GET", "sysPay/getAll/$user/$type").getJSONArray("data")

    /**
     * Each detail screen loads its order from the orderId extra alone.
     */
    private fun <T : Activity> open(cls: Class<T>, orderId: String): T =
        launch(cls, Intent(RuntimeEnvironment.getApplication(), cls).putExtra("orderId", orderId))

    @Test
    fun tabsAndRowActions() {
        // Goods 1 unpaid, 3 paid and 5 completed give one order per state, so each tab below
        // should hold exactly one shop.
        val pending = order("1")
        order("3", "4")
        val done = order("5", "3")
        val controller = start(OrderAty::class.java, Intent().putExtra("currentItem", 0)
            .setClassName("com.dorrilor.homefurnishing", OrderAty::class.java.name))
        val aty = controller.get()
        val all = OrderListFragment.getInstance().requireView()
        // The fragments are shared instances, so their views are reached through getInstance()
        // rather than through the pager.
        assertTrue(waitUntil { texts(all).containsAll(listOf("木语家居", "简居工厂店", "眠居床品馆")) })
        assertTrue(texts(all).containsAll(listOf("待付款", "已付款", "已完成", "立即付款", "删除订单")))
        // each tab lists its own state
        val pager = aty.findViewById<ViewPager>(R.id.viewPager)
        // Tabs 1 to 3 map onto the unpaid, paid and completed fragments at index tab - 1. Counting
        // texts that end in a shop suffix checks that no other order leaks onto the tab.
        for ((tab, shop) in listOf(1 to "木语家居", 2 to "简居工厂店", 3 to "眠居床品馆")) {
            pager.currentItem = tab
            val view = listOf(UnpaidOrderFragment.getInstance(), PaidOrderFragment.getInstance(), CompletedOrderFragment.getInstance())[tab - 1].requireView()
            assertTrue(waitUntil { texts(view).contains(shop) })
            assertEquals(1, texts(view).count { it.endsWith("家居") || it.endsWith("店") || it.endsWith("馆") })
        }
        pager.currentItem = 0
        val list = all.findViewById<RecyclerView>(R.id.rv_order)

        // pay: WeChat is asked for the order, which stays unpaid until paid; the list then refreshes onto the paid tab
        row(list, "木语家居").findViewById<View>(R.id.tv1).performClick()
        // tv_pay in the payment dialog starts the WeChat request, and the dialog closing is the
        // only sign of it here.
        latestDialog()!!.findViewById<View>(R.id.tv_pay).performClick()
        assertTrue(waitUntil { latestDialog()?.isShowing != true })
        // The order must still be unpaid after the request, since payment only counts once the
        // server marks it paid.
        assertEquals(pending, orders(2).getJSONObject(0).getString("orderId"))
        StandInServer.markPaid(pending)
        order("2") // placed meanwhile, so it shows once the list reloads
        // weChatAnswers(0), then pause and resume, hand the payment result back to OrderAty. It
        // reloads and moves the pager to index 2, the paid tab. The order placed just before
        // proves the reload happened.
        weChatAnswers(0)
        controller.pause().resume()
        assertTrue(waitUntil { pager.currentItem == 2 && texts(all).contains("新中式胡桃木餐桌") })
        pager.currentItem = 0

        // tv2 on an unpaid row cancels it: the row leaves the list and the server has no unpaid
        // order left.
        row(list, "新中式胡桃木餐桌").findViewById<View>(R.id.tv2).performClick()
        assertTrue(waitUntil { !texts(all).contains("新中式胡桃木餐桌") })
        assertEquals(0, orders(2).length())
        // tv1 on a completed row deletes it. Four orders were made and two removed, so the server
        // keeps two, and getOne for the deleted one no longer answers 200.
        row(list, "眠居床品馆").findViewById<View>(R.id.tv1).performClick()
        assertTrue(waitUntil { !texts(all).contains("眠居床品馆") })
        assertEquals(2, orders(0).length())
        assertTrue(call("GET", "sysPay/getOne/$done").getInt("status") != 200)

        // rl_news only has to start some screen.
        click(aty, R.id.rl_news)
        assertTrue(waitUntil { shadowOf(aty).nextStartedActivity != null })
    }

    @Test
    fun leavingBeforeTheAnswersLand() {
        // Goods 1 and 2 unpaid and goods 5 completed give one target for each of the three rounds
        // below.
        order("1")
        order("2")
        order("5", "3")
        // a cancel or a delete reloads the list 1.5 s later, and a pull reloads it at once; the user leaves before either lands
        val fragments = listOf(OrderListFragment.getInstance(), UnpaidOrderFragment.getInstance(), CompletedOrderFragment.getInstance())
        // Each round opens OrderAty on its tab and presses the row's cancel or delete button. It
        // then pulls to refresh and tears the screen down while both reloads are still pending.
        // Tab 3 uses fragments[2], the completed list, through minOf(tab, 2).
        for ((tab, goods, button) in listOf(Triple(0, "北欧实木三人沙发", R.id.tv2), Triple(1, "新中式胡桃木餐桌", R.id.tv2), Triple(3, "乳胶独立弹簧床垫", R.id.tv1))) {
            val controller = start(OrderAty::class.java, Intent().putExtra("currentItem", tab)
                .setClassName("com.dorrilor.homefurnishing", OrderAty::class.java.name))
            val view = fragments[minOf(tab, 2)].requireView()
            assertTrue(waitUntil { texts(view).contains(goods) })
            row(view.findViewById(R.id.rv_order), goods).findViewById<View>(button).performClick()
            // A MessageDialog appearing shows the server answered the action before the screen
            // goes away.
            assertTrue(waitUntil { latestDialog() is MessageDialog })
            pull(view.findViewById(R.id.refreshLayout))
            controller.pause().stop().destroy()
            // The condition never holds, so the wait runs its whole 2000, past the 1.5 s delayed
            // reload, which then lands on a destroyed screen.
            waitUntil(2000) { false }
        }
        // All three actions still reached the server, so no order is left.
        assertEquals(0, orders(0).length())
    }

    @Test
    fun pendingDetailPayCallChatCancel() {
        val id = order("1")
        val aty = open(PendingPaymentDetailsAty::class.java, id)
        // The address the server stored with plus separators is shown joined without them.
        assertTrue(waitUntil { texts(aty).containsAll(listOf("待付款", "木语家居", "张三", "四川省成都市武侯区天府大道1号", "北欧实木三人沙发", "全款")) })
        click(aty, R.id.tv1)
        latestDialog()!!.findViewById<View>(R.id.tv_pay).performClick()
        assertTrue(waitUntil { latestDialog()?.isShowing != true })
        // The order is still type "2" after the pay button: the detail screen leaves it unpaid
        // until payment is confirmed.
        assertEquals("2", call("GET", "sysPay/getOne/$id").getJSONObject("data").getJSONObject("top").getString("type"))

        // Dialing needs CALL_PHONE granted. The confirm dialog's second button then starts a call
        // whose tel: data has the dash stripped from the shop number.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CALL_PHONE)
        click(aty, R.id.ll_phone)
        latestDialog()!!.findViewById<View>(R.id.tv_dialog_bt2).performClick()
        assertEquals("tel:0757-28881234".replace("-", ""), shadowOf(aty).nextStartedActivity.data.toString())
        click(aty, R.id.ll_advisory)
        assertTrue(waitUntil { shadowOf(aty).nextStartedActivity != null })

        // tv2 cancels the order. The screen finishes with result code 200 for its caller, and the
        // server holds no order.
        click(aty, R.id.tv2)
        assertTrue(waitUntil { aty.isFinishing })
        assertEquals(200, shadowOf(aty).resultCode)
        assertEquals(0, orders(0).length())
    }

    @Test
    fun paidAndCompletedDetails() {
        val paid = order("3", "4")
        val done = order("5", "3")
        val p = open(PaidDetailsAty::class.java, paid)
        assertTrue(waitUntil { texts(p).containsAll(listOf("已付款", "简居工厂店", "现代简约布艺沙发", "四川省成都市武侯区天府大道1号")) })
        // ll_payTime is visible once the paid order has loaded. Goods 3 belongs to shop "2", which
        // ll_store passes on as the shopId extra.
        assertTrue(p.findViewById<View>(R.id.ll_payTime).isShown)
        click(p, R.id.ll_store)
        assertEquals("2", shadowOf(p).nextStartedActivity.getStringExtra("shopId"))

        val c = open(CompletedDetailsAty::class.java, done)
        assertTrue(waitUntil { texts(c).containsAll(listOf("已完成", "眠居床品馆", "乳胶独立弹簧床垫", "四川省成都市武侯区天府大道1号")) })
        click(c, R.id.ll_advisory)
        assertTrue(waitUntil { shadowOf(c).nextStartedActivity != null })
        // tv1 on the completed screen deletes the order and finishes with 200, so only the paid
        // order remains.
        click(c, R.id.tv1)
        assertTrue(waitUntil { c.isFinishing })
        assertEquals(200, shadowOf(c).resultCode)
        assertEquals(1, orders(0).length())
    }

    @Test
    fun refundWithStatusReasonNoteAndPhoto() {
        val id = order("3", "4")
        // RequestRefundAty is given the order id, the goods to refund and the total as extras.
        val goods = arrayListOf(RefundGoodsBean().apply { name = "现代简约布艺沙发"; num = "1"; price = "1899.00"; img = "" })
        val aty = launch(RequestRefundAty::class.java, Intent(RuntimeEnvironment.getApplication(), RequestRefundAty::class.java)
            .putExtra("orderId", id).putParcelableArrayListExtra("goodsList", goods).putExtra("price", "1899.00"))
        assertTrue(texts(aty).contains("现代简约布艺沙发"))
        // Submit checks the goods status first and then the reason, each with its own toast,
        // before anything is sent.
        click(aty, R.id.tv_submit)
        assertEquals("请选择货物状态", ShadowToast.getTextOfLatestToast())
        click(aty, R.id.ll_status)
        // Confirming the status dialog without changing it is enough to fill the status.
        latestDialog()!!.findViewById<View>(R.id.sure).performClick()
        click(aty, R.id.tv_submit)
        assertEquals("请选择退货原因", ShadowToast.getTextOfLatestToast())
        click(aty, R.id.ll_reason)
        val reasons = latestDialog()!!.findViewById<ListView>(R.id.listView)
        // The reason list fills its two rows after opening. The row is picked by its text, not its
        // position, and its all view takes the click.
        assertTrue(waitUntil { reasons.childCount == 2 })
        (0 until 2).map { reasons.getChildAt(it) }.first { texts(it).contains("未按约定时间发货") }.findViewById<View>(R.id.all).performClick()
        latestDialog()!!.findViewById<View>(R.id.sure).performClick()
        assertEquals("未按约定时间发货", aty.findViewById<TextView>(R.id.tv_reason).text)
        aty.findViewById<EditText>(R.id.et_explanation).setText("一直没有发货")

        // offline, the submit and the photo's upload stop with the screen free again
        val loading = { ShadowDialog.getShownDialogs().any { it is LoadingDialog && it.isShowing } }
        // With no photo and no network, the submit fails without leaving LoadingDialog up.
        offline {
            click(aty, R.id.tv_submit)
            assertTrue(!loading())
        }

        val grid = aty.findViewById<ViewGroup>(R.id.gridLayout)
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        // pick() writes a size by size PNG into the cache and taps the grid's last cell, which
        // opens a picker. It answers that request with the file's URI. Sizes 16 and 8 make the two
        // files' bytes differ.
        fun pick(size: Int): File {
            val photo = File(aty.cacheDir, "photo$size.png")
            val bitmap = android.graphics.Bitmap.createBitmap(size, size, android.graphics.Bitmap.Config.ARGB_8888)
            photo.outputStream().use { bitmap.compress(android.graphics.Bitmap.CompressFormat.PNG, 100, it) }
            grid.getChildAt(grid.childCount - 1).performClick()
            shadowOf(aty).receiveResult(shadowOf(aty).nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(photo)))
            return photo
        }
        val first = pick(16)
        // (1/3) counts one photo against three places.
        assertEquals("(1/3)", aty.findViewById<TextView>(R.id.tv_num).text)
        waitUntil(500) { false }
        offline {
            click(aty, R.id.tv_submit)
            // With a photo the upload runs first. Offline, the loading dialog still closes within
            // 3000.
            assertTrue(waitUntil(3000) { !loading() })
        }

        // the server refuses the photo, and says so
        failing("sysUser/upImg")
        click(aty, R.id.tv_submit)
        assertTrue(waitUntil { !loading() && latestDialog() is MessageDialog })
        assertTrue(texts(latestDialog()!!.window!!.decorView).contains("服务器错误"))
        failing(null)

        // two photos, submitted at once: both go up, in their order
        val second = pick(8)
        assertEquals("(2/3)", aty.findViewById<TextView>(R.id.tv_num).text)
        click(aty, R.id.tv_submit)
        assertTrue(waitUntil { shadowOf(aty).nextStartedActivity?.component?.className == OrderAty::class.java.name })
        // A second refund for the same order is refused, which shows the first one was recorded.
        assertEquals("已提交过退款申请", call("GET", "sysPay/refund/$id?why=2&user=$user").getString("message"))
        // The server keeps uploads in arrival order, so comparing the byte lists proves first went
        // up before second.
        @Suppress("UNCHECKED_CAST")
        assertEquals(listOf(first, second).map { it.readBytes().toList() }, (serverState("uploads") as List<ByteArray>).map { it.toList() })
    }
}
