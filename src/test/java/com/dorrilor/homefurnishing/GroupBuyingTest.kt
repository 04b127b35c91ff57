/*
 * Checks group buying end to end against the served data: the goods by type, opening a room,
 * joining one from the list or by number, a room's status and paying for it, and the screens'
 * behaviour offline or when the server fails. Rooms are made straight through the server with room
 * and signIn, so that another user's room already exists before the screen loads. members then
 * asks the server whether a user holds a place in a room. GroupDetailAty is always opened through
 * detail for goods 8, the way the goods page would open it.
 */
package com.dorrilor.homefurnishing

import android.content.Intent
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import com.dorrilor.homefurnishing.activity.CommodityDetailsAty
import com.dorrilor.homefurnishing.activity.ConfirmOrderAty
import com.dorrilor.homefurnishing.activity.GroupDetailAty
import com.dorrilor.homefurnishing.activity.GroupGoodsAty
import com.dorrilor.homefurnishing.activity.GroupRecordsAty
import com.dorrilor.homefurnishing.activity.GroupStatusAty
import com.dorrilor.homefurnishing.bean.GroupGoodsBean
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** Group buying: goods by type, rooms of a goods (open, join from the list or by number), a room's status and pay, my records. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class GroupBuyingTest : AppHarness() {

    /**
     * A user counts as a member when the room's money query for that user answers status 200.
     */
    private fun members(code: String, user: String) =
        call("GET", "gb/getMoney?roomCode=$code&userId=$user").getInt("status") == 200

    /** GroupDetailAty as CommodityDetailsAty opens it for goods 8. */
    private fun detail(): GroupDetailAty {
        val model = GroupGoodsBean.HomeCommoditiesModel().apply { id = "8"; name = "拼团款岩板茶几"; price = "899.00"; img = "" }
        // The model carries an empty image, so nothing needs loading for it.
        return launch(GroupDetailAty::class.java, Intent(RuntimeEnvironment.getApplication(), GroupDetailAty::class.java).putExtra("model", model))
    }

    /**
     * Creates a room on the server for goods 8 owned by the given user and returns the new room
     * code.
     */
    private fun room(owner: String) = call("POST", "gb/B2_GoRoom", "goodsId" to "8", "msg" to "0", "type" to "1", "user" to owner)
        .getJSONObject("data").getString("roomCode")

    @Test
    fun goodsByType() {
        val aty = launch(GroupGoodsAty::class.java)
        assertTrue(waitUntil { texts(aty).containsAll(listOf("客厅拼团", "卧室拼团", "拼团款岩板茶几")) })
        assertTitleShows(aty.findViewById(R.id.magicIndicator), "卧室拼团")
        // Moving the pager to the second page loads the bedroom goods, and the row holding that
        // goods is found by its texts and clicked.
        aty.findViewById<ViewPager>(R.id.goodsViewPager).currentItem = 1
        assertTrue(waitUntil { texts(aty).contains("拼团款实木床头柜") })
        val page = aty.findViewById<ViewPager>(R.id.goodsViewPager).getChildAt(1) as RecyclerView
        (0 until page.childCount).map { page.getChildAt(it) }.first { texts(it).contains("拼团款实木床头柜") }.performClick()
        val next = shadowOf(aty).nextStartedActivity
        assertEquals(CommodityDetailsAty::class.java.name, next.component!!.className)
        assertEquals("9", next.getStringExtra("commodityId"))
        // A group goods opens the goods page with the group flag, not the room screen.
        assertTrue(next.getBooleanExtra("isGroupType", false))
    }

    @Test
    fun openJoinFromListJoinByNumber() {
        val other = signIn("13800000002")
        // Two other users each open a room before this user signs in, so the room list has two
        // entries to page through.
        val first = room(other)
        val second = room(signIn("13800000003"))
        val me = signIn()
        val aty = detail()
        val list = aty.findViewById<RecyclerView>(R.id.recyclerview)
        // The list shows one room at first, and load-more shows the second.
        assertTrue(waitUntil { list.childCount == 1 })
        click(aty, R.id.text_load_more)
        assertTrue(waitUntil { list.childCount == 2 })

        list.getChildAt(1).findViewById<View>(R.id.join_group).performClick()
        // Joining from the list starts the room screen with type 3, and joining by number starts
        // it with type 2.
        assertTrue(waitUntil { shadowOf(aty).nextStartedActivity?.getIntExtra("type", 0) == 3 })
        assertTrue(members(first, me))

        click(aty, R.id.input_group_number)
        latestDialog()!!.findViewById<EditText>(R.id.edit_group_number).setText(second)
        latestDialog()!!.findViewById<View>(R.id.tv_sure).performClick()
        assertTrue(waitUntil { shadowOf(aty).nextStartedActivity?.getIntExtra("type", 0) == 2 })
        assertTrue(members(second, me))

        click(aty, R.id.text_create_group)
        // Peek leaves the intent in place so that follow can still open the status screen from it.
        assertTrue(waitUntil { shadowOf(aty).peekNextStartedActivity()?.getIntExtra("type", 0) == 1 })
        val status = follow(aty) as GroupStatusAty
        assertTrue(texts(status).containsAll(listOf("创建拼团房间成功", "拼团款岩板茶几", "￥899.00")))
        // The created room's code is read from the status screen, and the server must list this
        // user in it.
        assertTrue(members(status.room!!.roomCode, me))
    }

    @Test
    fun wrongRoomNumber() {
        signIn()
        val aty = detail()
        click(aty, R.id.input_group_number)
        // Confirming with an empty number starts nothing. A number with no room shows the 房间不存在
        // message.
        latestDialog()!!.findViewById<View>(R.id.tv_sure).performClick()
        waitUntil(500) { false }
        assertEquals(null, shadowOf(aty).nextStartedActivity)
        click(aty, R.id.input_group_number)
        latestDialog()!!.findViewById<EditText>(R.id.edit_group_number).setText("000000")
        latestDialog()!!.findViewById<View>(R.id.tv_sure).performClick()
        assertTrue(waitUntil { latestDialog()?.findViewById<TextView>(R.id.tv_toast)?.text == "房间不存在" })
        assertEquals(null, shadowOf(aty).nextStartedActivity)
    }

    @Test
    fun recordsStatusAndPay() {
        val me = signIn()
        // A default address is saved first so that the order confirmation has one to show.
        call("POST", "sysUser/shdz/$me", "name" to "张三", "phone" to "13900000000", "address" to "成都市天府大道1号", "isIndex" to "1")
        val code = room(me)
        val records = launch(GroupRecordsAty::class.java)
        assertTrue(waitUntil { texts(records).containsAll(listOf("拼团款岩板茶几", "拼团中")) })
        records.findViewById<RecyclerView>(R.id.recyclerview).getChildAt(0).performClick()
        val status = follow(records) as GroupStatusAty
        // A new room shows its code and that three more people are needed.
        assertTrue(waitUntil { texts(status).containsAll(listOf("房间号：$code", "还差3人成团")) })

        click(status, R.id.tv_cast_accounts)
        val confirm = follow(status) as ConfirmOrderAty
        assertEquals(code, confirm.intent.getStringExtra("roomCode"))
        assertTrue(waitUntil { confirm.findViewById<TextView>(R.id.tv_total).text == "899.00" && texts(confirm).contains("张三") })
        click(confirm, R.id.tv_settlement)
        // Settling creates one payment record for the user under list 2, with the room's price as
        // its total.
        assertTrue(waitUntil { call("GET", "sysPay/getAll/$me/2").getJSONArray("data").length() == 1 })
        assertEquals("899.00", call("GET", "sysPay/getAll/$me/2").getJSONArray("data").getJSONObject(0).getString("allPrice"))
    }

    /** Offline, the records and a join by number close their loading dialogs. */
    @Test
    fun offlineDialogsClose() {
        signIn()
        offline {
            launch(GroupRecordsAty::class.java)
            // Offline, the loading dialogs must be closed once the request fails, both for the
            // records and for a join by number.
            assertFalse(latestDialog()!!.isShowing)
            val aty = detail()
            click(aty, R.id.input_group_number)
            latestDialog()!!.findViewById<EditText>(R.id.edit_group_number).setText("123456")
            latestDialog()!!.findViewById<View>(R.id.tv_sure).performClick()
            assertFalse(latestDialog()!!.isShowing)
        }
    }

    /** A room from the records that fails to load says so, and checkout waits for a room. */
    @Test
    fun recordRoomFailsToLoad() {
        room(signIn())
        val records = launch(GroupRecordsAty::class.java)
        assertTrue(waitUntil { texts(records).contains("拼团中") })
        val row = records.findViewById<RecyclerView>(R.id.recyclerview).getChildAt(0)
        // Only the room load endpoint fails, so the records list has already loaded its row.
        failing("gb/C2_PtIn")
        row.performClick()
        val status = follow(records)
        assertTrue(waitUntil { latestDialog()?.findViewById<TextView>(R.id.tv_toast)?.text == "服务器错误" })
        click(status, R.id.tv_cast_accounts)
        // With no room loaded, checkout starts nothing.
        assertEquals(null, shadowOf(status).nextStartedActivity)
        // With the whole server stopped, the same row gives the load-failed message instead of the
        // server error.
        server.stop()
        row.performClick()
        follow(records)
        assertTrue(waitUntil { latestDialog()?.findViewById<TextView>(R.id.tv_toast)?.text == "加载失败" })
    }
}
