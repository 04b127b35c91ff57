/*
 * Test screen that downloads one image with Glide to a file and shows it in a
 * SubsamplingScaleImageView placed in ll_test. initView empties ll_test and starts the load.
 * loadImage configures the view, and the Glide callback picks a scale type from the image and
 * screen sizes, sets the image, and only then adds the view. initData and onClick do nothing.
 */
package com.dorrilor.homefurnishing

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.PointF
import android.net.Uri
import android.view.View
import android.view.WindowManager
import android.widget.LinearLayout

import com.bumptech.glide.Glide
import com.dorrilor.homefurnishing.base.BaseAty

import com.davemorrissey.labs.subscaleview.ImageSource
import com.davemorrissey.labs.subscaleview.ImageViewState
import com.davemorrissey.labs.subscaleview.SubsamplingScaleImageView

import java.io.File

import com.bumptech.glide.request.target.SimpleTarget
import androidx.core.content.ContextCompat
import com.bumptech.glide.request.transition.Transition
import unnamed.ViewIds

class TestAty : BaseAty() {

    override fun getLayoutId(): Int = R.layout.aty_test

    override fun initView() {
        // Clearing ll_test first leaves only the view that loadImage adds.
        findViewById<LinearLayout>(ViewIds.ll_test).removeAllViews()
        loadImage("http://images.example/tb/1.jpg",SubsamplingScaleImageView(this))
    }

    fun loadImage(path:String, f:SubsamplingScaleImageView) {
        // Zoom and quick scale are turned off before loading; the minimum scale type starts as
        // custom and is set again in the callback.
        f.setQuickScaleEnabled(false)
        f.maxScale =15f
        f.setZoomEnabled(false)
        f.setMinimumScaleType(SubsamplingScaleImageView.SCALE_TYPE_CUSTOM)
        Glide.with(this).download(path).into(object : SimpleTarget<File>() {
            override fun onResourceReady(resource: File, transition: Transition<in File>?) {
                val bitmap: Bitmap = BitmapFactory.decodeFile(resource.absolutePath)
                val heightBitmap: Bitmap = BitmapFactory.decodeFile(resource.absolutePath)
                val windowManager = ContextCompat.getSystemService(this@TestAty, WindowManager::class.java)
                val width = windowManager?.defaultDisplay?.width
                // 取不到屏幕高度时按 0 处理
                val height = windowManager?.defaultDisplay?.height ?: 0
                // Both bitmaps are decoded from the same file, and Int division truncates.
                // Example: on a 2000-high screen, a 1000×3500 image gives 3500 >= 2000 and
                // 3500/1000 = 3, so it is center-cropped at scale 0.5 from the top-left; a
                // 1000×2900 image gives 2 and takes the custom branch. A height of 0 leaves only
                // the ratio test.
                if (heightBitmap.height >= height && (heightBitmap.height / bitmap.width) >= 3) {
                    f.setMinimumScaleType(SubsamplingScaleImageView.SCALE_TYPE_CENTER_CROP)
                    f.setImage(com.davemorrissey.labs.subscaleview.ImageSource.uri(Uri.fromFile(resource)), com.davemorrissey.labs.subscaleview.ImageViewState(0.5f, PointF(0f, 0f), SubsamplingScaleImageView.ORIENTATION_0))
                } else {
                    f.setMinimumScaleType(SubsamplingScaleImageView.SCALE_TYPE_CUSTOM)
                    f.setImage(com.davemorrissey.labs.subscaleview.ImageSource.uri(Uri.fromFile(resource)))
                    f.setDoubleTapZoomStyle(SubsamplingScaleImageView.ZOOM_FOCUS_CENTER_IMMEDIATE)
                }
                // The view is added only in onResourceReady, so ll_test stays empty until the
                // downloaded file is ready.
                findViewById<LinearLayout>(ViewIds.ll_test).addView(f)

            }
        })
    }
    override fun initData() {
    }

    override fun onClick(v: View) {
    }
}
