/*
 * Drives the flash-sale, million-subsidies, new-products, daily-specials and good-finds screens
 * against the served shop data and checks what they show and which goods page a tap opens. Most
 * tests launch a screen, poll its visible texts until the load lands, then tap a banner, row or
 * tab and check the started intent's extras. One test shifts the JVM default time zone and must
 * put it back. The three tabbed screens share one scripted walk, tabs, which differs only in the
 * first goods expected and the tab and goods tapped.
 */
package com.dorrilor.homefurnishing

import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import androidx.core.widget.NestedScrollView
import androidx.recyclerview.widget.RecyclerView
import com.dorrilor.homefurnishing.activity.*
import com.dorrilor.homefurnishing.base.BaseAty
import com.dorrilor.homefurnishing.bean.SecKillTimeBean
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import unnamed.DateUtil
import unnamed.SecKillTimeAdapter
import java.time.ZoneOffset
import java.time.ZonedDateTime
import java.util.TimeZone

/** Flash sale, million subsidies, new products, daily specials and good finds. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class FlashSaleTest : ShopHarness() {
    /**
     * Names of the seeded goods: the flash-sale list shows only the first three, and the subsidies
     * page shows all four.
     */
    private val mk1 = listOf("北欧实木三人沙发", "现代简约布艺沙发", "乳胶独立弹簧床垫", "北欧落地灯")

    @Test
    fun flashSaleShowsBannersSlotsAndTheSaleList() {
        val sale = launch(PunctualSecKillAty::class.java)
        // The list row is tapped by its text later, so its goods must be on screen first. The
        // table listed in the seed data must not be in the flash sale.
        assertTrue(waitUntil { texts(sale).containsAll(mk1.take(3) + "08:00") })
        assertFalse(texts(sale).contains("新中式胡桃木餐桌"))
        tapBanner(sale.findViewById(R.id.bannerView), 0)
        started(sale, CommodityDetailsAty::class.java, "commodityId" to "7")
        tapBanner(sale.findViewById(R.id.littleBanner), 0)
        started(sale, CommodityDetailsAty::class.java, "commodityId" to "5")
        tap(sale, "乳胶独立弹簧床垫")
        // A tap on a sale row passes an empty store extra as well, which a banner tap does not.
        started(sale, CommodityDetailsAty::class.java, "commodityId" to "5", "store" to "")
    }

    @Test
    fun aSlotNotOnSaleExplainsItself() {
        val sale = launch(PunctualSecKillAty::class.java)
        assertTrue(waitUntil { texts(sale).contains("08:00") })
        // Which label a slot shows depends on the time of day the test runs, so the expected
        // dialog text is picked from whichever label is on screen.
        val (status, message) = if (texts(sale).contains("已结束")) "已结束" to "该场次已抢完了，下次要早点来哦~" else "即将开始" to "该场次即将开始，敬请期待哦~"
        tap(sale, status)
        assertEquals(message, latestDialog()!!.findViewById<TextView>(R.id.tv_toast).text)
    }

    @Test
    fun aSlotThatBeganTwoHoursAgoHasEnded() {
        // in a zone where it is about noon now, so the slot two hours back is the same day's
        val zone = TimeZone.getDefault()
        // The offset is 12 minus the current UTC hour. At 03:xx UTC it is GMT+9, and at 23:xx UTC
        // it is GMT-11, so the local hour is 12 either way. The slot two hours back is then about
        // 10:xx, which never crosses midnight.
        TimeZone.setDefault(TimeZone.getTimeZone("GMT%+d".format(12 - ZonedDateTime.now(ZoneOffset.UTC).hour)))
        try {
            val slot = DateUtil.formatMillis(System.currentTimeMillis() - 2 * 3600 * 1000, "HH:mm")
            val sale = launch(PunctualSecKillAty::class.java)
            // One adapter is built directly on a single slot so its status can be read without the
            // screen's own load.
            val adapter = SecKillTimeAdapter(sale, SecKillTimeBean.SecKillTimeModel().apply { time = arrayListOf(slot); next = "0" })
            val row = adapter.onCreateViewHolder(FrameLayout(sale), 0).also { adapter.onBindViewHolder(it, 0) }
            assertEquals("已结束", row.statusView.text.toString())
        } finally {
            // The default zone is global to the JVM, so it is restored even when an assertion
            // fails.
            TimeZone.setDefault(zone)
        }
    }

    @Test
    fun subsidiesPageTwoFollowsTheFirstLoad() {
        // Eighteen more copies of goods 1 are seeded so that the list needs more than one page.
        addCopies("goods", "1", 18) { i, g -> g["name"] = "补贴好物%02d".format(i) }
        val sub = launch(MillionSubsidiesAty::class.java)
        val grid = sub.findViewById<RecyclerView>(R.id.rv_goods)
        // The first load fills one page of 16.
        assertTrue(waitUntil { grid.adapter!!.itemCount == 16 })
        (grid.parent.parent as NestedScrollView).scrollTo(0, 100000)
        drag(sub.findViewById(R.id.refreshLayout), 400f, 20f)
        assertTrue(waitUntil { grid.adapter!!.itemCount > 16 })
        // The predicate never holds, so this only pauses for a while. Any second append would land
        // in that time, and the exact count of 21 would then catch it.
        waitUntil(500) { false }
        assertEquals(21, grid.adapter!!.itemCount)
    }

    @Test
    fun subsidiesFeatureTheFirstGoodsAndMarkTheGoodsPage() {
        val sub = launch(MillionSubsidiesAty::class.java)
        assertTrue(waitUntil { texts(sub).containsAll(mk1 + listOf("实木框架", "可拆洗", "3299.00")) })
        tap(sub, "北欧落地灯")
        val page = follow(sub) as CommodityDetailsAty
        assertEquals("7", page.intent.getStringExtra("commodityId"))
        assertEquals(View.VISIBLE, page.findViewById<View>(R.id.ll_subsidy).visibility)
        // The goods page opened from the subsidies list shows the subsidy row, and the presenter's
        // MillionSubsidies entry reads back as empty.
        assertEquals("", page.presenter!!.get("MillionSubsidies", "").toString())
        click(sub, R.id.rl_middle)
        started(sub, CommodityDetailsAty::class.java, "commodityId" to "1")
    }

    /** Each tab of goods types lists its goods of the kind; a tab with none is empty. */
    private fun tabs(cls: Class<out BaseAty>, first: String?, tab: String, goods: String) {
        val screen = launch(cls)
        assertTrue(waitUntil { texts(screen).containsAll(listOf("沙发", "椅凳")) && (first == null || texts(screen).contains(first)) })
        waitUntil(500) { false }
        // When no first goods is expected, the default tab must be empty. The tab title 沙发 is two
        // characters long, so any longer text containing it would be a goods name.
        if (first == null) assertFalse(texts(screen).any { it.contains("沙发") && it.length > 2 })
        assertTitleShows(screen.findViewById(R.id.magicIndicator), tab)
        tap(screen, tab)
        assertTrue(waitUntil { texts(screen).contains(goods) })
        tap(screen, goods)
        started(screen, CommodityDetailsAty::class.java)
        tapBanner(screen.findViewById(R.id.bannerView), 0)
        started(screen, CommodityDetailsAty::class.java, "commodityId" to "7")
        pull(screen.findViewById(R.id.refreshLayout))
        // Pulling starts a refresh, and the test waits until its progress text goes away.
        assertTrue(waitUntil { !texts(screen).contains("正在刷新…") })
    }

    @Test
    fun newProductsByType() = tabs(NewProductReleaseAty::class.java, "北欧实木三人沙发", "床", "真皮软包双人床")

    @Test
    fun dailySpecialsByType() = tabs(DailySpecialsAty::class.java, null, "餐桌", "新中式胡桃木餐桌")

    @Test
    fun goodFindsByType() = tabs(FindGoodsAty::class.java, "现代简约布艺沙发", "灯具", "北欧落地灯")
}
