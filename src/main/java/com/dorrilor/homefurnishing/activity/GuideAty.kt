/*
 * Shows three full-screen guide images in a swipeable banner, then hands off to the main screen.
 * initView builds the GuideBean list and configures the banner with autoplay and looping off, and
 * registers this activity as the holder factory so GuideHolder can bind each bean's image into
 * item_guide. A page-change listener feeds updateButtonVisibility, which reveals the start button
 * only on the last page. initData wires that button, and onClick then opens MainActivity and
 * closes the guide.
 */
package com.dorrilor.homefurnishing.activity

import android.animation.ObjectAnimator
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.gyf.immersionbar.BarHide
import com.gyf.immersionbar.ImmersionBar
import com.dorrilor.homefurnishing.MainActivity
import com.dorrilor.homefurnishing.R
import com.dorrilor.homefurnishing.base.BaseAty
import com.dorrilor.homefurnishing.bean.GuideBean
import com.zhpan.bannerview.BannerViewPager
import unnamed.ActivityNavigator
import com.zhpan.bannerview.holder.ViewHolder
import com.zhpan.bannerview.holder.HolderCreator
import unnamed.DensityUtils
import androidx.viewpager.widget.ViewPager

class GuideAty : BaseAty(), HolderCreator<GuideAty.GuideHolder> {

    override fun getLayoutId(): Int = R.layout.aty_guide

    override fun initView() {
        //状态栏设置
        ImmersionBar.with(this).reset().fullScreen(true).hideBar(BarHide.FLAG_HIDE_NAVIGATION_BAR).statusBarDarkFont(true).init()
        bannerView = findViewById(R.id.bannerView)
        //数据源，一共3张图
        val imageRes = arrayListOf(R.mipmap.iv_guide1, R.mipmap.iv_guide2, R.mipmap.iv_guide3)
        val guideList = mutableListOf<GuideBean>()
        for (index in 0 until imageRes.size) {
            val guideBean = GuideBean()
            guideBean.imageRes = imageRes[index]
            // Descriptions are left empty because binding only reads imageRes.
            guideBean.imageDescription = ""
            guideList.add(guideBean)
        }

        //scrool到最后一页的时候就显示进入按钮
        bannerView.setAutoPlay(false)
        // With looping off, the last page is a true end, so the final index that the start-button
        // logic checks can only be reached by swiping forward.
        bannerView.setCanLoop(false)
        bannerView.setPageStyle(8)
        bannerView.setScrollDuration(1200)
        bannerView.setIndicatorMargin(0, 0, 0, DensityUtils.dpToPx(this, 25))
        bannerView.setIndicatorGap(DensityUtils.dpToPx(this, 15))
        bannerView.setIndicatorSliderColor(resources.getColor(R.color.background), resources.getColor(R.color.orange))
        bannerView.setIndicatorSlideMode(2)
        bannerView.setIndicatorSliderRadius(DensityUtils.dpToPx(this, 3), DensityUtils.dpToPx(this, 4))
        bannerView.setOnPageChangeListener(object : ViewPager.SimpleOnPageChangeListener() {
            override fun onPageSelected(position: Int) {
                updateButtonVisibility(position)
            }
        })
        bannerView.setHolderCreator(this)//将自己当工厂，让BannerView知道去创建GuideHolder
        bannerView.create(guideList)//设置数据源
    }

    /**
     * 动态显示按钮
     * @param position Int
     */
    private fun updateButtonVisibility(position: Int) {
        // With three images the last index is 2. Selecting page 2 while the button is GONE makes
        // it visible and fades it from alpha 0 to 1 over 1000 ms. Selecting page 0 or 1 hides it
        // again, so the fade replays on each return to the end.
        if (position == bannerView.list.size - 1 && findViewById<TextView>(R.id.btn_start).visibility == View.GONE) {
            findViewById<TextView>(R.id.btn_start).visibility = View.VISIBLE
            //按钮渐显
            val alphaAnimator = ObjectAnimator.ofFloat(findViewById<TextView>(R.id.btn_start), "alpha", 0f, 1f)
            alphaAnimator.duration = 1000
            alphaAnimator.start()
        } else {
            findViewById<TextView>(R.id.btn_start).visibility = View.GONE
        }
    }

    //controller
    override fun initData() {
        findViewById<TextView>(R.id.btn_start).setOnClickListener(this)
    }

    override fun onClick(view: View) {
        when (view.id) {
            R.id.btn_start -> {
                ActivityNavigator.startActivity(this, MainActivity::class.java)
                // Finishing removes the guide from the back stack, so pressing Back in
                // MainActivity does not come back here.
                finish()
            }
        }
    }

    //ViewPager中的view holder
    class GuideHolder : ViewHolder<GuideBean> {
        override fun onBind(view: View?, bean: GuideBean?, position: Int, size: Int) {
            // Both view and bean must be non-null here, because the !! operators throw otherwise.
            val imageView = view!!.findViewById<ImageView>(R.id.iv)
            imageView.setImageResource(bean!!.imageRes)
        }

        override fun getLayoutId(): Int = R.layout.item_guide
    }

    /**
     * Each call returns a new holder instance.
     */
    override fun createViewHolder(): GuideHolder = GuideHolder()

    /**
     * This is assigned in initView, so reading it earlier, including from updateButtonVisibility,
     * throws UninitializedPropertyAccessException.
     */
    lateinit var bannerView: BannerViewPager<GuideBean, GuideHolder>
}
