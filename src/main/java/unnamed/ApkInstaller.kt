/*
 * Gets a content URI for the file from the app's FileProvider authority and opens it with the
 * package-archive type.
 */
package unnamed

import android.content.Context
import android.content.Intent
import androidx.core.content.FileProvider
import java.io.File

/**
 * Hands a downloaded APK to the system installer.
 */
object ApkInstaller {
    fun install(file: File, context: Context) {
        val uri = FileProvider.getUriForFile(context, "com.dorrilor.homefurnishing.fileProvider", file)
        // NEW_TASK lets a non-activity context start the installer, and the grant flag lets the
        // installer read the URI.
        context.startActivity(Intent(Intent.ACTION_VIEW).setDataAndType(uri, "application/vnd.android.package-archive")
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION))
    }
}
