// Stand-in for an image-compression library (no registry serves it): writes a smaller JPEG of the given image into the cache dir.
package unnamed

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Handler
import android.os.Looper
import java.io.File
import java.io.IOException

class ImageCompressor private constructor(private val ctx: Context, private val file: File) {
    private var ignoreKb = 0

    /** Files of at most [kb] KB are handed back as they are. */
    fun ignoreBy(kb: Int) = apply { ignoreKb = kb }

    /** Compresses on a worker thread; the listener hears the result on the main thread. */
    fun launch(listener: CompressListener) {
        listener.onStart()
        val main = Handler(Looper.getMainLooper())
        Thread {
            val result = runCatching { compress() }
            main.post { result.fold(listener::onSuccess, listener::onError) }
        }.start()
    }

    /** At most 1280 px on the longer side, JPEG quality 60. */
    private fun compress(): File {
        if (file.length() <= ignoreKb * 1024L) return file
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeFile(file.path, bounds)
        var sample = 1
        while (maxOf(bounds.outWidth, bounds.outHeight) / sample > 1280) sample *= 2
        val bitmap = BitmapFactory.decodeFile(file.path, BitmapFactory.Options().apply { inSampleSize = sample })
            ?: throw IOException("not an image: $file")
        val out = File(ctx.cacheDir, "compressed_${System.nanoTime()}.jpg")
        out.outputStream().use { bitmap.compress(Bitmap.CompressFormat.JPEG, 60, it) }
        return out
    }

    companion object {
        fun with(ctx: Context, file: File) = ImageCompressor(ctx, file)
    }
}
