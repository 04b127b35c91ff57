/*
 * Exercises the profile screens end to end: the head image through album or camera and crop,
 * nickname and phone changes, addresses, favourites, browsing history, feedback, the invite code
 * offline, the update dialog and the settings pages. Each test signs in, launches or follows
 * screens and drives them by view id or visible text. It then checks the screen, the dialogs and
 * toasts it shows, and what the server or PreferenceStore now holds. Results from a child screen
 * are handed back with backTo, because Robolectric does not deliver a finished child's result by
 * itself.
 */
package com.dorrilor.homefurnishing

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.provider.MediaStore
import android.view.View
import android.webkit.WebView
import android.widget.EditText
import android.widget.ListView
import android.widget.TextView
import com.dorrilor.homefurnishing.activity.*
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import unnamed.PreferenceStore
import unnamed.UpdateDialog
import com.dorrilor.homefurnishing.bean.NowVersionBean
import java.io.File

/** Issue 14: profile, addresses, favourites, history, feedback and settings, through the app against the stand-in server. */
@RunWith(RobolectricTestRunner::class)
class ProfileTest : AppHarness() {
    private val app get() = RuntimeEnvironment.getApplication()
    private fun pref(key: String) = PreferenceStore(app)[key, ""].toString()
    private fun text(a: Activity, id: Int) = a.findViewById<TextView>(id).text.toString()
    /**
     * The app's message dialog carries its text in tv_toast. The result is null when the latest
     * dialog has no such view.
     */
    private fun message() = latestDialog()?.findViewById<TextView>(R.id.tv_toast)?.text?.toString()
    private fun dialogButton(id: Int) = latestDialog()!!.findViewById<TextView>(id).performClick()
    /**
     * Delivers the child's result code and intent to the parent. Passing the child's own intent
     * lets Robolectric match it to the request the parent made.
     */
    @Suppress("UNCHECKED_CAST")
    private fun backTo(parent: Activity, child: Activity) =
        shadowOf(parent).receiveResult(child.intent, shadowOf(child).resultCode, shadowOf(child).resultIntent)
    private fun rows(list: ListView): List<String> { waitUntil(300) { false }; return texts(list) }

    @Test
    fun newHeadImageFromTheAlbumIsCroppedAndUploaded() {
        signIn()
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        val info = launch(PersonalInfoAty::class.java)
        // The phone is shown with its middle four digits starred.
        assertEquals("138****0001", text(info, R.id.tv_phone))
        click(info, R.id.ll_head)
        // tv2 of the head dialog is the album choice. Once it is answered with a picked file, the
        // screen asks to crop that same URI.
        dialogButton(R.id.tv2)
        val album = shadowOf(info).nextStartedActivityForResult
        assertEquals(Intent.ACTION_GET_CONTENT, album.intent.action)
        val picked = File(app.cacheDir, "picked.jpg").apply { writeBytes(byteArrayOf(1, 2, 3)) }
        shadowOf(info).receiveResult(album.intent, Activity.RESULT_OK, Intent().setData(android.net.Uri.fromFile(picked)))
        val crop = shadowOf(info).nextStartedActivityForResult
        assertEquals("com.android.camera.action.CROP", crop.intent.action)
        assertEquals(android.net.Uri.fromFile(picked), crop.intent.data)
        val cropped = Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888).apply { eraseColor(0xFFFF8800.toInt()) }
        // a file where the pictures' folder should be: the crop can't be saved, and nothing is sent
        val folder = File(android.os.Environment.getExternalStorageDirectory(), "jjdImg").apply { deleteRecursively(); writeText("") }
        // The folder's name is taken by a file, so the crop has nowhere to be saved and
        // headChanged stays unset.
        shadowOf(info).receiveResult(crop.intent, Activity.RESULT_OK, Intent().putExtra("data", cropped))
        waitUntil(500) { false }
        assertEquals("", pref("headChanged"))
        folder.delete()
        // With the file gone, the same crop result is saved and uploaded. headChanged then holds
        // its own key as value, and the account's image on the server matches the upload path
        // pattern.
        shadowOf(info).receiveResult(crop.intent, Activity.RESULT_OK, Intent().putExtra("data", cropped))
        assertTrue(waitUntil { pref("headChanged") == "headChanged" })
        val img = call("POST", "sysUser/getUserImg", "phone" to "13800000001").getString("data")
        assertTrue(img, img.matches(Regex("http://203.0.113.10:8091/img/\\d+.jpg")))
    }

    @Test
    fun aPhotoTakenWhileTheScreenWasRecreatedIsCropped() {
        signIn()
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        // start keeps the controller, so the screen can be recreated while the camera is out.
        val controller = start(PersonalInfoAty::class.java)
        click(controller.get(), R.id.ll_head)
        dialogButton(R.id.tv1)
        val camera = shadowOf(controller.get()).nextStartedActivityForResult
        assertEquals("android.media.action.IMAGE_CAPTURE", camera.intent.action)
        // Recreation replaces the instance, and the camera result arrives with no data. The crop
        // must still use the output URI the camera was given, so that URI has to survive into the
        // new instance.
        controller.recreate()
        shadowOf(controller.get()).receiveResult(camera.intent, Activity.RESULT_OK, null)
        val crop = shadowOf(controller.get()).nextStartedActivityForResult
        assertEquals(camera.intent.getParcelableExtra<android.net.Uri>(MediaStore.EXTRA_OUTPUT), crop.intent.data)
    }

    @Test
    fun nicknameAndPhoneNumberAreChanged() {
        signIn()
        val info = launch(PersonalInfoAty::class.java)
        click(info, R.id.ll_name)
        val name = follow(info) as ModifyInfoAty
        assertEquals("更改昵称", text(name, R.id.tv_title))
        type(name, R.id.et_content, "小王")
        click(name, R.id.tv_sure)
        assertTrue(waitUntil { name.isFinishing })
        // backTo hands ModifyInfoAty's result to the info screen, which shows the new name.
        // nameChanged is stored under its own key.
        backTo(info, name)
        assertEquals("小王", text(info, R.id.tv_name))
        assertEquals("nameChanged", pref("nameChanged"))

        click(info, R.id.ll_phone)
        val phone = follow(info) as ModifyPhoneNumberAty
        type(phone, R.id.et_oldPhone, "13800000001")
        type(phone, R.id.et_newPhone, "13900000002")
        click(phone, R.id.tv_getCode)
        // Once a code was sent, the button shows a countdown ending in s.
        assertTrue(waitUntil { text(phone, R.id.tv_getCode).endsWith("s") })
        // sms() reads the code sent to the new number.
        type(phone, R.id.et_code, sms("13900000002"))
        click(phone, R.id.tv_sure)
        assertTrue(waitUntil { message() == "手机号码更改成功" })
        assertTrue(waitUntil { phone.isFinishing })
        backTo(info, phone)
        assertEquals("139****0002", text(info, R.id.tv_phone))
        // Logging in with the new number returns the nickname set above, so the phone change kept
        // the same account.
        val user = call("POST", "sysUser/zNewLogin", "phone" to "13900000002", "code" to unnamed.NetworkChecker.encrypt("123456"), "type" to "1")
        assertEquals("小王", user.getJSONObject("data").getString("nickname"))
    }

    @Test
    fun addressIsAddedEditedAndDeleted() {
        signIn()
        val list = launch(ReceivingAddressAty::class.java, Intent().putExtra("from", "mineFragment"))
        click(list, R.id.tv_addAddress)
        val add = follow(list) as AddAddressAty
        type(add, R.id.et_name, "王五")
        type(add, R.id.et_phone, "13700000000")
        // Confirming the area dialog as it opens is enough to fill tv_area.
        click(add, R.id.tv_area)
        val area = latestDialog()!!
        texts(area.window!!.decorView).let { assertTrue(it.toString(), it.contains("确定")) }
        clickText(area.window!!.decorView, "确定")
        assertNotEquals("", text(add, R.id.tv_area))
        type(add, R.id.et_address, "长安街1号")
        // sv is pressed before saving, and the list then marks the address 默认.
        click(add, R.id.sv)
        click(add, R.id.tv_save)
        assertTrue(waitUntil { message() == "保存成功" })
        assertTrue(waitUntil { add.isFinishing })
        backTo(list, add)
        val listView = list.findViewById<ListView>(R.id.listView)
        assertTrue(waitUntil { texts(listView).contains("王五") })
        assertTrue(texts(listView).contains("默认"))
        // The address is stored with + between its parts, and the list shows them joined without
        // it.
        assertTrue(texts(listView).any { it.endsWith("长安街1号") && !it.contains("+") })

        // 编辑 opens ModifyAddressAty filled from the row. The saved new name shows in the list
        // after backTo.
        clickText(listView, "编辑")
        val edit = follow(list) as ModifyAddressAty
        assertEquals("长安街1号", text(edit, R.id.et_address))
        type(edit, R.id.et_name, "赵六")
        click(edit, R.id.tv_save)
        assertTrue(waitUntil { edit.isFinishing })
        backTo(list, edit)
        assertTrue(waitUntil { texts(listView).contains("赵六") })

        // 删除 removes the row, and the server keeps no address for the account.
        clickText(listView, "删除")
        assertTrue(waitUntil { !texts(listView).contains("赵六") })
        assertEquals(0, call("GET", "sysUser/shdz/${pref("USER_ID")}").getJSONArray("data").length())
    }

    @Test
    fun addressIsChosenForAnOrder() {
        val id = signIn()
        call("POST", "sysUser/shdz/$id", "name" to "王五", "phone" to "13700000000", "address" to "北京市+北京市+东城区+长安街1号", "isIndex" to "1")
        // Opened from ConfirmOrderAty, the list returns a choice instead of offering edits.
        val list = launch(ReceivingAddressAty::class.java, Intent().putExtra("from", "ConfirmOrderAty"))
        val listView = list.findViewById<ListView>(R.id.listView)
        assertTrue(waitUntil { texts(listView).contains("王五") })
        clickText(listView, "王五")
        // Tapping the row finishes with result code 300 and returns the address, phone and
        // addressId. The address comes back with its + separators removed.
        assertEquals(300, shadowOf(list).resultCode)
        val chosen = shadowOf(list).resultIntent
        assertEquals("北京市北京市东城区长安街1号", chosen.getStringExtra("address"))
        assertEquals("13700000000", chosen.getStringExtra("phone"))
        assertTrue(chosen.getStringExtra("addressId")!!.isNotEmpty())
    }

    @Test
    fun favouriteGoodsAndShopsAreListedAndRemoved() {
        val id = signIn()
        // Two favourites are added through the server before the screen opens.
        call("POST", "sysUserCol/add", "code" to "1", "enum" to "1", "user" to id)
        call("POST", "sysUserCol/add", "code" to "2", "enum" to "1", "user" to id)
        val favs = launch(FavoritesAty::class.java)
        assertTrue(waitUntil { texts(favs).contains("1人收藏") })
        show("favourites", favs)
        // Removing from the goods tab leaves it empty. tv_store then switches to the shop tab,
        // whose rows show 进店.
        clickText(favs.window.decorView, "取消收藏")
        assertTrue(waitUntil { texts(favs).contains("暂无收藏的商品") })
        click(favs, R.id.tv_store)
        assertTrue(waitUntil { texts(favs).contains("进店") })
        clickText(favs.window.decorView, "取消收藏")
        assertTrue(waitUntil { texts(favs).contains("暂无收藏的店铺") })
        // Once both tabs are emptied, the server's sc count is back to 0.
        assertEquals("0", call("GET", "sysUser/numQgouAndSC/$id").getJSONObject("data").getString("sc"))
    }

    @Test
    fun footprintsAreDeletedOneOrAll() {
        val id = signIn()
        // Three goods are visited, giving one 删除 button each, and the rows carry a yyyy-MM-dd
        // date.
        for (g in listOf("1", "2", "3")) call("GET", "sysUserAdminFootLl/inOne?id=$id&goodsId=$g")
        val records = launch(BrowseRecordsAty::class.java)
        assertTrue(waitUntil { texts(records).count { it == "删除" } == 3 })
        assertTrue(texts(records).any { it.matches(Regex("\\d{4}-\\d{2}-\\d{2}")) })
        // clickText presses the first visible 删除, which leaves two rows.
        clickText(records.window.decorView, "删除")
        assertTrue(waitUntil { texts(records).count { it == "删除" } == 2 })
        // tv_empty asks for confirmation, and the dialog's second button clears the rest.
        click(records, R.id.tv_empty)
        assertEquals("确定清空浏览记录", latestDialog()!!.findViewById<TextView>(R.id.tv_dialog_tips).text)
        dialogButton(R.id.tv_dialog_bt2)
        assertTrue(waitUntil { texts(records).contains("暂无数据") })
        // The server's ll count drops to 0 together with the list.
        assertEquals("0", call("GET", "sysUser/numQgouAndSC/$id").getJSONObject("data").getString("ll"))
    }

    @Test
    fun offlineScreensCloseTheirLoadingAndARejectedInviteCodeIsNotTakenForMine() {
        signIn()
        // offline returns the block's value, so the invite screen made offline is used again once
        // the network is back.
        val invite = offline {
            launch(BrowseRecordsAty::class.java)
            // Offline, each screen's loading dialog must close once its request fails.
            assertFalse(latestDialog()!!.isShowing)
            val invite = launch(InviteCodeAty::class.java)
            type(invite, R.id.edit_code, "NOSUCH")
            click(invite, R.id.tv_submit)
            assertFalse(latestDialog()!!.isShowing)
            invite
        }
        // Back online, the same unknown code is refused with 添加失败. mine_code_value stays hidden,
        // so the entered code is not shown as the account's own.
        click(invite, R.id.tv_submit)
        assertTrue(waitUntil { message() == "添加失败" })
        assertFalse(invite.findViewById<View>(R.id.mine_code_value).isShown)
    }

    @Test
    fun favouritesLeftBeforeTheirListsArrive() {
        signIn()
        // The first screen is destroyed right after start, before its lists come back, and the
        // wait lets those answers arrive afterwards.
        org.robolectric.Robolectric.buildActivity(FavoritesAty::class.java).create().start().stop().destroy()
        waitUntil(1000) { false }
        val controller = start(FavoritesAty::class.java)
        click(controller.get(), R.id.tv_store)
        // Running pending transactions makes the shop tab's fragment exist before teardown. The
        // test passes if nothing fails when the late answers land.
        controller.get().supportFragmentManager.executePendingTransactions()
        controller.pause().stop().destroy()
        waitUntil(1000) { false }
    }

    @Test
    fun anUpdateTheServerDoesNotHaveIsNotInstalled() {
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.REQUEST_INSTALL_PACKAGES)
        val set = launch(SetAty::class.java)
        // A version whose download address has no file on the server.
        val version = NowVersionBean.NowVersionModel().apply {
            varsion = "9.9.9"; info = arrayListOf("新版本", "修复问题"); downAddress = "http://203.0.113.10:8091/app/jjd.apk"
        }
        UpdateDialog(set, version, set).show()
        // update starts the download, which fails with 更新失败. It leaves no apk in the download
        // folder and starts no installer.
        latestDialog()!!.findViewById<TextView>(R.id.update).performClick()
        assertTrue(waitUntil { message() == "更新失败" })
        assertFalse(File(set.externalCacheDir, "download/jjd.apk").exists())
        assertNull(shadowOf(app).nextStartedActivity)
    }

    @Test
    fun feedbackIsSent() {
        signIn()
        val feedback = launch(FeedbackAty::class.java)
        type(feedback, R.id.et_content, "希望增加更多款式")
        click(feedback, R.id.tv_submit)
        assertTrue(waitUntil { message() == "提交成功，我们会尽快处理" })
        assertTrue(waitUntil { feedback.isFinishing })
    }

    @Test
    fun settingsCallAboutCacheAndAgreements() {
        signIn()
        // 4096 bytes under cacheDir/img make the cache size read 4.00KB.
        File(app.cacheDir, "img").apply { mkdirs(); File(this, "a.bin").writeBytes(ByteArray(4096)) }
        shadowOf(app).grantPermissions(Manifest.permission.CALL_PHONE)
        val set = launch(SetAty::class.java)
        assertEquals("4.00KB", text(set, R.id.tv_cache))
        click(set, R.id.ll_cache)
        // Confirming clears the cache to 0KB. Pressing again with nothing left only shows 缓存已清空.
        dialogButton(R.id.tv_dialog_bt2)
        assertTrue(waitUntil { text(set, R.id.tv_cache) == "0KB" })
        click(set, R.id.ll_cache)
        assertEquals("缓存已清空", message())

        // After confirmation, the service number is opened with ACTION_DIAL.
        click(set, R.id.ll_phone)
        dialogButton(R.id.tv_dialog_bt2)
        val dial = shadowOf(set).nextStartedActivity
        assertEquals(Intent.ACTION_DIAL, dial.action)
        assertEquals("tel:13000000000", dial.dataString)
        click(set, R.id.ll_wire_off)
        assertEquals(LogoutProtoAty::class.java.name, shadowOf(set).nextStartedActivity.component!!.className)

        click(set, R.id.ll_about)
        val about = follow(set) as AboutAty
        // Each agreement row opens a screen whose WebView loads its page from the app's assets.
        val pages = mapOf(R.id.ll_userAgreement to "file:///android_asset/user_agreement.html",
            R.id.ll_privacyPolicy to "file:///android_asset/privacy_policy.html")
        for ((row, page) in pages) {
            click(about, row)
            val agreement = follow(about)
            assertEquals(page, shadowOf(agreement.findViewById<WebView>(R.id.webView)).lastLoadedUrl)
        }
        // The logoutPolicy type loads a page whose URL ends in zhuxiao.html.
        val cancelTerms = launch(AgreementAty::class.java, Intent().putExtra("type", "logoutPolicy"))
        assertTrue(shadowOf(cancelTerms.findViewById<WebView>(R.id.webView)).lastLoadedUrl.endsWith("zhuxiao.html"))
    }

    @Test
    fun profileAndAddressFormsCheckTheirFieldsFirst() {
        signIn()
        // The modify extra picks the field, so with company both the title and the empty-field
        // toast name the company.
        val name = launch(ModifyInfoAty::class.java, Intent().putExtra("modify", "company"))
        assertEquals("公司名称", text(name, R.id.tv_title))
        click(name, R.id.tv_sure)
        assertEquals("请输入公司名称", toast())

        val phone = launch(ModifyPhoneNumberAty::class.java)
        // The old phone must match the signed-in one and the new phone must differ, both checked
        // before a code is requested. A code that was never sent is wrong.
        type(phone, R.id.et_oldPhone, "13800000009")
        click(phone, R.id.tv_getCode)
        assertEquals("旧手机号码与账户登录手机号码不一致", toast())
        type(phone, R.id.et_oldPhone, "13800000001")
        type(phone, R.id.et_newPhone, "13800000001")
        click(phone, R.id.tv_getCode)
        assertEquals("新手机号码不能与旧手机号码重复", toast())
        type(phone, R.id.et_newPhone, "13900000003")
        type(phone, R.id.et_code, "123456")
        click(phone, R.id.tv_sure)
        assertEquals("验证码输入错误", toast())

        val add = launch(AddAddressAty::class.java)
        // Save checks the name first. A 7-digit phone is then refused and an 11-digit one passes,
        // after which the area is checked.
        click(add, R.id.tv_save)
        assertEquals("请输入收货人名字", toast())
        type(add, R.id.et_name, "王五")
        type(add, R.id.et_phone, "1370000")
        click(add, R.id.tv_save)
        assertEquals("请输入正确的电话号码", toast())
        type(add, R.id.et_phone, "13700000000")
        click(add, R.id.tv_save)
        assertEquals("请选择所在地区", toast())

        val feedback = launch(FeedbackAty::class.java)
        click(feedback, R.id.tv_submit)
        assertEquals("请输入问题描述或意见反馈", toast())
        // None of the refused forms reached the server: no address exists and PHONE is unchanged.
        assertEquals(0, call("GET", "sysUser/shdz/${pref("USER_ID")}").getJSONArray("data").length())
        assertEquals("13800000001", pref("PHONE"))
    }

    /**
     * Clicks the first visible TextView whose whole text equals text, searching depth-first. The
     * !! throws a NullPointerException when none is found.
     */
    private fun clickText(root: View, text: String) {
        fun find(v: View): View? = if (v is TextView && v.text.toString() == text && v.isShown) v
            else (v as? android.view.ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { find(g.getChildAt(it)) } }
        find(root)!!.performClick()
    }
}
