// Stand-in for an image-preview library (no registry serves it): the given images full screen from the given index, in a Dialog with a ViewPager.
package unnamed

import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.viewpager.widget.PagerAdapter
import androidx.viewpager.widget.ViewPager
import com.bumptech.glide.Glide

/**
 * Shows the given image strings, each loaded by Glide into an ImageView, as pages of a ViewPager
 * in a Dialog opened at the set index; a tap on a page dismisses the Dialog, and an optional top
 * TextView shows "position/total", counted from 1.
 */
class ImagePreview {
    private var ctx: Context? = null
    private var index = 0
    private var images: List<String> = emptyList()
    private var fullScreen = false
    private var indicator = false

    fun setContext(context: Context?) = apply { ctx = context }
    fun setIndex(position: Int) = apply { index = position }
    fun setImages(urls: List<String>) = apply { images = urls }
    /** Hides the status bar too. */
    fun setFullScreen(on: Boolean) = apply { fullScreen = on }
    /** Shows "n/total" at the top. */
    fun setShowIndicator(on: Boolean) = apply { indicator = on }

    /** A tap on an image closes the preview. */
    fun show() {
        val c = ctx!!
        val d = Dialog(c, if (fullScreen) android.R.style.Theme_Black_NoTitleBar_Fullscreen else android.R.style.Theme_Black_NoTitleBar)
        val count = TextView(c).apply { setTextColor(Color.WHITE); setPadding(0, 40, 0, 0); visibility = if (indicator) View.VISIBLE else View.GONE }
        val pager = ViewPager(c)
        pager.adapter = object : PagerAdapter() {
            override fun getCount() = images.size
            override fun isViewFromObject(view: View, item: Any) = view === item
            override fun instantiateItem(parent: ViewGroup, i: Int) = ImageView(c).also {
                Glide.with(c).load(images[i]).into(it)
                it.setOnClickListener { d.dismiss() }
                parent.addView(it)
            }
            override fun destroyItem(parent: ViewGroup, i: Int, item: Any) = parent.removeView(item as View)
        }
        pager.addOnPageChangeListener(object : ViewPager.SimpleOnPageChangeListener() {
            override fun onPageSelected(i: Int) { count.text = "${i + 1}/${images.size}" }
        })
        pager.currentItem = index
        count.text = "${index + 1}/${images.size}"
        d.setContentView(FrameLayout(c).apply {
            addView(pager)
            addView(count, FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP or Gravity.CENTER_HORIZONTAL))
        })
        d.show()
    }

    companion object {
        fun getInstance() = ImagePreview()
    }
}
