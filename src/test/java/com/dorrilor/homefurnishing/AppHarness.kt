package com.dorrilor.homefurnishing

import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.drawable.ColorDrawable
import android.net.ConnectivityManager
import android.os.Bundle
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.dorrilor.homefurnishing.wxapi.WXPayEntryActivity
import com.tencent.mm.opensdk.channel.a.a as MMessage
import com.tencent.mm.opensdk.modelpay.PayResp
import okhttp3.FormBody
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController
import standin.StandInServer
import unnamed.NetworkChecker
import unnamed.PreferenceStore
import java.io.File
import java.io.FileOutputStream
import java.time.Duration

/**
 * Runs the app as MyApplication joins it, under Robolectric, with its HTTP sent to a fresh stand-in
 * server through the JVM proxy settings. Helpers follow the app from screen to screen as a user would.
 */
abstract class AppHarness {
    lateinit var server: StandInServer

    @Before
    fun startServer() {
        server = StandInServer.start(0)
        System.setProperty("http.proxyHost", "127.0.0.1")
        System.setProperty("http.proxyPort", server.port().toString())
    }

    private val started = ArrayList<ActivityController<*>>()

    @After
    fun stopServer() {
        // Screens end as leaving the app ends them, so that fragments the app keeps in statics can be added again;
        // answers still on their way land first, not in the next test.
        waitUntil(500) { false }
        started.reversed().forEach { runCatching { it.pause().stop() }; runCatching { it.destroy() } }
        server.stop()
    }

    /** Lets the main looper and the network run until the condition holds (or the time is up). */
    fun waitUntil(millis: Long = 10000, condition: () -> Boolean): Boolean {
        val end = System.currentTimeMillis() + millis
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            if (condition()) return true
            Thread.sleep(20)
        }
        return false
    }

    /** Runs the block with no network, as NetworkChecker sees it, and then with the network again. */
    fun <T> offline(block: () -> T): T {
        val manager = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager::class.java)
        val network = manager.activeNetworkInfo
        shadowOf(manager).setActiveNetworkInfo(null)
        return try { block() } finally { shadowOf(manager).setActiveNetworkInfo(network) }
    }

    fun <T : Activity> start(cls: Class<T>, intent: android.content.Intent? = null): ActivityController<T> =
        Robolectric.buildActivity(cls, intent).also { started.add(it) }.setup()

    fun <T : Activity> launch(cls: Class<T>, intent: android.content.Intent? = null): T = start(cls, intent).get()

    /** Opens the screen that the given one started last, as the system would. */
    fun follow(from: Activity): Activity {
        val intent = shadowOf(from).nextStartedActivity ?: error("${from.javaClass.simpleName} started nothing")
        @Suppress("UNCHECKED_CAST")
        return launch(Class.forName(intent.component!!.className) as Class<Activity>, intent)
    }

    fun latestDialog(): Dialog? = ShadowDialog.getLatestDialog()

    /** The texts a person sees on the view's screen, top to bottom. */
    fun texts(view: View): List<String> {
        if (!view.isShown) return emptyList()
        if (view is TextView) return listOf(view.text.toString()).filter { it.isNotBlank() }
        if (view is ViewGroup) return (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        return emptyList()
    }

    fun texts(activity: Activity) = texts(activity.window.decorView)

    /** Prints the screen's texts and writes a picture of it to target/screens/<name>.png. */
    fun show(name: String, root: View): List<String> {
        val shown = texts(root)
        println("== $name: " + shown.joinToString(" | "))
        if (root.width > 0 && root.height > 0) {
            val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
            root.draw(Canvas(bitmap))
            File("target/screens").mkdirs()
            FileOutputStream("target/screens/$name.png").use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        }
        return shown
    }

    fun show(name: String, activity: Activity) = show(name, activity.window.decorView)

    fun click(activity: Activity, id: Int) = activity.findViewById<View>(id).performClick()

    /** Types into the field, as a user would. */
    fun type(activity: Activity, id: Int, text: String) = activity.findViewById<android.widget.EditText>(id).setText(text)

    fun toast() = org.robolectric.shadows.ShadowToast.getTextOfLatestToast()?.toString()

    /** The shown view with exactly this text. */
    fun find(root: View, text: String): View? = when {
        !root.isShown -> null
        root is TextView && root.text.toString() == text -> root
        root is ViewGroup -> (0 until root.childCount).firstNotNullOfOrNull { find(root.getChildAt(it), text) }
        else -> null
    }

    /** The list's row that shows the text. */
    fun row(list: ViewGroup, text: String): View =
        (0 until list.childCount).map { list.getChildAt(it) }.first { texts(it).contains(text) }

    /** A part of the stand-in server's state, as a test looks into it. */
    fun serverState(name: String): Any? = server.javaClass.getDeclaredField(name).apply { isAccessible = true }.get(server)

    /** Makes the stand-in server answer the endpoint ("sysUser/upImg") with status 500 under the HTTP code; null ends it. */
    fun failing(endpoint: String?, httpCode: Int = 200) {
        @Suppress("UNCHECKED_CAST") val failing = serverState("failing") as MutableMap<String, Int>
        failing.clear()
        if (endpoint != null) failing[endpoint] = httpCode
    }

    /** The SMS code the server last issued to the phone. */
    fun sms(phone: String) = (serverState("sms") as Map<*, *>)[phone] as String

    /** Calls the stand-in server as the app would (a form for POST), returning the JSON answer. */
    fun call(method: String, path: String, vararg form: Pair<String, String>): JSONObject {
        val body = FormBody.Builder().apply { form.forEach { add(it.first, it.second) } }.build()
        val request = Request.Builder().url("http://203.0.113.10:8091/$path")
            .method(method, if (method == "GET") null else body).build()
        return OkHttpClient().newCall(request).execute().use { JSONObject(it.body!!.string()) }
    }

    /** A user registered on the stand-in server with an SMS code, not logged in. */
    fun register(phone: String, password: String) {
        call("GET", "sysUser/note/$phone")
        call("POST", "sysUser/zNewReg", "phone" to phone, "password" to NetworkChecker.encrypt(password), "code" to sms(phone))
    }

    /** The white titles of a type strip show on its background. */
    fun assertTitleShows(strip: View, title: String) =
        assertNotEquals((strip.background as ColorDrawable).color, (find(strip, title) as TextView).currentTextColor)

    /** WeChat's answer to a payment (0 paid, -2 cancelled), handed to the app's pay callback as WeChat hands it. */
    fun weChatAnswers(errCode: Int) {
        val content = "weixin://sendresp"
        val intent = Intent(RuntimeEnvironment.getApplication(), WXPayEntryActivity::class.java)
            .putExtra("wx_token_key", "com.tencent.mm.openapi.token").putExtra("_mmessage_content", content)
            .putExtra("_mmessage_sdkVersion", 1).putExtra("_mmessage_appPackage", "com.tencent.mm")
            .putExtra("_mmessage_checksum", MMessage.a(content, 1, "com.tencent.mm"))
            .putExtras(Bundle().also { PayResp().apply { this.errCode = errCode }.toBundle(it) })
        val callback = launch(WXPayEntryActivity::class.java, intent)
        assertTrue(waitUntil { callback.isFinishing })
    }

    /**
     * A user registered with an SMS code and logged in on the stand-in server, with the preferences that
     * LoginAty and LoginReceiver save. Returns the user id.
     */
    fun signIn(phone: String = "13800000001", password: String = "123456"): String {
        register(phone, password)
        val user = call("POST", "sysUser/zNewLogin", "phone" to phone, "code" to NetworkChecker.encrypt(password), "type" to "1")
            .getJSONObject("data")
        val prefs = PreferenceStore(RuntimeEnvironment.getApplication())
        val id = user.getString("id")
        prefs.put("LOGIN_STATUS", true)
        prefs.put("USER_ID", id)
        prefs.put("PHONE", phone)
        prefs.put("NICK_NAME", user.optString("nickname"))
        prefs.put("TYPE", user.optInt("type"))
        prefs.put("HEAD_IMG", "")
        prefs.put("TOKEN", call("POST", "sysInformation/regInfoUser/$id").getJSONObject("data").getString("token"))
        return id
    }
}
