package com.dorrilor.homefurnishing

import android.app.Activity
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.dorrilor.homefurnishing.activity.ConfirmOrderAty
import com.dorrilor.homefurnishing.activity.PaymentSuccessfulAty
import com.dorrilor.homefurnishing.activity.ReceivingAddressAty
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast
import standin.StandInServer
import unnamed.PreferenceStore
import unnamed.ShoppingCartFragment

/** The cart tab, and the order confirmed and paid for with WeChat (unpaid until a test marks it paid). */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class CartTest : ShopHarness() {

    /**
     * Puts num of the goods into the user's server-side cart without the UI, so screens opened
     * afterwards load it; the id field is sent as 0 on every add here.
     */
    private fun addToCart(user: String, goods: String, num: Int) =
        call("POST", "sysBuyTrolley/add", "goods" to goods, "id" to "0", "num" to "$num", "user" to user)

    /**
     * The user's cart rows as the server lists them; tests read their count, their ids and goodsid
     * to check what a UI action changed on the server.
     */
    private fun cart(user: String) = call("GET", "sysBuyTrolley/getAll/$user").getJSONArray("data")

    /** The cart row (or any list row) that shows the given text. */
    private fun openCart(): MainActivity {
        // Launches MainActivity and taps ll_four, the tab the tests below rely on to reach the
        // rv_cart list and the tv_money total.
        val main = launch(MainActivity::class.java)
        click(main, R.id.ll_four)
        return main
    }

    @Test
    fun selectDeleteAndSettle() {
        val user = signIn()
        addToCart(user, "1", 2)
        addToCart(user, "7", 1)
        addToCart(user, "3", 1)
        val main = openCart()
        assertTrue(waitUntil { texts(main).contains("北欧落地灯") })
        val money = main.findViewById<TextView>(R.id.tv_money)
        // Two of goods 1, one of goods 7 and one of goods 3, all ticked; the later steps show them
        // at 3299, 399 and 1899, so 2 × 3299 + 399 + 1899 = 8896.
        assertEquals("8896.0", money.text)
        val list = main.findViewById<RecyclerView>(R.id.rv_cart)
        // Deleting the fabric sofa row removes it on the server too, which the count of 2
        // confirms, and the total drops by its price: 8896 − 1899 = 6997.
        row(list, "现代简约布艺沙发").findViewById<View>(R.id.delete).performClick()
        assertTrue(waitUntil { !texts(main).contains("现代简约布艺沙发") })
        assertEquals(2, cart(user).length())
        assertEquals("6997.0", money.text)
        // Unticking the lamp leaves only goods 1 selected: 6997 − 399 = 6598, two at 3299.
        row(list, "北欧落地灯").findViewById<View>(R.id.selected).performClick()
        assertEquals("6598.0", money.text)

        click(main, R.id.tv_settlement)
        val confirm = follow(main) as ConfirmOrderAty
        // The goods extra lists each selected line as |id%quantity, here goods 1 twice; cartId
        // must equal the id of the first row the server still holds.
        assertEquals("|1%2", confirm.intent.getStringExtra("goods"))
        assertEquals("cart", confirm.intent.getStringExtra("from"))
        assertEquals(cart(user).getJSONObject(0).getString("id"), confirm.intent.getStringExtra("cartId"))
        assertTrue(waitUntil { texts(confirm).contains("北欧实木三人沙发") })
        // The confirmation screen shows the same 6598 with two decimals.
        assertEquals("6598.00", confirm.findViewById<TextView>(R.id.tv_total).text)
    }

    @Test
    fun cartMistakes() {
        val user = signIn()
        addToCart(user, "7", 1)
        val main = openCart()
        assertTrue(waitUntil { texts(main).contains("北欧落地灯") })
        // iv_selected toggles every row at once; with nothing ticked the total is 0.0 and settling
        // stops at a toast.
        click(main, R.id.iv_selected)
        assertEquals("0.0", main.findViewById<TextView>(R.id.tv_money).text)
        click(main, R.id.tv_settlement)
        assertEquals("请选择要购买的商品", ShadowToast.getTextOfLatestToast())

        click(main, R.id.iv_selected)
        val row = row(main.findViewById(R.id.rv_cart), "北欧落地灯")
        // After ticking all again, reducing the single lamp from 1 to 0 keeps the row selected
        // with quantity 0, which settlement refuses before starting any screen.
        row.findViewById<View>(R.id.reduce).performClick()
        assertEquals("0", row.findViewById<TextView>(R.id.number).text)
        click(main, R.id.tv_settlement)
        assertEquals("所购买的商品数量不能为0", ShadowToast.getTextOfLatestToast())
        assertEquals(null, shadowOf(main).nextStartedActivity)

        // the cart's answer lands after the tab has gone
        val cart = main.supportFragmentManager.fragments.single { it is ShoppingCartFragment }
        // The pull starts a cart request, commitNow removes the fragment synchronously, and the
        // never-true wait lets the full 1000 ms pass so the late answer reaches a fragment with no
        // view; the test only needs nothing to throw.
        pull(cart.requireView().findViewById(R.id.refreshLayout))
        main.supportFragmentManager.beginTransaction().remove(cart).commitNow()
        waitUntil(1000) { false }
    }

    /**
     * default goes both into isIndex and into the street number, so the default address reads
     * 天府大道1 号 on screen once the + separators are dropped.
     */
    private fun address(user: String, name: String, default: Int) = call("POST", "sysUser/shdz/$user",
        "name" to name, "phone" to "13900000000", "address" to "四川省+成都市+武侯区+天府大道$default 号", "isIndex" to "$default")

    /** ConfirmOrderAty as the cart opens it for its first two rows (goods 1 and 3). */
    private fun confirmFromCart(user: String): ActivityController<ConfirmOrderAty> {
        // The first two server rows are taken to be goods 1 and 3, matching the goods extra; their
        // ids are joined with @ into a single cartId.
        val ids = (0 until 2).joinToString("@") { cart(user).getJSONObject(it).getString("id") }
        val intent = Intent().putExtra("goods", "|1%1|3%1").putExtra("from", "cart").putExtra("cartId", ids)
            .putExtra("roomCode", "")
        // Returns the controller rather than the activity, so a test can later drive pause and
        // resume on it.
        return start(ConfirmOrderAty::class.java, intent.setClassName("com.dorrilor.homefurnishing", ConfirmOrderAty::class.java.name))
    }

    /** The child screen finishes; its result goes back to the parent as the system would deliver it. */
    private fun backTo(parent: Activity, child: Activity, request: Int) {
        // Asserting isFinishing first makes sure the child has closed with its result before that
        // result is handed to the parent under the given request code.
        assertTrue(child.isFinishing)
        shadowOf(parent).callOnActivityResult(request, shadowOf(child).resultCode, shadowOf(child).resultIntent)
    }

    @Test
    fun addressDepositOrderAndWeChatPay() {
        val user = signIn()
        address(user, "张三", 1)
        address(user, "李四", 0)
        addToCart(user, "1", 1)
        addToCart(user, "3", 1)
        addToCart(user, "7", 1)
        val confirmed = confirmFromCart(user)
        val confirm = confirmed.get()
        assertTrue(waitUntil { texts(confirm).contains("张三") && texts(confirm).contains("现代简约布艺沙发") })
        assertTrue(texts(confirm).contains("四川省成都市武侯区天府大道1 号"))
        // Goods 1 and 3, one each: 3299 + 1899 = 5198.00; goods 7 is not in the order and stays in
        // the cart.
        assertEquals("5198.00", confirm.findViewById<TextView>(R.id.tv_total).text)

        click(confirm, R.id.rl_address)
        val list = follow(confirm) as ReceivingAddressAty
        assertTrue(waitUntil { texts(list).contains("李四") })
        val rows = list.findViewById<ViewGroup>(R.id.listView)
        (0 until rows.childCount).map { rows.getChildAt(it) }.first { texts(it).contains("李四") }
            .findViewById<View>(R.id.ll).performClick()
        // The address list answers the tap by finishing with a result, passed back under request
        // 200 so the confirmation screen switches to that address.
        backTo(confirm, list, 200)
        assertTrue(texts(confirm).contains("李四"))

        click(confirm, R.id.ll_deposit)
        // The deposit option shows 30 percent of the total: 5198 × 0.3 = 1559.40.
        assertEquals("1559.40", confirm.findViewById<TextView>(R.id.tv_total).text)
        click(confirm, R.id.tv_settlement)
        // Settling shows a payment dialog; only after tv_pay is tapped do the bought rows leave
        // the server cart.
        assertTrue(waitUntil { latestDialog()?.findViewById<View>(R.id.tv_pay)?.isShown == true })
        latestDialog()!!.findViewById<View>(R.id.tv_pay).performClick()
        // the rows paid for leave the cart, the one not bought stays
        assertTrue(waitUntil { cart(user).length() == 1 })
        assertEquals("7", cart(user).getJSONObject(0).getString("goodsid"))

        // two shops, two orders, deposit, to 李四; WeChat answered nothing, so both stay unpaid
        val orders = call("GET", "sysPay/getAll/$user/2").getJSONArray("data")
        assertEquals(2, orders.length())
        assertEquals("2", orders.getJSONObject(0).getString("payType"))
        assertEquals(0, call("GET", "sysPay/getAll/$user/4").getJSONArray("data").length())
        val detail = call("GET", "sysPay/getOne/" + orders.getJSONObject(0).getString("orderId")).getJSONObject("data")
        assertEquals("李四", detail.getJSONObject("address").getString("peopleName"))

        // WeChat reports a cancelled payment: back to the home screen, as a failed payment goes
        weChatAnswers(-2)
        // Pause and resume make the confirmation screen check the WeChat answer again; -2 starts
        // MainActivity and stores the order's origin, cart, under CancelPayment.
        confirmed.pause().resume()
        assertEquals(MainActivity::class.java.name, shadowOf(confirm).nextStartedActivity.component!!.className)
        assertEquals("cart", PreferenceStore(confirm).get("CancelPayment", "").toString())

        // paid, as the server learns from WeChat: the payment-success screen with the amount and a draw on the wheel
        for (i in 0 until 2) StandInServer.markPaid(orders.getJSONObject(i).getString("orderId"))
        weChatAnswers(0)
        confirmed.pause().resume()
        val paid = follow(confirm) as PaymentSuccessfulAty
        assertTrue(texts(paid).contains("实付 ¥1559.40"))
        val wheel = paid.findViewById<RecyclerView>(R.id.lrv)
        // The wheel is ready once all nine cells are laid out and a prize name has loaded; tapping
        // cell 4 starts the draw, whose text must repeat tv_winningName.
        assertTrue(waitUntil { wheel.childCount == 9 && texts(paid).contains("乳胶独立弹簧床垫") })
        wheel.getChildAt(4).performClick()
        val winning = paid.findViewById<TextView>(R.id.tv_winning)
        assertTrue(waitUntil { winning.isShown })
        assertEquals("恭喜您，抽中" + paid.findViewById<TextView>(R.id.tv_winningName).text, winning.text)
        @Suppress("UNCHECKED_CAST")
        val draw = (serverState("lotteries") as Map<String, Map<String, Any?>>).values.single()
        assertTrue(waitUntil { draw["ok"] == true })
        click(paid, R.id.tv_complete)
        assertEquals(MainActivity::class.java.name, shadowOf(paid).nextStartedActivity.component!!.className)
    }

    @Test
    fun noAddressNoOrder() {
        val user = signIn()
        addToCart(user, "1", 1)
        addToCart(user, "3", 1)
        val confirm = confirmFromCart(user).get()
        assertTrue(waitUntil { texts(confirm).contains("北欧实木三人沙发") })
        click(confirm, R.id.tv_settlement)
        assertEquals("请选择收货地址", ShadowToast.getTextOfLatestToast())
        assertEquals(0, call("GET", "sysPay/getAll/$user/0").getJSONArray("data").length())

        // goods the server no longer sells: with an address, settling places no order
        address(user, "张三", 1)
        val gone = start(ConfirmOrderAty::class.java, Intent().putExtra("goods", "|99%1").putExtra("from", "home")
            .putExtra("cartId", "no").putExtra("roomCode", "").setClassName("com.dorrilor.homefurnishing", ConfirmOrderAty::class.java.name)).get()
        assertTrue(waitUntil { texts(gone).contains("张三") })
        click(gone, R.id.tv_settlement)
        assertEquals(0, call("GET", "sysPay/getAll/$user/0").getJSONArray("data").length())
    }
}
