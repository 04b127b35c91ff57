package com.dorrilor.homefurnishing

import android.app.Activity
import android.content.ClipData
import android.content.Intent
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.GridLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.dorrilor.homefurnishing.activity.DealerCertificationAty
import com.dorrilor.homefurnishing.activity.FactoryCertificationAty
import com.dorrilor.homefurnishing.activity.FactorySecondAty
import com.dorrilor.homefurnishing.activity.FactoryThirdAty
import com.dorrilor.homefurnishing.activity.IdentityAuthenticationAty
import com.dorrilor.homefurnishing.activity.MainProductStyleAty
import com.dorrilor.homefurnishing.activity.PersonalInfoAty
import com.hjq.permissions.Permission
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import unnamed.PreferenceStore
import java.awt.image.BufferedImage
import java.io.File
import javax.imageio.ImageIO

/** Choosing dealer or factory certification, the forms, their photos and styles, up to the server. */
@RunWith(RobolectricTestRunner::class)
class CertificationTest : AppHarness() {
    /**
     * The value signIn returned in the setup, compared with the user field of the submitted form.
     */
    lateinit var me: String

    @Before
    fun user() {
        me = signIn()
        // The storage group is granted before any screen opens, so the photo openers find these
        // permissions already held.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(*Permission.Group.STORAGE)
    }

    /**
     * Seed counter for photo(): each call seeds its own Random, so no two photos in a test share
     * pixels, and a rerun produces the same ones.
     */
    private var shade = 0

    /** A photo of its own; a [size] of some hundreds makes one the compressor works on for a while. */
    private fun photo(size: Int = 8): File = File.createTempFile("photo", ".png").also {
        // Every pixel gets a random RGB value; PNG cannot shrink such noise much, so a larger size
        // gives a file that stays large.
        val image = BufferedImage(size, size, BufferedImage.TYPE_INT_RGB)
        val noise = java.util.Random((++shade).toLong())
        for (x in 0 until size) for (y in 0 until size) image.setRGB(x, y, noise.nextInt())
        ImageIO.write(image, "png", it)
    }

    /** Taps the view that opens the album and hands back the photos, as the album would. */
    private fun pick(activity: Activity, opener: View, count: Int = 1, photos: List<File> = List(count) { photo() }) {
        opener.performClick()
        // The album request is only peeked here; its intent is what receiveResult needs to route
        // the answer back to the opener.
        val request = shadowOf(activity).peekNextStartedActivityForResult().intent
        // The first photo forms the ClipData and the rest are added as items, as a multi-select
        // result arrives; count only sets how many fresh photos are made when photos is not given.
        val clip = ClipData.newRawUri("", Uri.fromFile(photos[0]))
        photos.drop(1).forEach { clip.addItem(ClipData.Item(Uri.fromFile(it))) }
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, Intent().apply { clipData = clip })
        // Taking the intent off the started list leaves it clear for the next pick or follow.
        shadowOf(activity).nextStartedActivity
    }

    /**
     * The add tile is the grid's last child; picked photos sit before it, so it is fetched again
     * before each pick.
     */
    private fun addTile(activity: Activity, grid: Int) = activity.findViewById<GridLayout>(grid).let { it.getChildAt(it.childCount - 1) }

    /** Opens the style screen from [opener], chooses the given rows and hands the choice back. */
    private fun chooseStyles(activity: Activity, opener: Int, vararg rows: Int): MainProductStyleAty {
        click(activity, opener)
        val request = shadowOf(activity).peekNextStartedActivityForResult().intent
        val styles = follow(activity) as MainProductStyleAty
        val list = styles.findViewById<RecyclerView>(R.id.rv_style)
        // Waits for more than three adapter rows and more than three laid-out children, so
        // positions 0 to 3 used by the tests can be found.
        assertTrue(waitUntil { (list.adapter?.itemCount ?: 0) > 3 && list.childCount > 3 })
        for (row in rows) {
            // A position listed twice is tapped twice.
            assertTrue(waitUntil { list.findViewHolderForAdapterPosition(row) != null })
            list.findViewHolderForAdapterPosition(row)!!.itemView.findViewById<View>(R.id.all).performClick()
        }
        click(styles, R.id.tv_sure)
        // Only a closed screen has a result to return; when validation keeps it open, as with no
        // style chosen, nothing is handed back and the caller inspects the screen instead.
        if (styles.isFinishing) shadowOf(activity).receiveResult(request, shadowOf(styles).resultCode, shadowOf(styles).resultIntent)
        return styles
    }

    private fun type(activity: Activity, vararg fields: Pair<Int, String>) = fields.forEach { activity.findViewById<EditText>(it.first).setText(it.second) }

    private fun chooseArea(activity: Activity) {
        click(activity, R.id.tv_area)
        // The area dialog is accepted with its preset choice, which the tests then expect as 北京市
        // on tv_area.
        find(latestDialog()!!.window!!.decorView, "确定")!!.performClick()
    }

    /**
     * Extra names set to empty strings when FactorySecondAty or FactoryThirdAty is launched alone;
     * urls adds the photo address extras the third screen is given on top of keys.
     */
    private val keys = listOf("name", "logname", "adds", "address", "username", "phone", "style", "info")
    private val urls = listOf("imdzp", "gct1", "gct2", "gct3", "cp1", "cp2", "cp3", "cpbc1", "cpbc2", "cpbc3")

    @Suppress("UNCHECKED_CAST")
    private fun lastCertificate(): Map<String, Any?> {
        // The server's list of certification submissions; the last one's form map holds the fields
        // as sent.
        val certs = serverState("certs") as List<Map<String, Any?>>
        return certs.last()["form"] as Map<String, Any?>
    }

    private fun confirmOpensPersonalInfo(activity: Activity) {
        // Up to 20 s, because the photos are compressed and uploaded before the success dialog
        // appears; its tv_sure must then start PersonalInfoAty.
        assertTrue(waitUntil(20000) { latestDialog()?.isShowing == true && texts(latestDialog()!!.window!!.decorView).contains("提交成功，请等待审核") })
        latestDialog()!!.findViewById<View>(R.id.tv_sure).performClick()
        assertEquals(PersonalInfoAty::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
    }

    @Test
    fun dealerCertification() {
        val main = launch(MainActivity::class.java)
        click(main, R.id.ll_five)
        // The mine fragment's view must exist before iv_head inside it can be clicked.
        assertTrue(waitUntil { main.mineFragment?.view != null })
        click(main, R.id.iv_head)
        val profile = follow(main) as PersonalInfoAty
        click(profile, R.id.ll_certification)
        val identity = follow(profile) as IdentityAuthenticationAty
        click(identity, R.id.rl_dealer)
        val dealer = follow(identity) as DealerCertificationAty
        type(dealer, R.id.et_store to "木语家居旗舰店", R.id.et_brand to "木语", R.id.et_person to "王五",
            R.id.et_phone to "13912345678", R.id.et_address to "乐从镇12号", R.id.et_info to "实木家具")
        chooseStyles(dealer, R.id.ll_style, 1, 2)
        // Rows 1 and 2 show as 北欧,新中式 and reach the server as 31,32, as the form check below
        // expects.
        assertEquals("北欧,新中式", dealer.findViewById<TextView>(R.id.tv_style).text.toString())
        chooseArea(dealer)
        assertEquals("北京市", dealer.findViewById<TextView>(R.id.tv_area).text.toString())
        // Each slot shows its close button once a photo is in; picked in the order store, license,
        // front, back, the back is the fourth upload, which matches icardF ending in /img/4.jpg.
        for ((photo, close) in listOf(R.id.iv_store to R.id.iv_close1, R.id.iv_license to R.id.iv_close2,
                R.id.iv_front to R.id.iv_close3, R.id.iv_back to R.id.iv_close4)) {
            pick(dealer, dealer.findViewById(photo))
            assertTrue(waitUntil { dealer.findViewById<View>(close).isShown })
        }
        click(dealer, R.id.tv_submit)
        confirmOpensPersonalInfo(dealer)
        val form = lastCertificate()
        // The dealer form is sent with type 4, against 3 for the factory form below.
        assertEquals(listOf("4", me, "木语家居旗舰店", "31,32", "北京市"), listOf(form["type"], form["user"], form["name"], form["style"], form["adds"]))
        assertTrue(form["icardF"].toString().endsWith("/img/4.jpg"))
    }

    @Test
    fun factoryCertificationInThreeSteps() {
        val identity = launch(IdentityAuthenticationAty::class.java)
        click(identity, R.id.rl_factory)
        val first = follow(identity) as FactoryCertificationAty
        type(first, R.id.et_factoryName to "木语工厂", R.id.et_brand to "木语", R.id.et_address to "乐从镇1号",
            R.id.et_person to "赵六", R.id.et_phone to "13912345678", R.id.et_info to "源头工厂")
        chooseArea(first)
        chooseStyles(first, R.id.tv_style, 0)
        click(first, R.id.tv_next)
        // No toast at all means the first step passed its checks and started the second screen.
        assertNull(ShadowToast.getTextOfLatestToast())

        // the front photos picked one at a time, and next tapped before their compression is done
        val second = follow(first) as FactorySecondAty
        val photos = List(4) { photo() }
        pick(second, addTile(second, R.id.gl_first), photos = photos.subList(0, 1))
        pick(second, addTile(second, R.id.gl_second), photos = photos.subList(1, 2))
        pick(second, addTile(second, R.id.gl_second), photos = photos.subList(2, 3))
        pick(second, addTile(second, R.id.gl_third), photos = photos.subList(3, 4))
        // One photo went to gl_first, two to gl_second and one to gl_third; the counters pair
        // those counts with limits of 1, 3 and 3.
        assertTrue(texts(second).containsAll(listOf("(1/1)", "(2/3)", "(1/3)")))
        click(second, R.id.tv_next)
        // Next is tapped at once, and the test waits up to 20 s only for the third screen to be
        // started.
        assertTrue(waitUntil(20000) { shadowOf(second).peekNextStartedActivity() != null })

        // the identity card's front takes longer to compress than its back
        val third = follow(second) as FactoryThirdAty
        val license = photo()
        val back = photo()
        pick(third, addTile(third, R.id.gl_first), photos = listOf(license))
        // gl_second gets the 600-pixel front and the small back in a single pick.
        pick(third, addTile(third, R.id.gl_second), photos = listOf(photo(600), back))
        click(third, R.id.tv_submit)
        confirmOpensPersonalInfo(third)
        val form = lastCertificate()
        assertEquals(listOf("3", "木语工厂", null, "乐从镇1号"), listOf(form["type"], form["name"], form["style"], form["address"]))
        // The seven photos get image addresses numbered 1 to 7 in upload order across both
        // screens, so the slow front still lands in icardZ as number 6; gct3 stays null since only
        // two photos went to the grid behind gct1 and gct2.
        assertEquals((1..7).map { "http://203.0.113.10:8091/img/$it.jpg" } + null,
            listOf("imdzp", "gct1", "gct2", "cp1", "iyyzz", "icardZ", "icardF", "gct3").map { form[it] })
        val uploads = (serverState("uploads") as List<*>).map { (it as ByteArray).toList() }
        // Uploads are compared as byte lists with the files picked; index 5, the large front, is
        // not among the positions compared.
        assertEquals((photos + license + back).map { it.readBytes().toList() }, listOf(0, 1, 2, 3, 4, 6).map { uploads[it] })
    }

    @Test
    fun identityFollowsAccountType() {
        // With TYPE 1 the factory entry only shows a toast and starts nothing; TYPE 2 does the
        // same for the dealer entry.
        PreferenceStore(RuntimeEnvironment.getApplication()).put("TYPE", 1)
        val dealerAccount = launch(IdentityAuthenticationAty::class.java)
        click(dealerAccount, R.id.rl_factory)
        assertEquals("您的账户类型为经销商，请进行经销商认证", ShadowToast.getTextOfLatestToast())
        assertNull(shadowOf(dealerAccount).nextStartedActivity)
        PreferenceStore(RuntimeEnvironment.getApplication()).put("TYPE", 2)
        val factoryAccount = launch(IdentityAuthenticationAty::class.java)
        click(factoryAccount, R.id.rl_dealer)
        assertEquals("您的账户类型为厂家，请进行厂家认证", ShadowToast.getTextOfLatestToast())
        assertNull(shadowOf(factoryAccount).nextStartedActivity)
    }

    @Test
    fun stylesAtMostThreeAndOneNeeded() {
        val dealer = launch(DealerCertificationAty::class.java)
        // With no row chosen the style screen shows a dialog and stays open, so nothing is handed
        // back.
        val none = chooseStyles(dealer, R.id.ll_style)
        assertTrue(texts(latestDialog()!!.window!!.decorView).contains("请选择主营产品风格"))
        assertFalse(none.isFinishing)
        // Seven taps over rows 1, 2, 3, 0, 1, 2, 3; this time the screen closes and delivers its
        // final choice.
        val four = chooseStyles(dealer, R.id.ll_style, 1, 2, 3, 0, 1, 2, 3)
        assertTrue(four.isFinishing)
        // "无" clears the others, and a style chosen after it clears "无"
        assertEquals("北欧,新中式,现代简约", dealer.findViewById<TextView>(R.id.tv_style).text.toString())
    }

    @Test
    fun formsCheckTheirFields() {
        val dealer = launch(DealerCertificationAty::class.java)
        click(dealer, R.id.tv_submit)
        assertEquals("请输入门店全称", ShadowToast.getTextOfLatestToast())
        // A five-digit number gets past the empty-field checks but fails the phone check.
        type(dealer, R.id.et_store to "店", R.id.et_brand to "牌", R.id.et_person to "人", R.id.et_phone to "12345")
        click(dealer, R.id.tv_submit)
        assertEquals("请输入正确的联系人电话", ShadowToast.getTextOfLatestToast())

        val factory = launch(FactoryCertificationAty::class.java)
        type(factory, R.id.et_factoryName to "厂", R.id.et_brand to "牌")
        click(factory, R.id.tv_next)
        assertEquals("请选择工厂区域", ShadowToast.getTextOfLatestToast())
        assertNull(shadowOf(factory).nextStartedActivity)

        // Launched alone with every extra empty and no logo picked, the second step stops at its
        // logo check.
        val second = launch(FactorySecondAty::class.java, Intent().apply { keys.forEach { putExtra(it, "") } })
        click(second, R.id.tv_next)
        assertEquals("请上传工厂LOGO", ShadowToast.getTextOfLatestToast())
        val third = launch(FactoryThirdAty::class.java, Intent().apply { (keys + urls).forEach { putExtra(it, "") } })
        pick(third, addTile(third, R.id.gl_first))
        pick(third, addTile(third, R.id.gl_second))
        click(third, R.id.tv_submit)
        // One pick into gl_second gives only one identity side, so submit stops at the identity
        // check.
        assertEquals("请上传法人或联系人身份证正反面", ShadowToast.getTextOfLatestToast())
        waitUntil(5000) { false }
        // Five seconds later the server still holds no uploads, so the check runs before any photo
        // is sent.
        assertTrue((serverState("uploads") as List<*>).isEmpty())
    }

    @Test
    fun failedUploadsCloseTheLoadingDialog() {
        // Fills the logo grid with the given file and the two other grids with fresh photos.
        fun second(logo: File) = launch(FactorySecondAty::class.java, Intent().apply { keys.forEach { putExtra(it, "") } }).also {
            pick(it, addTile(it, R.id.gl_first), photos = listOf(logo))
            pick(it, addTile(it, R.id.gl_second))
            pick(it, addTile(it, R.id.gl_third))
        }
        // Fills the license grid with the given file and the identity grid with two fresh photos.
        fun third(license: File) = launch(FactoryThirdAty::class.java, Intent().apply { (keys + urls).forEach { putExtra(it, "") } }).also {
            pick(it, addTile(it, R.id.gl_first), photos = listOf(license))
            pick(it, addTile(it, R.id.gl_second), 2)
        }
        fun loadingCloses(activity: Activity, button: Int) {
            click(activity, button)
            // Passes only if the loading dialog shows and then closes, whatever made the uploads
            // fail.
            assertTrue(waitUntil { latestDialog()?.isShowing == true })
            assertTrue(waitUntil { latestDialog()?.isShowing == false })
        }
        // an empty photo file, which the server refuses
        val empty = File.createTempFile("photo", ".png")
        loadingCloses(second(empty), R.id.tv_next)
        loadingCloses(third(empty), R.id.tv_submit)
        // no network when the uploads start
        second(photo()).let { offline { loadingCloses(it, R.id.tv_next) } }
        third(photo()).let { offline { loadingCloses(it, R.id.tv_submit) } }
        // the server gone
        third(photo()).let { server.stop(); loadingCloses(it, R.id.tv_submit) }
    }
}
