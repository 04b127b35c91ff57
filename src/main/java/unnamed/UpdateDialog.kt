/*
 * Shows a non-cancelable update prompt with the version and two or three info lines, then
 * downloads and installs the new APK. Tapping update on Android O and above first requests storage
 * and install-package permissions; older versions skip that step. The download runs through
 * OkHttp's asynchronous callback, which streams the body into the external cache directory. The
 * callback runs on a background thread, so it posts progress bar, percentage and error updates to
 * the UI thread through activity.runOnUiThread. contentLength is shared between the callback and
 * updateProgress: it is posted before any progress update, and each percentage is computed from
 * it.
 */
package unnamed

import android.app.Activity
import android.content.Context
import android.os.Build
import android.view.View
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast
import com.hjq.permissions.OnPermission
import com.hjq.permissions.Permission
import com.hjq.permissions.XXPermissions
import com.dorrilor.homefurnishing.R
import com.dorrilor.homefurnishing.bean.NowVersionBean
import okhttp3.Call
import okhttp3.Callback
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.text.NumberFormat

class UpdateDialog(context: Context, private val model: NowVersionBean.NowVersionModel, private val activity: Activity) : BaseDialog(context) {
    /**
     * Total body size in bytes and the denominator of the percentage; it stays 0 until the
     * response headers arrive.
     */
    private var contentLength = 0

    override fun getLayoutId(): Int = R.layout.dialog_update

    override fun initViews() {
        setCancelable(false)
        findViewById<RelativeLayout>(ViewIds.rl_context).visibility = View.VISIBLE
        findViewById<LinearLayout>(ViewIds.ll_progress).visibility = View.GONE
        findViewById<TextView>(ViewIds.version).text = "V" + model.varsion
        // Requires info to be non-null with at least two entries; a third entry, if present, fills
        // the optional row below.
        findViewById<TextView>(ViewIds.tv1).text = model.info!![0]
        findViewById<TextView>(ViewIds.tv2).text = model.info!![1]
        if (model.info!!.size >= 3) {
            findViewById<RelativeLayout>(ViewIds.rl_three).visibility = View.VISIBLE
            findViewById<TextView>(ViewIds.tv3).text = model.info!![2]
        } else {
            findViewById<RelativeLayout>(ViewIds.rl_three).visibility = View.GONE
        }
        findViewById<TextView>(ViewIds.update).setOnClickListener {
            // API 26 (O) and above asks for permissions before downloading; lower versions
            // download immediately.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                //更新
                XXPermissions.with(activity)
                        .constantRequest()
                        .permission(Permission.Group.STORAGE)
                        .permission(Permission.REQUEST_INSTALL_PACKAGES)
                        .request(object : OnPermission {
                            override fun hasPermission(granted: MutableList<String>?, all: Boolean) {
                                // The download starts only when every requested permission is
                                // granted; a partial grant does nothing.
                                if (all) {
                                    startDownload()
                                }
                            }

                            override fun noPermission(denied: MutableList<String>?, quick: Boolean) {
                                // quick selects the message that sends the user to permission
                                // settings instead of the plain failure message.
                                if (quick) {
                                    Toast.makeText(context, "权限获取失败，前往权限设置进行开启", Toast.LENGTH_SHORT).show()
                                } else {
                                    Toast.makeText(context, "权限获取失败", Toast.LENGTH_SHORT).show()
                                }
                            }
                        })
            } else {
                startDownload()
            }
        }
    }

    /**
     * Swaps the prompt layout for the progress layout before the download begins.
     */
    private fun startDownload() {

        findViewById<RelativeLayout>(ViewIds.rl_context).visibility = View.GONE
        findViewById<LinearLayout>(ViewIds.ll_progress).visibility = View.VISIBLE
        downloadApk(activity, model.downAddress!!)
    }

    private fun downloadApk(context: Context, address: String) {

        HttpClient.createDownloadApp(address, object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                showErrorToast(context)
            }

            // Runs on OkHttp's worker thread, so every view change below goes through
            // runOnUiThread.
            override fun onResponse(call: Call, response: Response) {
                var io: InputStream? = null
                var fos: FileOutputStream? = null
                var file: File? = null
                try {
                    io = response.body!!.byteStream()
                    if (!response.isSuccessful) {
                        showErrorToast(context)
                        return
                    }
                    val body = response.body!!
                    // The Long length is cut to Int both for the progress bar maximum and for the
                    // shared field.
                    val ct = body.contentLength()
                    activity.runOnUiThread {
                        contentLength = ct.toInt()
                        findViewById<ProgressBar>(ViewIds.progressBar).max = ct.toInt()
                    }

                    if (io != null) {
                        // Creates the download folder if needed, then deletes any earlier jjd.apk
                        // so the new copy is written into a fresh file.
                        var allFile = File(context.externalCacheDir.toString() + "/download")
                        if (!allFile.exists()) {
                            allFile.mkdirs()
                        }
                        allFile = File(context.externalCacheDir!!.path + "/download", "jjd.apk")
                        if (allFile.exists()) {
                            allFile.delete()
                        }
                        file = allFile
                        fos = FileOutputStream(allFile)
                        // Copies the body in chunks of up to 1024 bytes, and current holds the
                        // running byte total passed to each progress update.
                        val b = ByteArray(1024)
                        var len = 0
                        var current = 0
                        while (io!!.read(b).also { len = it } != -1) {
                            fos!!.write(b, 0, len)
                            current += len
                            updateProgress(current, context)
                        }
                    }
                    fos!!.flush()
                    fos!!.close()
                    // Blocks this worker thread for one second; after that the dialog is dismissed
                    // and the finished file is handed to ApkInstaller.
                    Thread.sleep(1000)
                    dismiss()
                    ApkInstaller.install(file!!, context)
                } catch (e: Exception) {

                    // Any exception from reading, writing or installing ends in the same error
                    // dialog.
                    showErrorToast(context)
                } finally {
                    // Each close has its own try so that a failure closing one stream still lets
                    // the other close.
                    try {
                        io?.close()
                    } catch (e: IOException) {
                    }
                    try {
                        fos?.close()
                    } catch (e: IOException) {
                    }
                }
            }
        })
    }

    /**
     * Callers run on OkHttp's thread, so the error dialog is posted to the UI thread.
     */
    private fun showErrorToast(context: Context) {
        activity.runOnUiThread(ErrorToastRunnable(context))
    }

    private fun updateProgress(current: Int, context: Context) {
        activity.runOnUiThread {
            findViewById<ProgressBar>(ViewIds.progressBar).progress = current
            val numberFormat = NumberFormat.getInstance()
            numberFormat.maximumFractionDigits = 0
            // With current 512 and contentLength 2048, 512 / 2048 × 100 = 25.0, which is shown as
            // "25%". Zero fraction digits round values such as 33.4 to "33".
            val result = numberFormat.format(current.toFloat() / contentLength * 100)
            findViewById<TextView>(ViewIds.tv_progress).text = "$result%"
        }
    }

    class HttpClient {
        companion object {
            /**
             * Creates a new OkHttpClient for each call and enqueues an asynchronous GET; the
             * callback fires off the main thread.
             */
            fun createDownloadApp(url: String, callback: Callback) {
                val client = OkHttpClient()
                val request = Request.Builder().url(url).build()
                client.newCall(request).enqueue(callback)
            }
        }
    }

}
