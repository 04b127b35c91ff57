package com.dorrilor.homefurnishing

import android.widget.TextView
import androidx.viewpager.widget.ViewPager
import com.dorrilor.homefurnishing.activity.FlashAty
import com.dorrilor.homefurnishing.activity.GuideAty
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * The start, as a phone runs it: first the agreement, the guide's three pages and the home tab loaded
 * from the stand-in server; on a later run straight to the home tab. README's start command runs this.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class AppStartTest : AppHarness() {

    @Test
    fun firstRunThenLaterRun() {
        val flash = launch(FlashAty::class.java)
        show("1-flash", flash)
        assertTrue(waitUntil { latestDialog()?.isShowing == true })
        val agreement = latestDialog()!!
        show("2-agreement", agreement.window!!.decorView)
        agreement.findViewById<TextView>(R.id.tv_agree).performClick()

        val guide = follow(flash) as GuideAty
        val pager = guide.bannerView.findViewPager()!!
        for (page in 0 until 3) {
            pager.currentItem = page
            waitUntil(200) { false }
            show("3-guide-${page + 1}", guide)
        }
        val start = guide.findViewById<TextView>(R.id.btn_start)
        assertTrue(start.isShown)
        start.performClick()

        val main = follow(guide) as MainActivity
        assertTrue(waitUntil { texts(main).contains("沙发") })
        waitUntil(3000) { false }
        show("4-home", main)

        val later = launch(FlashAty::class.java)
        waitUntil(1500) { false }
        assertEquals(MainActivity::class.java.name, org.robolectric.Shadows.shadowOf(later).nextStartedActivity.component!!.className)
    }

    private fun android.view.View.findViewPager(): ViewPager? = if (this is ViewPager) this
        else (this as? android.view.ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { g.getChildAt(it).findViewPager() } }
}
