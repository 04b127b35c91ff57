// Stand-in for an album image-picker library (no registry serves it): opens the platform's image picker and reads back the chosen Uris.
package unnamed

import android.app.Activity
import android.content.Intent
import android.net.Uri

class AlbumPicker private constructor(private val act: Activity) {
    private var type = "image/*"
    private var max = 1
    private var single = false

    fun choose(mimeType: String) = apply { type = mimeType }
    fun maxSelectable(count: Int) = apply { max = count }
    fun singleChoice(only: Boolean) = apply { single = only }

    // The album screen's own look and options: the platform picker has its own, so these change nothing.
    fun theme(style: Int) = this
    fun countable(on: Boolean) = this
    fun capture(on: Boolean) = this
    fun spanCount(n: Int) = this
    fun thumbnailScale(scale: Float) = this
    fun imageEngine(engine: GlideEngine) = this
    fun originalEnable(on: Boolean) = this
    fun restrictOrientation(orientation: Int) = this
    fun showSingleMediaType(on: Boolean) = this
    fun enablePreview(on: Boolean) = this
    fun isCompress(on: Boolean) = this

    fun forResult(requestCode: Int) {
        limit = if (single) 1 else max
        act.startActivityForResult(Intent(Intent.ACTION_GET_CONTENT).setType(type).addCategory(Intent.CATEGORY_OPENABLE)
            .putExtra(Intent.EXTRA_ALLOW_MULTIPLE, limit > 1), requestCode)
    }

    companion object {
        private var limit = 1

        fun from(activity: Activity) = AlbumPicker(activity)

        /** The chosen Uris, at most as many as the last request allowed. */
        fun obtainResult(data: Intent?): List<Uri> {
            val clip = data?.clipData
            return (if (clip != null) List(clip.itemCount) { clip.getItemAt(it).uri } else listOfNotNull(data?.data)).take(limit)
        }
    }
}

object MimeType {
    fun ofImage() = "image/*"
}

/** Loaded the album screen's thumbnails; the platform picker draws its own. */
class GlideEngine
