package unnamed

import android.annotation.SuppressLint
import android.content.ContentResolver
import android.content.ContentUris
import android.content.Context
import android.database.Cursor
import android.net.Uri
import android.os.Build
import android.provider.DocumentsContract
import android.provider.MediaStore

object FilePathUtils {

    /**
     * On API 19 and above, document URIs are resolved as well. Older versions only query the _data
     * column.
     */
    fun getPath(context: Context, uri: Uri): String? {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            return getDocumentPath(context, uri)
        } else {
            return getLegacyPath(context, uri)
        }
    }
    @SuppressLint("NewApi")
    private fun getDocumentPath(context: Context, uri: Uri): String? {
        var path: String? = null
        // The Storage Access Framework
        if (DocumentsContract.isDocumentUri(context, uri)) {
            val docId = DocumentsContract.getDocumentId(uri)
            if (isMediaDocument(uri)) {
                // A docId such as "image:42" gives the row id "42"; its prefix picks the table
                // (video, audio, else images). A docId without ':' throws here, outside the query's
                // catch.
                val split = docId.split(":".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
                val contentUri = when (split[0]) {
                    "video" -> MediaStore.Video.Media.EXTERNAL_CONTENT_URI
                    "audio" -> MediaStore.Audio.Media.EXTERNAL_CONTENT_URI
                    else -> MediaStore.Images.Media.EXTERNAL_CONTENT_URI
                }
                val selection = "_id=?"
                val selectionArgs = arrayOf(split[1])
                // content:// style URI
                path = queryDataColumn(context, contentUri, selection, selectionArgs)
            } else if (isDownloadsDocument(uri)) {
                // The docId must parse as a Long, or this throws before any query.
                val contentUri =
                    ContentUris.withAppendedId(Uri.parse("content://downloads/public_downloads"), java.lang.Long.valueOf(docId))
                // content:// style URI
                path = queryDataColumn(context, contentUri, null, null)
            }
        } else if (ContentResolver.SCHEME_CONTENT.equals(uri.scheme!!, ignoreCase = true)) {
            // content:// style URI
            path = queryDataColumn(context, uri, null, null)
        } else if (ContentResolver.SCHEME_FILE.equals(uri.scheme)) {
            // Handle file scheme URI here
            // file:// style URI
            path = uri.path
        }
        return path
    }

    private fun getLegacyPath(context: Context, uri: Uri): String? {
        return queryDataColumn(context, uri, null, null)
    }

    /**
     * @param context   The context.
     * @param uri       The Uri to query.
     * @param selection (Optional) Filter used in the query.
     * @param selectionArgs (Optional) Selection arguments used in the query.
     * @return The value of the _data column, which is typically a file path.
     */
    private fun queryDataColumn(context: Context, uri: Uri, selection: String?, selectionArgs: Array<String>?): String? {
        // Returns the _data value of the first row. It returns null when there is no cursor, no
        // rows, or any exception. The cursor is always closed.
        var path: String? = null
        val projection = arrayOf(
            MediaStore.Images.Media.DATA
        )
        var cursor: Cursor? = null
        try {
            cursor = context.contentResolver.query(uri, projection, selection, selectionArgs, null)
            if (cursor != null && cursor.moveToFirst()) {
                // Throws if the provider has no _data column. The catch turns that into null.
                val columnIndex = cursor.getColumnIndexOrThrow(projection[0])
                path = cursor.getString(columnIndex)
            }
        } catch (ex: Exception) {
            // a failed query leaves the path null
        } finally {
            if (cursor != null) {
                cursor.close()
            }
        }

        return path
    }

    private fun isDownloadsDocument(uri: Uri): Boolean {
        return "com.android.providers.downloads.documents" == uri.authority
    }

    private fun isMediaDocument(uri: Uri): Boolean {
        return "com.android.providers.media.documents" == uri.authority
    }
}
