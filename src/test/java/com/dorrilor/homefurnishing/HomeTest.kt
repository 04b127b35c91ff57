/*
 * Checks the home tab, the search screen and the all-types screen. It covers home's sections and
 * where each banner, type and entry leads, the guide or update dialog chosen by the version check,
 * the login gate on chat, and starting location with only the location permission. The home
 * fragment keeps a static instance, so it is cleared before each test, and home waits for the
 * sections' texts before any tap. One test restarts the server on edited data and moves the proxy
 * port to it.
 */
package com.dorrilor.homefurnishing

import android.content.Intent
import com.hjq.permissions.Permission
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import com.dorrilor.homefurnishing.activity.*
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import standin.StandInServer
import io.rong.imkit.ConversationListActivity
import okhttp3.OkHttpClient
import okhttp3.Request
import unnamed.HomeFragment
import unnamed.LoginDialog
import unnamed.UpdateDialog
import java.io.File

/** The home tab, the search screen and the list of all types. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class HomeTest : ShopHarness() {
    @Before
    fun freshHome() = HomeFragment::class.java.getDeclaredField("instance").run { isAccessible = true; set(null, null) }

    private fun home() = launch(MainActivity::class.java).also { m ->
        assertTrue(waitUntil { texts(m).containsAll(listOf("椅凳", "更多", "限时抢购", "品质精选", "抢先看")) })
    }

    @Test
    fun homeShowsItsSectionsAndOpensTheirScreens() {
        val main = home()
        // Either notice label may show, and the slot shows either a named hour or 即将开始, depending
        // on the data and the time of day.
        assertTrue(texts(main).any { it == "公告" || it == "活动" })
        assertTrue(texts(main).any { it.endsWith("点场") || it == "即将开始" })
        // the guide follows the version check's answer
        assertTrue(waitUntil { latestDialog()?.isShowing == true })
        val guide = latestDialog()!!
        tap(guide.window!!.decorView, "我知道了")
        assertFalse(guide.isShowing)

        tapBanner(main.findViewById(R.id.bannerView), 0)
        started(main, StoreAty::class.java, "shopId" to "1")
        tapBanner(main.findViewById(R.id.bannerView), 1)
        started(main, CommodityDetailsAty::class.java, "commodityId" to "3")
        tapBanner(main.findViewById(R.id.bannerView), 2)
        // The third banner opens a web page with an empty userId, and that page is fetched to
        // check the server serves its content.
        val page = started(main, AgentWebAty::class.java, "url" to "http://203.0.113.10:8091/page/spring.html?userId=").getStringExtra("url")!!
        OkHttpClient().newCall(Request.Builder().url(page).build()).execute().use { assertTrue(it.body!!.string().contains("春季家居节")) }
        tapBanner(main.findViewById(R.id.littleBanner), 0)
        started(main, CommodityDetailsAty::class.java, "commodityId" to "5")
        tap(main, "沙发")
        // A home type opens the list with its code and other set to 2.
        started(main, CommoditiesListAty::class.java, "otherCode" to "11", "other" to 2)
        tap(main, "更多")
        started(main, MoreAty::class.java, "MoreAty" to "home")
        mapOf(R.id.rl_secKill to PunctualSecKillAty::class.java, R.id.rl_goods to MillionSubsidiesAty::class.java,
            R.id.ll_specialOffer to GroupGoodsAty::class.java, R.id.ll_release to NewProductReleaseAty::class.java)
            .forEach { (id, cls) -> click(main, id); started(main, cls) }

        // No location fix comes here; pulling to refresh loads the recommended grid.
        assertFalse(texts(main).contains("北欧落地灯"))
        pull(main.findViewById(R.id.refreshLayout))
        assertTrue(waitUntil { texts(main).contains("北欧落地灯") })
        tap(main, "北欧落地灯")
        started(main, CommodityDetailsAty::class.java, "commodityId" to "7", "store" to "")
    }

    @Test
    fun aNewerVersionIsOfferedInsteadOfTheGuide() {
        server.stop()
        val data = File.createTempFile("data", ".json")
        // Only the version field is raised, in a copy of the data, so the check offers an update.
        // The key is spelled as in the data file.
        data.writeText(File("stubs/server/standin/data.json").readText().replace("\"varsion\":\"0\"", "\"varsion\":\"9.9.9\""))
        System.setProperty("standin.data", data.path)
        try {
            // Port 0 picks any free port, and the property is cleared either way so that later
            // starts read the normal data.
            server = StandInServer.start(0)
        } finally {
            System.clearProperty("standin.data")
        }
        // The app reaches the server through the proxy setting, so the setting must follow the new
        // port.
        System.setProperty("http.proxyPort", server.port().toString())
        home()
        assertTrue(waitUntil { latestDialog() is UpdateDialog })
        assertTrue(texts(latestDialog()!!.window!!.decorView).contains("V9.9.9"))
    }

    @Test
    fun chatEntryAsksToLogInFirst() {
        val main = home()
        click(main, R.id.rl_news)
        assertTrue(latestDialog() is LoginDialog)
        // Signed out, the chat entry shows the login dialog and starts nothing.
        assertEquals(null, shadowOf(main).nextStartedActivity)
        signIn()
        click(main, R.id.rl_news)
        assertTrue(waitUntil { shadowOf(main).peekNextStartedActivity() != null })
        started(main, ConversationListActivity::class.java)
        // a partner whose name can't be had still leaves the list to open
        chatWith("gone")
        click(main, R.id.rl_news)
        assertTrue(waitUntil { shadowOf(main).peekNextStartedActivity() != null })
        started(main, ConversationListActivity::class.java)
    }

    @Test
    fun locationStartsWithTheLocationPermissionAlone() {
        shadowOf(RuntimeEnvironment.getApplication()).run {
            grantPermissions(*Permission.Group.LOCATION)
            // Storage and phone-state are denied while location is granted. The location client
            // must still be created.
            denyPermissions(*Permission.Group.STORAGE, Permission.READ_PHONE_STATE)
        }
        home()
        assertNotNull(HomeFragment::class.java.getDeclaredField("locationClient").apply { isAccessible = true }.get(HomeFragment.getInstance()))
    }

    @Test
    fun searchAndTheTypeListsOpenTheGoodsList() {
        val search = launch(SearchAty::class.java)
        assertTrue(waitUntil { texts(search).contains("更多") })
        search.findViewById<EditText>(R.id.et_content).run { setText("沙%发"); onEditorAction(EditorInfo.IME_ACTION_SEARCH) }
        // The % in the typed word is gone from the word passed to the list.
        started(search, CommoditiesListAty::class.java, "word" to "沙发", "other" to 0)
        tap(search, "餐桌")
        started(search, CommoditiesListAty::class.java, "otherCode" to "13", "other" to 2)
        tap(search, "更多")
        val more = follow(search) as MoreAty
        assertTrue(waitUntil { texts(more).contains("佛山乐从") })
        tap(more, "北欧")
        // A style entry sets FG and leaves otherCode as %, while the room and place entries set
        // otherCode with other set to 1 and 3.
        started(more, CommoditiesListAty::class.java, "FG" to "31", "otherCode" to "%", "other" to 0)
        tap(more, "客厅")
        started(more, CommoditiesListAty::class.java, "otherCode" to "21", "other" to 1)
        tap(more, "佛山乐从")
        started(more, CommoditiesListAty::class.java, "otherCode" to "41", "other" to 3)
        click(more, R.id.ll_search)
        // Opened from search, the search bar just closes this screen. Opened from home, it opens
        // search and then closes.
        assertTrue(more.isFinishing)
        assertEquals(null, shadowOf(more).nextStartedActivity)

        val fromHome = launch(MoreAty::class.java, Intent().putExtra("MoreAty", "home"))
        click(fromHome, R.id.ll_search)
        started(fromHome, SearchAty::class.java)
        assertTrue(fromHome.isFinishing)
    }
}
