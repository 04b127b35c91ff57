/*
 * Checks the partner, commission and invite-code screens against StandInServer. partner() signs a
 * new account in, binds it to the inviter's code and may give it one paid order, which is what
 * creates a sale and commission for the inviter. Tests then sign back in with signIn() before
 * opening screens, because partner() leaves the newest account signed in. Each result is read both
 * from the screen's texts or its last showing dialog and from the server's own endpoints.
 */
package com.dorrilor.homefurnishing

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.NumberPicker
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.dorrilor.homefurnishing.activity.CommissionAty
import com.dorrilor.homefurnishing.activity.CommissionRecordAty
import com.dorrilor.homefurnishing.activity.InviteCodeAty
import com.dorrilor.homefurnishing.activity.PartnerAty
import com.dorrilor.homefurnishing.activity.PartnerDelAty
import com.dorrilor.homefurnishing.activity.PartnerDetailAty
import com.dorrilor.homefurnishing.activity.PartnerSetAty
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import standin.StandInServer

/** Partners, their month, remark and removal; commission and withdrawals; invite codes. */
@RunWith(RobolectricTestRunner::class)
class PartnerTest : ShopHarness() {

    /** A user invited by [inviter]'s code, who buys one of goods 1 (paid) when [buys]. */
    private fun partner(phone: String, inviter: String, buys: Boolean): String {
        // Signing in makes this phone the current account. The inviter's code, fetched by
        // codeValue, is then applied to it through initCode.
        val id = signIn(phone)
        call("GET", "sysHhrPt/initCode/${call("GET", "sysHhrPt/codeValue/$inviter").getString("data")}?user=$id")
        if (buys) {
            call("POST", "sysUser/shdz/$id", "name" to "王", "phone" to phone, "address" to "佛山", "isIndex" to "1")
            val address = call("GET", "sysUser/shdz/$id").getJSONArray("data").getJSONObject(0).getString("id")
            val order = call("GET", "sysPay/getPay?addressId=$address&goodsList=%7C1%251&payType=1&userid=$id")
            // markPaid must return true, so a payment the server refuses stops the test here
            // rather than later.
            assertTrue(StandInServer.markPaid(order.getJSONArray("data").getString(0)))
        }
        return id
    }

    /**
     * Empty when no dialog exists or the latest one has closed, so a dismissed dialog never
     * matches.
     */
    private fun dialogText() = latestDialog()?.takeIf { it.isShowing }?.let { texts(it.window!!.decorView) }.orEmpty()

    @Test
    fun partnersSearchAndMonth() {
        val me = signIn()
        // One buying partner plus ten from %02d over 3..12 plus one more gives twelve partners.
        // The names shown end in each phone's last four digits.
        partner("13800000002", me, true)
        for (n in 3..12) partner("138000000%02d".format(n), me, false)
        partner("13800001234", me, false)
        signIn()
        val partners = launch(PartnerAty::class.java)
        assertTrue(waitUntil { texts(partners).containsAll(listOf("用户0002", "用户0003")) })
        // Searching 0002 must drop 0003 from the list.
        type(partners, R.id.edit_name, "0002")
        click(partners, R.id.tv_search)
        assertTrue(waitUntil { !texts(partners).contains("用户0003") })
        val list = partners.findViewById<RecyclerView>(R.id.recyclerview)
        list.findViewHolderForAdapterPosition(0)!!.itemView.performClick()

        val detail = follow(partners) as PartnerDetailAty
        // 164.95 is 5% of the 3299.0 sale made by this partner's one order.
        assertTrue(waitUntil { texts(detail).contains("￥164.95") })
        assertTrue(texts(detail).containsAll(listOf("用户0002", "￥3299.0", "北欧实木三人沙发")))

        // a full page of a search: pulling up shows its 11th partner, with the same search word,
        // also after a pull that found no network
        type(partners, R.id.edit_name, "用户00")
        // 用户00 matches the eleven partners 0002 to 0012 but not 1234, so the first page holds 10
        // of them.
        click(partners, R.id.tv_search)
        assertTrue(waitUntil { list.adapter!!.itemCount == 10 })
        // The list is scrolled to its end so the drag loads the next page. The first drag goes
        // offline and must not spoil the page or the search word for the second.
        list.scrollToPosition(9)
        offline { drag(partners.findViewById(R.id.refreshLayout), 400f, 20f); waitUntil(500) { false } }
        drag(partners.findViewById(R.id.refreshLayout), 400f, 20f)
        // The 11th partner, 0012, arrives with page two.
        assertTrue(waitUntil { list.adapter!!.itemCount == 11 })
        list.scrollToPosition(10)
        assertTrue(waitUntil { texts(partners).contains("用户0012") })
        assertFalse(texts(partners).contains("用户1234"))
        // a new search starts again from its first page
        type(partners, R.id.edit_name, "0002")
        click(partners, R.id.tv_search)
        // A fresh search resets paging, so its single match replaces the list instead of being
        // appended.
        assertTrue(waitUntil { list.adapter!!.itemCount == 1 })
    }

    @Test
    fun partnerRemarkAndRemoval() {
        val me = signIn()
        val friend = partner("13800000002", me, false)
        signIn()
        val set = launch(PartnerSetAty::class.java, android.content.Intent().putExtra("partnerId", friend))
        // The remark is saved as the partner's name on the server, as BjjdHhr for the inviting
        // account shows.
        type(set, R.id.edit_partner_remark, "老王")
        click(set, R.id.tv_finish)
        assertTrue(waitUntil { dialogText().contains("更新成功") })
        assertEquals("老王", call("GET", "sysHhrPt/BjjdHhr?user=$me&page=1&size=10").getJSONObject("data")
            .getJSONArray("peopleList").getJSONObject(0).getString("name"))

        // apply_delete opens PartnerDelAty. With a reason given, it closes once the server
        // accepts.
        click(set, R.id.apply_delete)
        val del = follow(set) as PartnerDelAty
        type(del, R.id.edit_del_reason, "不再合作")
        click(del, R.id.tv_submit)
        assertTrue(waitUntil { dialogText().contains("申请成功") })
        assertTrue(del.isFinishing)
    }

    @Test
    fun partnerMistakesAndOtherMonths() {
        val me = signIn()
        val friend = partner("13800000002", me, true)
        signIn()
        // a removal without a reason is refused by the server
        val del = launch(PartnerDelAty::class.java, android.content.Intent().putExtra("partnerId", friend))
        // With no reason, the server answers 申请失败 and the screen stays open.
        click(del, R.id.tv_submit)
        assertTrue(waitUntil { dialogText().contains("申请失败") })
        assertFalse(del.isFinishing)

        // last year's month has no sales; the picker's month shows in the labels
        val detail = launch(PartnerDetailAty::class.java, android.content.Intent()
            .putExtra("model", com.dorrilor.homefurnishing.bean.PartnerDetailBean.PeopleList().apply { user = friend.toInt(); name = "用户0002" }))
        // PartnerDetailAty reads the partner from its model extra, and the current month shows the
        // sale's commission.
        assertTrue(waitUntil { texts(detail).contains("￥164.95") })
        click(detail, R.id.float_action_month)
        val picker = latestDialog()!!.window!!.decorView
        val wheels = mutableListOf<NumberPicker>()
        // Collects NumberPickers depth-first in view-tree order. The test uses wheels[0] as the
        // year and wheels[1] as the month.
        fun collect(v: View) { if (v is NumberPicker) wheels.add(v) else (v as? ViewGroup)?.let { g -> (0 until g.childCount).forEach { collect(g.getChildAt(it)) } } }
        collect(picker)
        // One year back with month 3 has no sales. The amounts drop to ￥0.0, the goods disappears,
        // and the labels carry the chosen month.
        wheels[0].value = wheels[0].value - 1
        wheels[1].value = 3
        find(picker, "确定")!!.performClick()
        assertTrue(waitUntil { texts(detail).contains("￥0.0") })
        assertTrue(texts(detail).containsAll(listOf("3月佣金", "3月销售总额")))
        assertFalse(texts(detail).contains("北欧实木三人沙发"))

        // with no partners at all the list opens the own month, empty
        signIn("13800000009")
        // This account has no partners, so PartnerAty goes straight on to PartnerDetailAty for the
        // account's own month.
        val none = launch(PartnerAty::class.java)
        assertTrue(waitUntil { shadowOf(none).peekNextStartedActivity() != null })
        val own = follow(none) as PartnerDetailAty
        assertTrue(waitUntil { texts(own).contains("￥0.0") })
    }

    @Test
    fun commissionWithdrawAndRecords() {
        val me = signIn()
        partner("13800000002", me, true)
        signIn()
        val commission = launch(CommissionAty::class.java)
        // The commission screen shows the same 164.95 both as the total and as this month's gain.
        assertTrue(waitUntil { texts(commission).contains("￥164.95") })
        assertTrue(texts(commission).contains("本月佣金 +164.95"))
        // Withdrawing opens the record screen with the new entry under review, and the server's
        // total drops to 0.0.
        click(commission, R.id.tv_withdraw)
        assertTrue(waitUntil { shadowOf(commission).peekNextStartedActivity() != null })
        val records = follow(commission) as CommissionRecordAty
        assertTrue(waitUntil { texts(records).containsAll(listOf("佣金提现", "164.95", "审核中")) })
        assertEquals(0.0, call("GET", "sysHhrPt/getYj/$me").getJSONObject("data").getDouble("total"), 0.001)
    }

    @Test
    fun commissionRecordsPagedAfterAPullWithoutNetwork() {
        val me = signIn()
        val friend = partner("13800000002", me, true)
        val address = call("GET", "sysUser/shdz/$friend").getJSONArray("data").getJSONObject(0).getString("id")
        // Eleven rounds each withdraw once. The first uses the order partner() already paid, and
        // the other ten place and pay a new one. That leaves eleven records, one more than a page.
        repeat(11) {
            if (it > 0) assertTrue(StandInServer.markPaid(call("GET", "sysPay/getPay?addressId=$address&goodsList=%7C1%251&payType=1&userid=$friend")
                .getJSONArray("data").getString(0)))
            call("GET", "sysHhrPt/getYjTx/$me")
        }
        signIn()
        val records = launch(CommissionRecordAty::class.java)
        val list = records.findViewById<RecyclerView>(R.id.recyclerview)
        assertTrue(waitUntil { list.adapter!!.itemCount == 10 })
        list.scrollToPosition(9)
        // The offline pull must not use up page two: the next pull still brings the 11th record.
        offline { drag(records.findViewById(R.id.refreshLayout), 400f, 20f); waitUntil(500) { false } }
        drag(records.findViewById(R.id.refreshLayout), 400f, 20f)
        assertTrue(waitUntil { list.adapter!!.itemCount == 11 })
    }

    @Test
    fun commissionWithNothingToWithdraw() {
        signIn()
        // A fresh account has nothing earned. Withdrawing fails with a dialog, yet the record
        // screen still opens and shows its empty layout.
        val commission = launch(CommissionAty::class.java)
        assertTrue(waitUntil { texts(commission).contains("￥0.0") })
        click(commission, R.id.tv_withdraw)
        assertTrue(waitUntil { dialogText().contains("提现失败") })
        val records = follow(commission) as CommissionRecordAty
        assertTrue(waitUntil { records.findViewById<View>(R.id.layout_empty_record).isShown })
    }

    @Test
    fun inviteCodeEntered() {
        val inviter = signIn("13800000002")
        // The inviter's code is read before signing in as the new account.
        val code = call("GET", "sysHhrPt/codeValue/$inviter").getString("data")
        val me = signIn()
        val invite = launch(InviteCodeAty::class.java)
        // an empty code sends nothing
        click(invite, R.id.tv_submit)
        // The condition never holds, so any reply gets the full 500 before the check that no
        // dialog came up.
        waitUntil(500) { false }
        assertTrue(dialogText().isEmpty())

        type(invite, R.id.edit_code, code)
        click(invite, R.id.tv_submit)
        assertTrue(waitUntil { dialogText().contains("填写成功") })
        // After success the screen shows the code it now holds, and the inviter's first partner is
        // this account.
        assertTrue(texts(invite).contains("邀请码：$code"))
        assertEquals(me, call("GET", "sysHhrPt/BjjdHhr?user=$inviter&page=1&size=10").getJSONObject("data")
            .getJSONArray("peopleList").getJSONObject(0).getString("user"))
    }
}
