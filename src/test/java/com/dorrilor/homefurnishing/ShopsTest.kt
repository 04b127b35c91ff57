/*
 * Drives the store page, the manufacturer tab of the main screen and the experience-store list
 * through ShopHarness's taps and drags. It checks the texts shown, the screens started with their
 * extras, and what the server records. Two paging tests make one load fail by cutting off the
 * server, then load again. The call tests depend on whether CALL_PHONE was granted to the app.
 */
package com.dorrilor.homefurnishing

import android.Manifest
import android.content.Intent
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.hjq.permissions.Permission
import com.scwang.smartrefresh.layout.SmartRefreshLayout
import com.dorrilor.homefurnishing.activity.*
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast
import unnamed.LoginDialog
import unnamed.ManufacturerFragment

/** The shop page, the manufacturer tab and the nearby experience stores. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class ShopsTest : ShopHarness() {
    /**
     * Clears the static instance field by reflection, so each test builds its own manufacturer
     * fragment rather than reusing one left by an earlier test.
     */
    @Before
    fun freshTab() = ManufacturerFragment::class.java.getDeclaredField("instance").run { isAccessible = true; set(null, null) }

    /**
     * Without this grant, asking to call shows a failure toast and starts nothing.
     */
    private fun grantCalls() = shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CALL_PHONE)

    @Test
    fun shopPageWithPreviewFavouriteCallAndGoods() {
        val uid = signIn()
        val shop = launch(StoreAty::class.java, Intent().putExtra("shopId", "1"))
        assertTrue(waitUntil { texts(shop).containsAll(listOf("木语家居", "0757-28881234", "1人浏览", "0人收藏", "北欧落地灯")) })
        tapBanner(shop.findViewById(R.id.bannerView), 1)
        assertTrue(latestDialog()!!.isShowing)
        latestDialog()!!.dismiss()

        // The first tap adds the shop to the user's favourites on the server, and the second tap
        // removes it again.
        click(shop, R.id.bt_collection)
        assertTrue(waitUntil { call("GET", "sysUserCol/getshop/$uid").toString().contains("木语家居") })
        click(shop, R.id.bt_collection)
        assertTrue(waitUntil { call("GET", "sysUserCol/getshop/$uid").getJSONArray("data").length() == 0 })

        grantCalls()
        click(shop, R.id.tv_phone)
        tap(latestDialog()!!.window!!.decorView, "呼叫")
        // The dash is dropped, so 0757-28881234 is dialled as tel:075728881234.
        assertEquals("tel:075728881234", shadowOf(shop).nextStartedActivity.data.toString())
        tap(shop, "北欧落地灯")
        started(shop, CommodityDetailsAty::class.java, "commodityId" to "7", "store" to "store")
    }

    @Test
    fun shopGoodsPageOnAfterAFailedLoad() {
        // Goods 501 to 516, copies of goods 1, give the shop more goods than the 16 its first page
        // shows.
        addCopies("goods", "1", 16) { i, g -> g["name"] = "木语好物%02d".format(i) }
        val shop = launch(StoreAty::class.java, Intent().putExtra("shopId", "1"))
        val goods = shop.findViewById<RecyclerView>(R.id.rv_commodity)
        assertTrue(waitUntil { goods.adapter?.itemCount == 16 })
        // the layout asks for more as a user pulls up at the end of the page
        fun more() { shop.onLoadMore(shop.findViewById<SmartRefreshLayout>(R.id.refreshLayout)); waitUntil(500) { false } }
        // The first load fails with the server out of reach, and the second must still add rows
        // after the 16, so a failed page must not stop paging.
        unreachable { more() }
        more()
        assertTrue(waitUntil { goods.adapter!!.itemCount > 16 })
    }

    @Test
    fun aCallWithoutThePermissionIsRefused() {
        val shop = launch(StoreAty::class.java, Intent().putExtra("shopId", "2"))
        assertTrue(waitUntil { texts(shop).contains("028-83331234") })
        click(shop, R.id.tv_phone)
        tap(latestDialog()!!.window!!.decorView, "呼叫")
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("权限获取失败"))
        assertEquals(null, shadowOf(shop).nextStartedActivity)
    }

    @Test
    fun manufacturerTabListsShopsAfterLogin() {
        val main = launch(MainActivity::class.java)
        click(main, R.id.ll_two)
        // Before sign-in, the tab shows the login dialog instead of the shops.
        assertTrue(latestDialog() is LoginDialog)
        signIn()
        click(main, R.id.ll_two)
        assertTrue(waitUntil { texts(main).containsAll(listOf("木语家居", "简居工厂店", "眠居床品馆", "家居都拼团")) })
        assertEquals(View.VISIBLE, main.findViewById<View>(R.id.iv_title).visibility)
        tap(main, "进店")
        started(main, StoreAty::class.java, "shopId" to "1")
        val pics = main.findViewById<RecyclerView>(R.id.rv_manufacturer).getChildAt(0).findViewById<RecyclerView>(R.id.rv)
        pics.getChildAt(0).findViewById<View>(R.id.iv).performClick()
        started(main, CommodityDetailsAty::class.java, "commodityId" to "1")
    }

    @Test
    fun manufacturerTabPagesOnAfterAFailedLoad() {
        // Seven copies of shop 2 make 11 shops, with 10 on the first page, so one more load adds
        // the eleventh.
        addCopies("shops", "2", 7) { i, m -> m["name"] = "简居分店$i" }
        signIn()
        val main = launch(MainActivity::class.java)
        click(main, R.id.ll_two)
        assertTrue(waitUntil { main.findViewById<RecyclerView>(R.id.rv_manufacturer)?.adapter?.itemCount == 10 })
        val list = main.findViewById<RecyclerView>(R.id.rv_manufacturer)
        // Scrolls to row 9, the last of the first page, then drags the list's parent 380px up, as
        // a pull-up at the end.
        fun pullUp() { list.scrollToPosition(9); waitUntil(300) { false }; drag(list.parent as View, 400f, 20f); waitUntil(500) { false } }
        unreachable { pullUp() }
        pullUp()
        assertTrue(waitUntil { list.adapter!!.itemCount == 11 })
    }

    @Test
    fun leavingBeforeTheManufacturersArrive() {
        signIn()
        val main = start(MainActivity::class.java)
        click(main.get(), R.id.ll_two)
        // The activity is destroyed while the shop request may still be pending; with no
        // assertion, the test fails only if something throws afterwards.
        main.pause().stop().destroy()
        waitUntil(1000) { false }
    }

    @Test
    fun experienceStoresLocateWithTheLocationPermissionAlone() {
        shadowOf(RuntimeEnvironment.getApplication()).run {
            grantPermissions(*Permission.Group.LOCATION)
            denyPermissions(*Permission.Group.STORAGE)
        }
        // With location granted and storage denied, the screen must still create its location
        // client.
        assertNotNull(launch(ExperienceStoreAty::class.java, Intent().putExtra("commodityId", "1")).locationClient)
    }

    @Test
    fun experienceStoresLoadOnRefreshWithNavigationAndCall() {
        val stores = launch(ExperienceStoreAty::class.java, Intent().putExtra("commodityId", "1"))
        waitUntil(500) { false }
        assertTrue(!texts(stores).contains("木语家居"))
        // The pull drags 630px down; a SmartRefreshLayout halves this to 315px, which is past its
        // 120px threshold of 60dp at density 2.
        pull(stores.findViewById(R.id.refreshLayout))
        assertTrue(waitUntil { texts(stores).containsAll(listOf("木语家居", "简居工厂店")) })
        assertTrue(!texts(stores).contains("眠居床品馆"))

        tap(stores, "导航")
        tap(latestDialog()!!.window!!.decorView, "高德地图")
        assertEquals("尚未安装高德地图或地图版本过低", ShadowToast.getTextOfLatestToast())
        assertEquals(null, shadowOf(stores).nextStartedActivity)

        grantCalls()
        // Row 1 is the second store, dialled as 028-83331234 without the dash.
        tap(stores.findViewById<RecyclerView>(R.id.rv_nearby).getChildAt(1), "电话")
        tap(latestDialog()!!.window!!.decorView, "呼叫")
        assertEquals("tel:02883331234", shadowOf(stores).nextStartedActivity.data.toString())
    }
}
