package unnamed

import android.content.Context
import android.net.ConnectivityManager
import android.provider.Settings
import android.util.Base64
import java.io.File

/**
 * The checks a screen runs before its request, and the encodings the requests carry.
 */
object NetworkChecker {
    /**
     * True when no network is connected; the caller then skips its request.
     */
    @JvmStatic
    fun isNetworkUnavailable(context: Context): Boolean {
        val manager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        return manager.activeNetworkInfo?.isConnected != true
    }

    /**
     * A mainland mobile number: 11 digits starting 13 to 19.
     */
    fun isValidPhone(phone: String) = phone.matches(Regex("1[3-9]\\d{9}"))

    /**
     * The file's bytes in Base64, as the image uploads send them.
     */
    fun toBase64(file: File): String = Base64.encodeToString(file.readBytes(), Base64.NO_WRAP)

    fun deviceId(context: Context): String =
        Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID) ?: ""

    /**
     * Passwords and signed payloads go out in this form (UTF-8 in Base64); the server stores and
     * compares them as received, so the same text always gives the same result.
     */
    fun encrypt(text: String): String = Base64.encodeToString(text.toByteArray(), Base64.NO_WRAP)

    fun getVersionName(context: Context): String =
        context.packageManager.getPackageInfo(context.packageName, 0).versionName
}
