/*
 * Robolectric tests that drive the account screens through the app against the server behind the
 * AppHarness helpers: logged-out tabs, password and SMS-code login, sign-up, password reset,
 * logout, account cancellation, the mine tab, field checks and a failing avatar call. Each test
 * builds its users through register or signIn, taps real views, waits for answers with waitUntil,
 * and checks toasts, dialogs, started intents and the values PreferenceStore holds. The private
 * helpers read preferences, find the newest tips dialog, pass a finished child's result back to
 * its parent and fill in the SMS-code steps that sign-in and sign-up share.
 */
package com.dorrilor.homefurnishing

import android.app.Activity
import android.content.Intent
import android.view.KeyEvent
import android.widget.CheckBox
import android.widget.EditText
import android.widget.TextView
import com.dorrilor.homefurnishing.activity.*
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import unnamed.LoadingDialog
import unnamed.NetworkChecker
import unnamed.PreferenceStore

/** Issue 11: the tabs, sign-up, login and the account, through the app against the stand-in server. */
@RunWith(RobolectricTestRunner::class)
class AccountTest : AppHarness() {
    /**
     * A getter, so each read builds a new PreferenceStore over the application's preferences and
     * sees what the app last applied.
     */
    private val prefs get() = PreferenceStore(RuntimeEnvironment.getApplication())
    /**
     * Reads a key as text with an empty default; Booleans and numbers come back through toString.
     */
    private fun pref(key: String) = prefs[key, ""].toString()
    private fun tick(a: Activity) { a.findViewById<CheckBox>(R.id.cb_selected).isChecked = true }
    /**
     * Picks the newest shown dialog that has tv_dialog_tips, skipping earlier ones still in the
     * shown list; last throws when there is none.
     */
    private fun tipsDialog() = ShadowDialog.getShownDialogs().last { it.findViewById<TextView>(R.id.tv_dialog_tips) != null }
    private fun dialogText() = tipsDialog().findViewById<TextView>(R.id.tv_dialog_tips).text.toString()
    private fun dialogOk() = tipsDialog().findViewById<TextView>(R.id.tv_dialog_bt2).performClick()
    /**
     * Null when there is no latest dialog or it lacks tv_toast, so a comparison with the expected
     * text fails instead of throwing.
     */
    private fun message() = latestDialog()?.findViewById<TextView>(R.id.tv_toast)?.text?.toString()
    @Suppress("UNCHECKED_CAST")
    private fun backTo(parent: Activity, child: Activity) =
        shadowOf(parent).receiveResult(child.intent, shadowOf(child).resultCode, shadowOf(child).resultIntent)
    /** Asks the screen for an SMS code, enters it and agrees, as a user signs in or up with one. */
    private fun withSmsCode(screen: Activity, phone: String) {
        type(screen, R.id.et_phone, phone)
        click(screen, R.id.tv_getCode)
        // sms(phone) is read only after the button text ends in s, so the code request has been
        // answered first.
        assertTrue(waitUntil { screen.findViewById<TextView>(R.id.tv_getCode).text.endsWith("s") })
        type(screen, R.id.et_code, sms(phone))
        tick(screen)
    }
    private fun signUp(reg: Activity, phone: String, password: String) {
        withSmsCode(reg, phone)
        type(reg, R.id.et_psd, password)
        type(reg, R.id.et_again, password)
        click(reg, R.id.tv_registerLogin)
    }
    /**
     * Logs in through the API, not the UI, with the password passed through NetworkChecker.encrypt
     * and type 1; only the status is returned, and the tests expect 200 for a valid pair and 400
     * otherwise.
     */
    private fun login(phone: String, password: String) =
        call("POST", "sysUser/zNewLogin", "phone" to phone, "code" to NetworkChecker.encrypt(password), "type" to "1").getInt("status")

    @Test
    fun tabsAskALoggedOutUserToLogInAndTheMineTabLogsIn() {
        register("13800000009", "pass99")
        val controller = start(MainActivity::class.java)
        val main = controller.get()
        // While logged out, each of these three tabs raises the same login prompt; dismissing it
        // lets the next tap start with no dialog open.
        for (tab in listOf(R.id.ll_two, R.id.ll_three, R.id.ll_four)) {
            click(main, tab)
            assertEquals("您还未登录，是否立即登录", dialogText())
            latestDialog()!!.dismiss()
        }
        click(main, R.id.ll_four)
        // Confirming the prompt starts LoginAty with from set to other.
        dialogOk()
        val asked = shadowOf(main).nextStartedActivity
        assertEquals(LoginAty::class.java.name, asked.component!!.className)
        assertEquals("other", asked.getStringExtra("from"))

        // Logs in through the login fragment shown inside MainActivity on the mine tab, then waits
        // for the mine fragment and a stored TOKEN; the name ends with the phone's last four
        // digits, so 13800000009 shows a name ending in 0009.
        fun logInOnTheMineTab(phone: String, password: String) {
            click(main, R.id.ll_five)
            assertTrue(waitUntil { main.loginFragment?.isVisible == true })
            assertEquals("MineNotLogin", pref("MineNotLogin"))
            val form = main.loginFragment!!.requireView()
            form.findViewById<EditText>(R.id.et_phone).setText(phone)
            form.findViewById<EditText>(R.id.et_psd).setText(password)
            form.findViewById<CheckBox>(R.id.cb_selected).isChecked = true
            form.findViewById<TextView>(R.id.tv_login).performClick()
            assertTrue(waitUntil { main.mineFragment?.isVisible == true && pref("TOKEN").isNotEmpty() })
            assertTrue(waitUntil { texts(main).contains("用户" + phone.takeLast(4)) })
        }
        logInOnTheMineTab("13800000009", "pass99")

        // after a logout, a second user who logs in on the mine tab sees their own name there
        click(main, R.id.ll_set)
        click(follow(main), R.id.tv_loginOut)
        dialogOk()
        // The pause-resume cycle runs MainActivity's resume path with the logged-out preferences
        // before the second user logs in.
        controller.pause().resume()
        register("13800000011", "pass11")
        // A second user on the same MainActivity must see their own name, ending in 0011, and not
        // the first user's.
        logInOnTheMineTab("13800000011", "pass11")

        click(main, R.id.ll_two)
        assertTrue(waitUntil { main.secondFragment?.isVisible == true })
        // The first back press only shows a toast; a second press right after it finishes the
        // activity.
        main.onKeyDown(KeyEvent.KEYCODE_BACK, null)
        assertEquals("再按一次退出", toast())
        main.onKeyDown(KeyEvent.KEYCODE_BACK, null)
        assertTrue(main.isFinishing)
    }

    @Test
    fun passwordLoginReturnsToTheMineTab() {
        register("13800000002", "abc123")
        val controller = start(MainActivity::class.java)
        val main = controller.get()
        click(main, R.id.ll_five)
        // newIntent with logout true makes MainActivity start LoginAty, whose tips dialog must be
        // confirmed before typing.
        controller.newIntent(Intent().putExtra("logout", true))
        val login = follow(main) as LoginAty
        assertEquals("账号将在7天后自动注销\n继续登录将视为放弃注销", dialogText())
        dialogOk()
        type(login, R.id.et_phone, "13800000002")
        type(login, R.id.et_psd, "abc123")
        tick(login)
        click(login, R.id.tv_login)
        assertTrue(waitUntil { pref("TOKEN").isNotEmpty() })
        // The stored nickname is built from the phone's last four digits, here 0002.
        assertEquals("用户0002", pref("NICK_NAME"))
        assertEquals("13800000002", pref("PHONE"))
        assertTrue(login.isFinishing)
        // Result code 200 is what backTo delivers, after which MainActivity shows the mine
        // fragment.
        assertEquals(200, shadowOf(login).resultCode)
        backTo(main, login)
        assertTrue(waitUntil { main.mineFragment?.isVisible == true })
    }

    @Test
    fun codeLoginSendsAnSmsCode() {
        register("13800000003", "abc123")
        // from is MineNotLogin, the value that comes back at the end as an extra of LoginAty's
        // result.
        val login = launch(LoginAty::class.java, Intent().putExtra("from", "MineNotLogin"))
        click(login, R.id.tv_loginType)
        val byCode = follow(login) as VerificationCodeLoginAty
        withSmsCode(byCode, "13800000003")
        click(byCode, R.id.tv_login)
        assertTrue(waitUntil { byCode.isFinishing })
        // LOGIN_STATUS is stored as a Boolean, so prefs returns true itself, not a string.
        assertEquals(true, prefs["LOGIN_STATUS", false])
        // Delivering the code screen's result makes LoginAty finish as well, with its own result
        // carrying the MineNotLogin extra.
        backTo(login, byCode)
        assertTrue(login.isFinishing)
        assertEquals("MineNotLogin", shadowOf(login).resultIntent.getStringExtra("MineNotLogin"))
    }

    @Test
    fun registerThenLoggedIn() {
        val login = launch(LoginAty::class.java, Intent().putExtra("from", "other"))
        click(login, R.id.tv_register)
        val reg = follow(login) as RegisterAty
        signUp(reg, "13800000004", "secret1")
        // Sign-up finishes the screen and stores a token, so the new user is logged in without a
        // separate login.
        assertTrue(waitUntil { reg.isFinishing && pref("TOKEN").isNotEmpty() })
        assertEquals("13800000004", pref("PHONE"))
        // The chosen password is accepted by the server directly.
        assertEquals(200, login("13800000004", "secret1"))
    }

    @Test
    fun forgottenPasswordIsReset() {
        register("13800000005", "oldpass")
        val login = launch(LoginAty::class.java, Intent().putExtra("from", "other"))
        click(login, R.id.tv_forget)
        val find = follow(login) as FindPasswordAty
        type(find, R.id.et_phone, "13800000005")
        click(find, R.id.tv_getCode)
        assertTrue(waitUntil { find.findViewById<TextView>(R.id.tv_getCode).text.endsWith("s") })
        type(find, R.id.et_code, sms("13800000005"))
        click(find, R.id.tv_next)
        val modify = follow(find) as ModifyPsdAty
        type(modify, R.id.et_psd, "newpass")
        type(modify, R.id.et_sure, "newpass")
        click(modify, R.id.tv_reset)
        // Waits for the success text in the app's own toast dialog, which message reads.
        assertTrue(waitUntil { message() == "修改成功" })
        // Only the new password is accepted afterwards: 200 for it and 400 for the old one.
        assertEquals(200, login("13800000005", "newpass"))
        assertEquals(400, login("13800000005", "oldpass"))
    }

    @Test
    fun logoutFromSettingsLandsOnHome() {
        signIn()
        val controller = start(MainActivity::class.java)
        val main = controller.get()
        click(main, R.id.ll_five)
        assertTrue(waitUntil { main.mineFragment?.view != null })
        click(main, R.id.ll_set)
        val set = follow(main) as SetAty
        click(set, R.id.tv_loginOut)
        assertEquals("是否退出登录", dialogText())
        dialogOk()
        // Logout stores LOGIN_STATUS false at once and starts MainActivity with
        // FLAG_ACTIVITY_CLEAR_TOP, which clears the activities above an existing MainActivity.
        assertEquals(false, prefs["LOGIN_STATUS", false])
        val back = shadowOf(set).nextStartedActivity
        assertEquals(MainActivity::class.java.name, back.component!!.className)
        assertTrue(back.flags and Intent.FLAG_ACTIVITY_CLEAR_TOP != 0)
        // On resume MainActivity must show the home fragment and hide the mine fragment.
        controller.pause().resume()
        assertTrue(waitUntil { main.homeFragment!!.isVisible && !main.mineFragment!!.isVisible })
    }

    @Test
    fun cancelTheAccountThenUndoOrLeave() {
        signIn("13800000006")
        val set = launch(SetAty::class.java)
        click(set, R.id.ll_wire_off)
        val proto = follow(set) as LogoutProtoAty
        // The next button stays disabled until the agreement box is ticked.
        assertFalse(proto.findViewById<TextView>(R.id.tv_next).isEnabled)
        tick(proto)
        click(proto, R.id.tv_next)
        val verify = follow(proto) as LogoutVerifyAty
        // Waits until the server holds an SMS entry for this phone before reading the code.
        assertTrue(waitUntil { serverState("sms").toString().contains("13800000006") })
        type(verify, R.id.et_phone, sms("13800000006"))
        click(verify, R.id.tv_complete)
        assertTrue(waitUntil { verify.isFinishing })
        val result = follow(verify) as LogoutResultAty
        // remote_logout undoes the cancellation and finishes the result screen with a toast.
        click(result, R.id.remote_logout)
        assertTrue(waitUntil { result.isFinishing })
        assertEquals("解除注销成功！", toast())

        // A second result screen closed with close instead clears USER_ID and starts an intent
        // with logout true; given to a new MainActivity, that intent makes it start LoginAty with
        // logout true.
        val again = launch(LogoutResultAty::class.java)
        click(again, R.id.close)
        assertEquals("", pref("USER_ID"))
        val intent = shadowOf(again).nextStartedActivity
        assertTrue(intent.getBooleanExtra("logout", false))
        val main = start(MainActivity::class.java)
        main.newIntent(intent)
        val login = shadowOf(main.get()).nextStartedActivity
        assertEquals(LoginAty::class.java.name, login.component!!.className)
        assertTrue(login.getBooleanExtra("logout", false))
    }

    @Test
    fun mineTabShowsTheUserCountsAndRows() {
        val id = signIn("13800000007")
        // Adds one favourite and one browse record for the user through the API, so both counters
        // should read 1.
        call("POST", "sysUserCol/add", "code" to "1", "enum" to "1", "user" to id)
        call("GET", "sysUserAdminFootLl/inOne?id=$id&goodsId=1")
        val main = launch(MainActivity::class.java)
        click(main, R.id.ll_five)
        assertTrue(waitUntil { main.mineFragment?.view != null })
        val mine = main.mineFragment!!.requireView()
        assertTrue(waitUntil { mine.findViewById<TextView>(R.id.tv_numCollection).text == "1" })
        assertEquals("1", mine.findViewById<TextView>(R.id.tv_browse).text)
        assertEquals("用户0007", mine.findViewById<TextView>(R.id.tv_name).text)
        // Each view on the mine tab mapped to the screen its tap must start; nextStartedActivity
        // removes one intent per call, so each check sees only its own tap.
        val rows = mapOf(R.id.iv_head to PersonalInfoAty::class.java, R.id.tv_name to PersonalInfoAty::class.java,
            R.id.ll_favorites to FavoritesAty::class.java, R.id.ll_record to BuyingRecordsAty::class.java,
            R.id.ll_browse to BrowseRecordsAty::class.java, R.id.ll_group to GroupRecordsAty::class.java,
            R.id.ll_store to ExperienceStoreAty::class.java, R.id.ll_address to ReceivingAddressAty::class.java,
            R.id.ll_feedback to FeedbackAty::class.java, R.id.ll_set to SetAty::class.java,
            R.id.ll_invite_code to InviteCodeAty::class.java, R.id.ll_partner to PartnerAty::class.java,
            R.id.ll_commission to CommissionAty::class.java, R.id.rl_paid to OrderAty::class.java)
        for ((row, screen) in rows) {
            mine.findViewById<android.view.View>(row).performClick()
            assertEquals(screen.name, shadowOf(main).nextStartedActivity.component!!.className)
        }
    }

    @Test
    fun mineTabLeftBeforeItsAnswers() {
        signIn()
        val controller = start(MainActivity::class.java)
        // A never-true condition makes waitUntil wait out its full time, so startup answers can
        // arrive first.
        waitUntil(1500) { false }
        click(controller.get(), R.id.ll_five)
        // Runs the tab's fragment transaction now, so the mine fragment's view exists before the
        // check.
        controller.get().supportFragmentManager.executePendingTransactions()
        assertTrue(controller.get().mineFragment!!.view != null)
        // The activity is destroyed while the mine tab's requests may still be open; the later
        // wait lets their answers arrive after destroy, and the test passes only if nothing
        // throws.
        controller.pause().stop().destroy()
        waitUntil(1000) { false }
    }

    @Test
    fun loginScreensCheckTheirFieldsFirst() {
        register("13800000008", "abc123")
        val login = launch(LoginAty::class.java, Intent().putExtra("from", "other"))
        // Checks run in a fixed order: a 7-digit phone fails the phone check, then a valid phone
        // with the box unticked fails the agreement check.
        type(login, R.id.et_phone, "1380000")
        click(login, R.id.tv_login)
        assertEquals("手机号码输入错误", toast())
        type(login, R.id.et_phone, "13800000008")
        type(login, R.id.et_psd, "wrong1")
        click(login, R.id.tv_login)
        assertEquals("请点击同意用户协议和隐私政策", toast())
        tick(login)
        // tapped again before the answer: once both answers are in, no loading dialog is left
        val shown = ShadowToast.shownToastCount()
        click(login, R.id.tv_login)
        click(login, R.id.tv_login)
        // Each of the two taps gets its own toast, so the count rises by two once both answers are
        // in.
        assertTrue(waitUntil { ShadowToast.shownToastCount() == shown + 2 })
        assertEquals("账号或密码错误", toast())
        assertTrue(ShadowDialog.getShownDialogs().none { it is LoadingDialog && it.isShowing })
        // A refused login stores no USER_ID.
        assertEquals("", pref("USER_ID"))

        val byCode = launch(VerificationCodeLoginAty::class.java, Intent().putExtra("from", "other"))
        type(byCode, R.id.et_phone, "13800000008")
        // A typed code that was never requested is refused with the wrong-code toast.
        type(byCode, R.id.et_code, "123456")
        click(byCode, R.id.tv_login)
        assertEquals("验证码输入错误", toast())

        val verify = launch(LogoutVerifyAty::class.java)
        // With nothing typed, LogoutVerifyAty gives the same wrong-code toast.
        click(verify, R.id.tv_complete)
        assertEquals("验证码输入错误", toast())
    }

    @Test
    fun registerAndNewPasswordRules() {
        val reg = launch(RegisterAty::class.java, Intent().putExtra("from", "other"))
        type(reg, R.id.et_phone, "13800000010")
        click(reg, R.id.tv_getCode)
        assertTrue(waitUntil { reg.findViewById<TextView>(R.id.tv_getCode).text.endsWith("s") })
        // Sign-up checks run in this order: the code, then the password length (5 characters is
        // refused), then a match between both fields, then the agreement box; the 400 login shows
        // that none of these attempts created the account.
        type(reg, R.id.et_code, "000000")
        click(reg, R.id.tv_registerLogin)
        assertEquals("验证码输入错误", toast())
        type(reg, R.id.et_code, sms("13800000010"))
        type(reg, R.id.et_psd, "12345")
        click(reg, R.id.tv_registerLogin)
        assertEquals("密码由6-12位字母和数字组成", toast())
        type(reg, R.id.et_psd, "123456")
        type(reg, R.id.et_again, "654321")
        click(reg, R.id.tv_registerLogin)
        assertEquals("两次密码不一样", toast())
        type(reg, R.id.et_again, "123456")
        click(reg, R.id.tv_registerLogin)
        assertEquals("请点击同意下方用户协议和隐私政策", toast())
        assertEquals(400, login("13800000010", "123456"))

        // ModifyPsdAty applies a length rule first and then the match between both fields, each
        // with its own toast.
        val modify = launch(ModifyPsdAty::class.java, Intent().putExtra("phone", "13800000010"))
        type(modify, R.id.et_psd, "12345")
        click(modify, R.id.tv_reset)
        assertEquals("密码输入错误", toast())
        type(modify, R.id.et_psd, "123456")
        type(modify, R.id.et_sure, "123457")
        click(modify, R.id.tv_reset)
        assertEquals("两次密码不一样", toast())

        val find = launch(FindPasswordAty::class.java)
        type(find, R.id.et_phone, "13800000010")
        type(find, R.id.et_code, "111111")
        click(find, R.id.tv_next)
        assertEquals("验证码输入错误", toast())
    }

    @Test
    fun loginWhoseAvatarFailsSaysSoAndLogsNoBody() {
        val logged = ArrayList<String>()
        // Collects the message of every record sent to the root java.util.logging logger while the
        // first login runs.
        val logs = object : java.util.logging.Handler() {
            override fun publish(record: java.util.logging.LogRecord) { logged.add(record.message) }
            override fun flush() {}
            override fun close() {}
        }
        java.util.logging.Logger.getLogger("").addHandler(logs)
        register("13800000012", "abc123")
        // With the avatar call failing in the default way, login shows one error toast, and with
        // status 500 it shows another; in both cases no USER_ID is stored and the login screen
        // stays open.
        failing("sysUser/getUserImg")
        val login = launch(LoginAty::class.java, Intent().putExtra("from", "other"))
        type(login, R.id.et_phone, "13800000012")
        type(login, R.id.et_psd, "abc123")
        tick(login)
        click(login, R.id.tv_login)
        assertTrue(waitUntil { toast() == "服务器错误" })
        // Removed right after the first answer, so only that login's records are checked for the
        // phone as a form field.
        java.util.logging.Logger.getLogger("").removeHandler(logs)
        assertTrue(logged.none { it.contains("phone=13800000012") })
        failing("sysUser/getUserImg", 500)
        click(login, R.id.tv_login)
        assertTrue(waitUntil { toast() == "登录失败" })
        assertEquals("", pref("USER_ID"))
        assertFalse(login.isFinishing)

        // Clears earlier toasts, since the login above already showed the same text that the code
        // login is expected to show.
        ShadowToast.reset()
        val byCode = launch(VerificationCodeLoginAty::class.java, Intent().putExtra("from", "other"))
        withSmsCode(byCode, "13800000012")
        click(byCode, R.id.tv_login)
        assertTrue(waitUntil { toast() == "登录失败" })

        // Sign-up with the avatar call failing in the default way shows the same toast as the
        // first login and leaves the user logged out, with the sign-up screen still open.
        failing("sysUser/getUserImg")
        val reg = launch(RegisterAty::class.java, Intent().putExtra("from", "other"))
        signUp(reg, "13800000013", "secret1")
        assertTrue(waitUntil { toast() == "服务器错误" })
        assertEquals("", pref("USER_ID"))
        assertFalse(reg.isFinishing)
    }
}
