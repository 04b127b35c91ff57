package com.dorrilor.homefurnishing

import android.widget.LinearLayout
import com.dorrilor.homefurnishing.activity.NoticeAty
import com.dorrilor.homefurnishing.activity.SystemNewsAty
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import unnamed.ViewIds

/** NoticeAty, SystemNewsAty and TestAty, which no screen opens: each as its code says when started. */
@RunWith(RobolectricTestRunner::class)
class NoticeTest : AppHarness() {

    @Test
    fun clearingAskedThenBack() {
        for (screen in listOf(launch(NoticeAty::class.java), launch(SystemNewsAty::class.java))) {
            click(screen, R.id.iv_clean)
            val dialog = latestDialog()!!
            assertEquals(listOf("是否删除所有系统消息", "取消", "删除"), texts(dialog.window!!.decorView))
            dialog.findViewById<android.view.View>(R.id.tv_dialog_bt2).performClick()
            assertFalse(dialog.isShowing)
            click(screen, R.id.ll_back)
            assertTrue(screen.isFinishing)
        }
    }

    @Test
    fun testScreenEmptiesItsViewer() {
        val screen = launch(TestAty::class.java)
        waitUntil(3000) { false }
        // the image host it names has no such picture here, so the viewer is not added
        assertEquals(0, screen.findViewById<LinearLayout>(ViewIds.ll_test).childCount)
    }
}
